/*
 * Builds a delimited request message, sends it through the shared SocketClient and handles the
 * reply, including resends. callWebService checks connectivity, records the request type and the
 * caller's listener, and assembles an eight-field header plus a body. The body holds the service
 * code, session id, normalized parameters, request number, version and an encrypted token. The
 * whole string is kept in lastRequest and handed to sendRequest. The socket client calls back into
 * onResponse, which updates flags in the OfflineData preferences, closes the progress dialog and
 * forwards the reply to the stored listener, while null replies lead to resends of lastRequest.
 * The type, listener, counters and lastRequest are per-instance state, so a new call overwrites
 * those of a call that is still retrying.
 */
package bz.itp.PasPay.classes.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import bz.itp.PasPay.ConfigStore;
import bz.itp.PasPay.classes.CryptoHelper;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.TextHolder;
import bz.itp.PasPay.classes.customObject.ConfigValue;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

public class WebServiceCaller implements ResponseListener {

    /**
     * Listener that onResponse forwards to; every callWebService replaces it, so replies go only
     * to the most recent caller.
     */
    public ResponseListener callback = null;
    private Context context = null;
    /**
     * retryCount counts null replies of the current request against the retry policy's URL count,
     * and reconfirmCount caps resends of Confirm and Reverse requests at two; callWebService
     * zeroes both.
     */
    public int retryCount = 0, reconfirmCount = 0;
    public ProgressDialog progressDialog = null;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    RequestType requestType;


    /**
     * The complete header-plus-body message of the current request, resent unchanged on each
     * retry, so the request number and token stay the same.
     */
    String lastRequest;
    ConfigStore retryPolicy;

    /**
     * preferences and editor both open the private OfflineData file, which also holds the request
     * counter, session id and reply flags used here; retryPolicy supplies the URL count and index
     * used by the retry logic in onResponse.
     */
    public WebServiceCaller(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        editor = context.getSharedPreferences("OfflineData", Context.MODE_PRIVATE).edit();
        retryPolicy = new ConfigStore(context);
    }

