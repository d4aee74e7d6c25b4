/*
 * Sends requests to the web service and handles retries. callWebService checks connectivity and
 * builds a header and a method list from the request type, session, parameters, a stored request
 * counter and an encrypted digest. It joins these into one string and runs it on a SoapTask. The
 * task reports back to onResult, which updates flags in the OfflineData preferences and hands the
 * result to the caller's callback; on a null result it retries or resends the same stored string
 * before finally passing null on. Starting a task cancels any previous one.
 */
package bz.itp.PasPay.classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import bz.itp.PasPay.ConfigStore;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.classes.customObject.ConfigValue;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

public class ServiceCaller implements SoapCallback {
    /**
     * The caller's callback, which receives the final result. onResult dereferences it, so
     * callWebService must set it before any result arrives.
     */
    public SoapCallback callback = null;
    SoapTask task = null;
    private Context context = null;
    /**
     * offlinePrefs and prefsEditor both use the OfflineData file: reads go through offlinePrefs
     * and writes through prefsEditor.
     */
    SharedPreferences offlinePrefs;
    /**
     * Supplies the URL count and the current URL index used for failover retries.
     */
    ConfigStore retryPolicy;
    RequestType requestType;
    SharedPreferences.Editor prefsEditor;
    /**
     * The full request string of the latest call, resent unchanged on every retry.
     */
    String lastRequest;
    /**
     * runCount counts failed attempts across URLs, and resendCount counts resends for Confirm and
     * Reverse. callWebService resets both.
     */
    public int runCount = 0;
    public int resendCount = 0;
    public ProgressDialog progressDialog = null;

    public ServiceCaller(Context context) {
        this.context = context;
        offlinePrefs = context.getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        prefsEditor = context.getSharedPreferences("OfflineData", Context.MODE_PRIVATE).edit();
        retryPolicy = new ConfigStore(context);
    }

    /**
     * Cancels any running task, then starts a new SoapTask configured for requestType with this
     * object as its callback, so results come back through onResult. On an exception it shows a
     * system-error toast and returns whatever task currently holds.
     */
    private SoapTask executeTask(RequestType requestType, String request) {
        try {
            if (task != null) task.cancel(true);
            task = new SoapTask(context);
            task.configure(requestType);
            task.callback = this;
            Log.i("CallWebSrvc", "callWebService: ");
            task.execute(request);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.systemError), Toast.LENGTH_LONG).show();
        }
        return task;
    }


    /**
     * The digest input has tLen unprefixed, then for each other field the digit count of its
     * length followed by the value. Only the parameters' length enters it, not their text. For
     * example, tLen "12", sessionId "ab", params of length 15, reqNo "7" and versionNo "3" give
     * "12" + "2ab" + "215" + "17" + "13". The result is the hex text written into sout.
     */
    private String encryptPayload(String tLen, String sessionId, String params, String reqNo, String versionNo) {
        String paramsLen = String.valueOf(params.length());
        // each field is prefixed with its length before being passed to CryptoHelper
        String ssToEncrypt = tLen + sessionId.length() + sessionId + paramsLen.length() + paramsLen + reqNo.length() + reqNo + versionNo.length() + versionNo;
        TextHolder myText = new TextHolder("");
        myText.setText(ssToEncrypt);
        // placeholder: set the real 8-byte key here
        byte[] myEncryptionKeyByte = {0, 0, 0, 0, 0, 0, 0, 0};
        TextHolder sout = new TextHolder("");
        TextHolder msg = new TextHolder("");
        new CryptoHelper().encryptToHex(myText.toString(), myText.toString().length(), myEncryptionKeyByte, sout, msg);
        return sout.toString();
    }




    /**
     * Reads the stored counter, increments it and saves it, so the first call returns 1. apply
     * updates the in-memory preferences at once, so buildHeader reads the new number right after.
     */
    private int nextRequestNumber() {
        int requestNumber = offlinePrefs.getInt("requestNumber", 0) + 1;
        prefsEditor.putInt("requestNumber", requestNumber).apply();
        return requestNumber;
    }

    /**
     * Builds eight header fields in fixed order: request number, 103, version, an empty terminal
     * id, bank code, branch code, customer id and customer code. Empty bank, branch or customer
     * values are sent as "0". A NullPointerException returns the fields added so far.
     */
    private List<String> buildHeader(){
        // Opens the same OfflineData file that offlinePrefs already uses.
        SharedPreferences onlinePrefs = context.getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        List<String> header = new ArrayList<>();
        try {
            String requestNumber = String.valueOf(offlinePrefs.getInt("requestNumber", 0));
            String versionNumber = context.getResources().getString(R.string.versionNumber);
            String terminalId = "";
            String bankNumber = offlinePrefs.getString("bankcode", "");
            String terminalNumber = offlinePrefs.getString("BrnchCode", "");
            String merchantId = onlinePrefs.getString("customerId", "");
            String posNumber = onlinePrefs.getString("cstmrCode", "");


            if (bankNumber.length() == 0) {
                bankNumber = "0";
            }
            if (merchantId.length() == 0) {
                merchantId = "0";
            }
            if (posNumber.length() == 0) {
                posNumber = "0";
            }
            if (terminalNumber.length() == 0) {
                terminalNumber = "0";
            }
            header.add(requestNumber);
            header.add("103");
            header.add(versionNumber);
            header.add(terminalId);
            header.add(bankNumber);
            header.add(terminalNumber);
            header.add(merchantId);
            header.add(posNumber);
            Log.i("CallWebSrvc", "header: " + header);

        } catch (NullPointerException e) {
            e.getStackTrace();
            Log.i("CallWebSrvc", "header: " + e.getMessage() );
        }
        return header;
    }

    /**
     * When DialogHelper reports no connection, it colors the status label red and returns null
     * without sending. Any exception in this check, such as a context that is not an Activity, is
     * ignored and the request goes ahead.
     */
    public SoapTask callWebService(SoapCallback callBack, RequestType type, boolean showProgress, String... parameters) {
        try {
            Activity activity = (Activity) context;
            View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            TextView statusText = rootView.findViewById(R.id.tvConnectionStatus);
            DialogHelper helper = new DialogHelper(context);
            if (!helper.checkConnection()) {
                if (statusText != null)
                    statusText.setTextColor(Color.RED);
                return null;
            } else if (statusText != null)
                statusText.setTextColor(Color.GREEN);
        } catch (Exception ignored) {
        }

        try {
            // Stores the type, the callback and reset counters, which onResult relies on for
            // retries.
            requestType = type;
            callback = callBack;
            runCount = 0;
            resendCount = 0;
            List<String> methodName = new ArrayList<>();
            ConfigValue configValue = new ConfigValue();
            // Fills configValue with this type's method code, which becomes the first method field
            // and the tLen input to encryptPayload.
            ResponseValidator.sendResultCode(type, configValue);
            methodName.add(configValue.getValue());
            String sessionId = offlinePrefs.getString("strSessionID", "0");
            methodName.add(sessionId);
            String params = "";
            // Each parameter enters the list after Persian text normalization. params instead
            // joins the raw values with "•", so "a" and "b" give "a•b".
            for (int i = 0; i < parameters.length; i++) {
                methodName.add(AppUtils.normalizePersianText(parameters[i]));
                params += (!params.isEmpty() ? "•" : "") + parameters[i];
            }
            methodName.add("103");
            String reqNumber = Integer.toString(nextRequestNumber());
            methodName.add(reqNumber);
            String versionNumber = context.getResources().getString(R.string.versionNumber);
            methodName.add(versionNumber);

            methodName.add(encryptPayload(configValue.getValue(), sessionId, params, reqNumber, versionNumber));


            List<String> httpHeader = new ArrayList<>();

            // Wire format: header fields joined by "•", then "~", then method fields joined by
            // "•".
            lastRequest = TextUtils.join("•", buildHeader()) + "~" + TextUtils.join("•", methodName);
            Log.i("CallWebSrvc", "callWS: " + configValue.getValue());
            // The dialog is always replaced, but shown only when showProgress is true.
            showProgress(showProgress);
            task = executeTask(type, lastRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.systemError), Toast.LENGTH_LONG).show();
        }
        return task;
    }


    /**
     * Cancels any visible dialog and creates a new one that the user cannot cancel.
     */
    private void showProgress(boolean showProgress) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("لطفا صبر کنید...");
        progressDialog.setCancelable(false);
        if (showProgress) progressDialog.show();
    }


    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Clears the getRemAmount flag, but only after a CardRemAmt request.
     */
    private void clearRemAmountFlag() {
        if (requestType == RequestType.CardRemAmt)
            prefsEditor.putBoolean("getRemAmount", false).apply();
    }

    @Override
    public void onResult(Object objAsyncResult) {

        try {

            // A null result is turned into an exception so that the catch shows a toast and the
            // finally block takes the retry path.
            if (objAsyncResult == null) {
                Exception e = new Exception("objAsyncResult equal null");
                throw e;
            }
            clearRemAmountFlag();
            // After CardRemAmt, stores the current time in milliseconds and clears
            // getRemAmountAnyWay; Payment sets that flag instead.
            if (requestType == RequestType.CardRemAmt)
                prefsEditor.putString("timeDifference", String.valueOf(System.currentTimeMillis())).putBoolean("getRemAmountAnyWay", false).apply();
            if (requestType == RequestType.Payment) prefsEditor.putBoolean("getRemAmountAnyWay", true).apply();
            prefsEditor.putBoolean("connectionStatus", true).apply();

            dismissProgress();
            callback.onResult(objAsyncResult);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "err on onPostResult :: " + e.getMessage() + " runCount is " + runCount, Toast.LENGTH_SHORT).show();
        } finally {
            // Types other than Payment, Confirm and Reverse move to the next URL and resend while
            // runCount < getUrlCount. With 3 URLs, failures 1 and 2 retry and failure 3 gives up.
            // Confirm and Reverse resend at the same index up to twice, and Payment is never
            // resent. Giving up dismisses the dialog, resets runCount and the URL index, and
            // passes null to the callback.
            if (objAsyncResult == null) {
                runCount++;
                if (runCount < retryPolicy.getUrlCount() && requestType != RequestType.Payment && requestType != RequestType.Confirm && requestType != RequestType.Reverse) {
                    retryPolicy.advanceIndex();

                    executeTask(requestType, lastRequest);
                } else if ((requestType == RequestType.Confirm || requestType == RequestType.Reverse) && resendCount < 2) {
                    resendCount++;
                    executeTask(requestType, lastRequest);
                } else {
                    dismissProgress();
                    clearRemAmountFlag();
                    runCount = 0;
                    retryPolicy.setIndex(0);
                    callback.onResult(null);
                }
            }
        }
    }
}