    /**
     * Passes this object to the SocketClient singleton as the listener, so the reply comes back
     * through onResponse. The first header entry, the request number, goes along as a separate
     * argument; if the header list came back empty, get(0) throws and only the system-error toast
     * appears.
     */
    private void sendRequest(RequestType requestType, String request) {
        try {
            Log.i("CallWebSrvc", "callWebService:");
            SocketClient client = SocketClient.getInstance(this.context);
            client.connect(request, buildHeaderList().get(0), requestType, this);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.systemError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the plain token string from the service code followed by the length-prefixed session
     * id, parameter length, request number and version. It encrypts that string with
     * CryptoHelper.encryptToHex and returns the hex text; the second output holder is never read.
     */
    private String buildSecureToken(String service, String sessionId, String params, String requestNo, String version) {
        // every part after the service is prefixed with its length; only the length of params is used
        String p = String.valueOf(params.length());
        // For service "S", session "0", params "ab", request number "5" and version "1.0", p is
        // "2", and str becomes "S" + "10" + "12" + "15" + "31.0", that is "S10121531.0".
        String str = service + sessionId.length() + sessionId + p.length() + p + requestNo.length() + requestNo + version.length() + version;
        TextHolder test = new TextHolder("");
        test.setText(str);
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0}; // placeholder for the 8-byte token key
        TextHolder encryptedParams = new TextHolder("");
        TextHolder extraOutput = new TextHolder("");
        new CryptoHelper().encryptToHex(test.toString(), test.toString().length(), key, encryptedParams, extraOutput);
        return encryptedParams.toString();
    }

    /**
     * Increments the persisted counter in OfflineData and returns the new value, 1 on first use.
     * apply() updates the in-memory preferences at once, so buildHeaderList, which runs later,
     * reads this same number.
     */
    private int nextRequestNumber() {
        int requestNumber = preferences.getInt("requestNumber", 0) + 1;
        editor.putInt("requestNumber", requestNumber).apply();
        return requestNumber;
    }


    /**
     * Returns the header fields in this order: current request number, the fixed code 103, app
     * version, an empty field, bank code, branch code, customer id and customer code. p1 opens the
     * same OfflineData file as preferences.
     */
    private List<String> buildHeaderList() {
        SharedPreferences p1 = context.getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        List<String> list = new ArrayList<>();
        try {
            String requestNumber = String.valueOf(preferences.getInt("requestNumber", 0));
            String version = context.getResources().getString(R.string.versionNumber);
            String bankCode = preferences.getString("bankcode", "");
            String brnchCode = preferences.getString("BrnchCode", "");
            String customerId = p1.getString("customerId", "");
            String cstmrCode = p1.getString("cstmrCode", "");

            // Missing or empty stored values are sent as "0", so every id field in the header is
            // non-empty.
            bankCode = bankCode.length() == 0 ? "0" : bankCode;
            customerId = customerId.length() == 0 ? "0" : customerId;
            cstmrCode = cstmrCode.length() == 0 ? "0" : cstmrCode;
            brnchCode = brnchCode.length() == 0 ? "0" : brnchCode;

            list.add(requestNumber);
            list.add("103");
            list.add(version);
            list.add("");
            list.add(bankCode);
            list.add(brnchCode);
            list.add(customerId);
            list.add(cstmrCode);

            Log.i("CallWebSrvc", "header: " + list);
        } catch (NullPointerException e) {
            e.getStackTrace();
            Log.i("CallWebSrvc", "header: " + e.getMessage());
        }
        return list;
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    /**
     * Clears the getRemAmount flag, but only when the current request is CardRemAmt.
     */
    private void resetBalanceFlag() {
        if (requestType == RequestType.CardRemAmt)
            editor.putBoolean("getRemAmount", false).apply();
    }


    /**
     * Confirm requests never touch the dialog, so one left from an earlier request stays as it
     * was. Otherwise any showing dialog is cancelled and a new non-cancelable one is built. It is
     * shown only when showProgress is true; when it is not shown, dismissProgress later has
     * nothing to cancel.
     */
    private void showProgress(boolean showProgress) {
        if (requestType == RequestType.Confirm) return;
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("لطفا صبر کنید...");

        progressDialog.setCancelable(false);
        if (showProgress)
            progressDialog.show();
    }

    /**
     * Returns false when there is no connection or when building the message throws, and true once
     * the message has gone to sendRequest. A socket failure inside sendRequest shows a toast but
     * still returns true.
     */
    public boolean callWebService(ResponseListener listener, RequestType requestType, boolean showProgress, String... request) {
        try {
            // Finds the connection indicator in the activity's content view, so the context must
            // be an Activity. Any exception in this block is swallowed, and the request then goes
            // ahead without the connectivity check.
            TextView tvConnection = (TextView) ((Activity)  context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.tvConnectionStatus);
            if (!new DialogHelper(context).checkConnection()) {
                if (tvConnection != null)
                    tvConnection.setTextColor(Color.RED);

                // With no connection, the shared socket client's connection is closed before the
                // call returns false.
                SocketClient socketClient = SocketClient.getInstance(this.context);
                socketClient.closeConnection();
                Log.i("CallWebSrvc", "callWS: Not Connected to internet");
                Toast.makeText(context, context.getString(R.string.checkInternetAccess), Toast.LENGTH_LONG).show();
                return false;
            }
            if (tvConnection != null)
                tvConnection.setTextColor(Color.GREEN);
        } catch (Exception e) {
        }

        try {
            this.requestType = requestType;
            this.callback = listener;
            retryCount = 0;
            reconfirmCount = 0;
            List<String> params = new ArrayList<>();

            ConfigValue configTemp = new ConfigValue();
            // ResponseValidator fills configTemp with the service code for this request type, and
            // that value opens both the body and the token.
            ResponseValidator.sendResultCode(requestType, configTemp);

            String service = configTemp.getValue();
            String version = context.getResources().getString(R.string.versionNumber);
            params.add(service);
            String sessionId = preferences.getString("strSessionID", "0");
            params.add(sessionId);
            String prms = "";
            // Each parameter goes into the body after Persian text normalization, while prms joins
            // the raw values with "•" for the token; for the request "12", "ab", prms is "12•ab"
            // and the token carries its length, 5.
            for (int i = 0; i < request.length; i++) {
                params.add(AppUtils.normalizePersianText(request[i]));
                prms = prms + (prms.isEmpty() ? "" : "•") + request[i];
            }
            params.add("103");
            // The body's request number comes from nextRequestNumber, which runs before
            // buildHeaderList, so the header carries the same number.
            String requestNumber = Integer.toString(nextRequestNumber());
            params.add(requestNumber);
            params.add(version);

            String secureParam = buildSecureToken(service, sessionId, prms, requestNumber, version);
            params.add(secureParam);

            String str = "";
            // The final layout is the header fields joined by "•", then "~", then the body fields
            // joined by "•".
            str = TextUtils.join("•", buildHeaderList()) + "~";
            String msg = TextUtils.join("•", params);
            lastRequest = str + msg;

            Log.i("CallWebSrvc", "callWS: " + requestType);

            {
                showProgress(showProgress);
                sendRequest(requestType, lastRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.systemError), Toast.LENGTH_LONG).show();
            dismissProgress();
            return false;
        }
        return true;
    }


    /**
     * The socket client calls this with the reply, or with null when nothing arrived. A null reply
     * for CheckVersion or CardRemAmt is passed on as null at once. A null reply of any other type
     * throws into the catch, and the retry logic in finally then handles it.
     */
    @Override
    public void onResponse(String response, RequestType requestType) {
        try {
            if (response == null) {
                if (requestType == RequestType.CheckVersion || requestType == RequestType.CardRemAmt) {
                    dismissProgress();
                    resetBalanceFlag();
                    callback.onResponse(null, requestType);
                } else
                    throw new Exception("strSocketResult equal null");
            } else {


                resetBalanceFlag();

                // remember when the balance response arrived
                if (requestType == RequestType.CardRemAmt) {
                    // A CardRemAmt reply stores its arrival time in milliseconds as text under
                    // timeDifference and clears getRemAmountAnyWay; a Payment reply sets that flag
                    // again below.
                    editor.putString("timeDifference", String.valueOf(System.currentTimeMillis())).putBoolean("getRemAmountAnyWay", false).apply();
                }

                String[] responseArray = response.split("•");
                if (requestType == RequestType.Payment) {
                    editor.putBoolean("getRemAmountAnyWay", true).apply();
                    // A Payment reply whose fourth field is "00" is forwarded with the progress
                    // dialog left open. Any other Payment reply, including one with fewer than
                    // four fields, closes the dialog first.
                    if (responseArray.length > 3 && responseArray[3].equalsIgnoreCase("00")) {
                        editor.putBoolean("connectionStatus", true).apply();
                        callback.onResponse(response, requestType);
                    } else {
                        editor.putBoolean("connectionStatus", true).apply();
                        dismissProgress();
                        callback.onResponse(response, requestType);

                    }
                } else {

                    editor.putBoolean("connectionStatus", true).apply();

                    dismissProgress();
                    callback.onResponse(response, requestType);

                }

            }
        } catch (Exception exception) {
            // Reached on a null reply of a retried type and on any exception thrown by the
            // listener. The toast shows each time, and only CardRemAmt gets a null callback here.
            exception.printStackTrace();
            Toast.makeText(context, context.getString(R.string.errNoDataReceive), Toast.LENGTH_SHORT).show();

            if (requestType == RequestType.CardRemAmt)
                callback.onResponse(null, requestType);

        } finally {

            // Retries only null replies of types other than CheckVersion and CardRemAmt, and each
            // resend reuses lastRequest. With a URL count of 3, an ordinary request advances the
            // index and resends after the first and second null reply, then gives up on the third.
            if (response == null && requestType != RequestType.CheckVersion && requestType != RequestType.CardRemAmt) {
                retryCount++;
                // Payment never enters this resend branch, so its first null reply goes straight
                // to the give-up path below.
                if (retryCount < retryPolicy.getUrlCount() && requestType != RequestType.Payment) {
                    // In both branches, Confirm and Reverse resend without advancing the index, at
                    // most twice whatever the URL count, and the third null reply gives up.
                    if (requestType == RequestType.Confirm || requestType == RequestType.Reverse) {
                        if (reconfirmCount < 2) {
                            reconfirmCount++;

                            sendRequest(requestType, lastRequest);
                        } else {

                            dismissProgress();
                            resetBalanceFlag();
                            retryCount = 0;
                            retryPolicy.setIndex(0);

                            // Giving up closes the dialog, resets the counter and the policy index
                            // to 0, and calls the listener with null for both arguments, so the
                            // listener receives no request type.
                            callback.onResponse(null, null);
                        }
                    } else {
                        retryPolicy.advanceIndex();


                        sendRequest(requestType, lastRequest);
                    }
                } else {
                    if (requestType == RequestType.Confirm || requestType == RequestType.Reverse) {
                        if (reconfirmCount < 2) {
                            reconfirmCount++;


                            sendRequest(requestType, lastRequest);
                        } else {

                            dismissProgress();
                            resetBalanceFlag();
                            retryCount = 0;
                            retryPolicy.setIndex(0);

                            callback.onResponse(null, null);
                        }
                    } else {

                        dismissProgress();
                        resetBalanceFlag();
                        retryCount = 0;
                        retryPolicy.setIndex(0);

                        callback.onResponse(null, null);

                    }
                }
            }
        }
    }

}
