/*
 * Lets the user pick or type a charge amount, sends them to an outside payment page, and shows the
 * card's remaining amount and points fetched from a web service. onCreateView calls initViews to
 * find views, load settings from the "OfflineData" preferences and attach the text watcher, then
 * setListeners to wire the preset and step controls. Submitting checks the amount against a stored
 * minimum, builds a comma-separated request from fields filled in initViews, encrypts it and opens
 * it with a view intent. A balance refresh sends CardRemAmt, and every CardRemAmt reply, success
 * or error, then sends GetPoint; replies are cached in shared preferences.
 */
package bz.itp.PasPay.ui.main.charge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.classes.BaseFragment;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.MyEditText;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.customObject.PaymentRequest;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.daasuu.cat.CountAnimationTextView;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.DecimalFormat;

import org.ksoap2.serialization.SoapObject;

public class ChargeFragment extends BaseFragment implements View.OnClickListener, ResponseListener, SoapCallback {

    /**
     * Read in onResult to tell which request a SOAP reply belongs to.
     */
    private SoapTask soapTask;
    private CountAnimationTextView amountTextView = null;
    private CountAnimationTextView pointTextView = null;
    private MyEditText amountEditText;
    /**
     * Enabled by the text watcher only while the amount field holds some text.
     */
    Button creditChargeButton;
    private RadioGroup chargeRadioGroup;
    /**
     * Request parts: the preference-backed ones are loaded in initViews, amount, fee and discount
     * are set by submitAmount, and deviceId and transactionId are set by sendChargeRequest, which
     * joins them all into requestData.
     */
    private String amount = "", fee = "", discount = "", deviceId = "", transactionId = "", requestData = "",
            upStreamCode = "", paymentCode = "", bankCode = "", chargeAccount = "", chargeTrace = "", returnPage = "";

    /**
     * One-shot flags: set just before showing a fresh server value so it counts up, then cleared
     * by showAmount or showPoint so later displays are plain text.
     */
    boolean animateAmount = false;
    boolean animatePoint = false;

    private ConstraintLayout reduceClickLayout;
    private ConstraintLayout increaseClickLayout;

    private AVLoadingIndicatorView loadingIndicator;

    // guards against re-entering the text watcher while the amount is being reformatted
    boolean formattingAmount = false;

    /**
     * Takes its base address from preference prm_str_pg and the query parameter name from
     * prm_str_pg_p, giving base?name=data; Uri.Builder percent-encodes the encrypted data.
     */
    private void openPaymentPage(String data) {
        String url = Uri.parse(preferences.getString("prm_str_pg", ""))
                .buildUpon()
                .appendQueryParameter(preferences.getString("prm_str_pg_p", ""), data).build().toString();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
        // Sets the flag so the next requestRemAmount fetches the balance even if the refresh
        // interval has not passed, since paying changes it.
        sharedEditor.putBoolean("getRemAmountAnyWay", true).apply();
    }

    /**
     * Called from the charge button and from Enter in the amount field; any parse failure is only
     * printed, with no dialog.
     */
    private void submitAmount() {
        try {
            // Strips the thousands separators the text watcher inserted, so "150,000" becomes
            // "150000" before parsing.
            amount = amountEditText.getText().toString().trim().replace(",", "");
            if (!amount.isEmpty()) {
                long amountInt = Long.parseLong(amount);
                // Falls back to 5000 when the minimum is not stored; for example 4000 fails this
                // check and shows the minimum in a message, while 5000 passes.
                int minChargeAmount = preferences.getInt("prm_chrg_min_amt", 5000);
                if (amountInt >= minChargeAmount) {
                    // Fee and discount are always sent as zero from this screen.
                    fee = "0";
                    discount = "0";
                    sendChargeRequest();
                } else {
                    String msg = "حداقل مبلغ شارژ " + AppUtils.addThousandSeparators(String.valueOf(minChargeAmount)) + " ریال می باشد.";
                    dialogs.showMessageWithListener("ورود اطلاعات", msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogs.dismissDialog();
                        }
                    });
                }
            } else {
                dialogs.showMessageWithListener("ورود اطلاعات", "لطفا مبلغ را وارد نمایید", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        amountEditText.requestFocus();
                        dialogs.dismissDialog();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces a refresh by setting the flag first, so requestRemAmount skips its interval check.
     */
    private void syncCreditValue() {
        try {
            sharedEditor.putBoolean("getRemAmountAnyWay", true).apply();
            requestRemAmount(1);
        } catch (Exception e) {
            e.printStackTrace();
            dialogs.showMessage("btnSyncCreditValueOnClick", e.getMessage());
        }
    }

    private void initViews(View aView) {
        RadioButton rb_1000 = aView.findViewById(R.id.rb_charge_1000);
        RadioButton rb_1500 = aView.findViewById(R.id.rb_charge_1500);
        RadioButton rb_2000 = aView.findViewById(R.id.rb_charge_2000);

        chargeRadioGroup = aView.findViewById(R.id.radioGroup_charge_rg);

        reduceClickLayout = aView.findViewById(R.id.cl_charge_reduceClick);
        increaseClickLayout = aView.findViewById(R.id.cl_charge_increaseClick);

        // Preferences and the editor must be set before the reads below and before the key
        // listener or buttons can call submitAmount or sendChargeRequest.
        preferences = context.getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        sharedEditor = preferences.edit();
        new ServiceCaller(context);
        webServiceCaller = new WebServiceCaller(context);
        PaymentRequest paymentRequest = new PaymentRequest();
        databaseHelper = new PasPayDatabaseHelper(context);
        paymentRequest.setMobile(getShortCellphone());
        amountTextView = aView.findViewById(R.id.tvAmount);
        pointTextView = aView.findViewById(R.id.tvPoint);
        bankCode = preferences.getString("prm_by_cd", "");
        upStreamCode = preferences.getString("prm_ws_up3", "");
        paymentCode = preferences.getString("prm_ws_pp3", "");
        chargeAccount = preferences.getString("prm_chrg_ac", "");
        chargeTrace = preferences.getString("prm_chrg_tr", "");
        returnPage = preferences.getString("prm_ret_pg", "");
        amountEditText = aView.findViewById(R.id.etAmount);
        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length test counts commas too, so formatting starts from the fourth
                // character typed.
                if (!s.toString().isEmpty() && s.toString().length() > 3) {
                    // setText below fires this watcher again; the flag makes that nested call skip
                    // formatting and avoid endless recursion.
                    if (!formattingAmount) {
                        formattingAmount = true;
                        String t = AppUtils.addThousandSeparators(s.toString().replaceAll(",", ""));
                        amountEditText.setText(t);
                        // Moves the cursor to the end, since replacing the text would otherwise
                        // reset it.
                        amountEditText.setSelection(amountEditText.length());
                        formattingAmount = false;
                    }
                }
                creditChargeButton.setEnabled(!s.toString().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        amountEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Each key press sends both down and up events; acting only on down keeps Enter
                // from submitting twice.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitAmount();
                    return true;
                }
                return false;
            }
        });
        creditChargeButton = aView.findViewById(R.id.btnCreditCharge);
        creditChargeButton.setOnClickListener(this);
        aView.findViewById(R.id.btnSyncCreditValue).setOnClickListener(this);
        loadingIndicator = aView.findViewById(R.id.remAmtAvi);
        // Records that this screen has been entered; the value is stored for readers outside this
        // class.
        sharedEditor.putBoolean("enterToTab4", true).apply();
    }

    /**
     * The pm argument is not read here. The request goes out only when the credit number is
     * neither blank nor "0", and then only if a refresh is forced or AppUtils reports the interval
     * expired.
     */
    private void requestRemAmount(int pm) {
        if (!getCreditNo().trim().equalsIgnoreCase("0") && !getCreditNo().trim().isEmpty()) {
            if (preferences.getBoolean("getRemAmountAnyWay", false) || AppUtils.isIntervalExpired(getContext())) {
                // The spinner stays up until a CardRemAmt reply hides it.
                showLoading();
                webServiceCaller.callWebService(this, RequestType.CardRemAmt, false, getCreditNo(), "3");
            }
        }
    }

    /**
     * Packs both values into the arguments bundle so they survive fragment re-creation; it also
     * sets the shared log prefix before logging.
     */
    public static ChargeFragment newInstance(int someInt, String someTitle) {
        logPrefix = "applog_PASPay => ";
        ChargeFragment chargeFragment = new ChargeFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        chargeFragment.setArguments(args);

        Log.d(logPrefix, "Charge_Fragment_00  :: Charge Fragment");
        return chargeFragment;
    }

    /**
     * Same flow as showAmount, but catches every exception, so any failure in the animated path
     * still ends with the plain separated text.
     */
    private void showPoint(String data) {
        pointTextView.setTypeface(loadFont());
        if (pointTextView.getVisibility() == View.INVISIBLE) {
            pointTextView.setVisibility(View.VISIBLE);
        }
        try {
            if (animatePoint) {
                pointTextView.setDecimalFormat(new DecimalFormat("###,###,###,###"));
                pointTextView.setAnimationDuration(defaultDelay);
                // Counts up from 0 to the value over defaultDelay; Integer.parseInt throws for
                // non-numeric text or values over Integer.MAX_VALUE, which lands in the fallback.
                pointTextView.countAnimation(0, Integer.parseInt(data));
            } else {
                pointTextView.setText(AppUtils.addThousandSeparators(data));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            pointTextView.setText(AppUtils.addThousandSeparators(data));
        }
        // Cleared after every display, so only the call right after a server reply animates.
        animatePoint = false;
    }

    /**
     * Shows the remaining amount, revealing the view if hidden; animates only when animateAmount
     * is set, otherwise writes the separated text directly.
     */
    private void showAmount(String data) {
        amountTextView.setTypeface(loadFont());
        if (amountTextView.getVisibility() == View.INVISIBLE) {
            amountTextView.setVisibility(View.VISIBLE);
        }
        try {
            if (animateAmount) {
                amountTextView.setDecimalFormat(new DecimalFormat("###,###,###,###"));
                amountTextView.setAnimationDuration(defaultDelay);
                amountTextView.countAnimation(0, Integer.parseInt(data));
            } else {
                amountTextView.setText(AppUtils.addThousandSeparators(data));
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            amountTextView.setText(AppUtils.addThousandSeparators(data));
        }
        animateAmount = false;
    }

    /**
     * Skips show() when already visible, so repeated requests do not restart it.
     */
    private void showLoading() {
        if (loadingIndicator != null && !loadingIndicator.isShown()) {
            loadingIndicator.show();
        }
    }

    private void hideLoading() {
        if (loadingIndicator != null) {
            loadingIndicator.hide();
            // Sets GONE after hide() so the spinner frees its layout space.
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the views found in initViews, so onCreateView calls it after initViews.
     */
    private void setListeners() {
        chargeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                Log.i("Charge_Fragment_00", "onCheckedChanged: " + i);
                // Each preset writes a raw number; the text watcher then adds separators and
                // enables the charge button, so 150000 shows with separators.
                switch (i) {
                    case R.id.rb_charge_1000:
                        amountEditText.setText("100000");
                        break;
                    case R.id.rb_charge_1500:
                        amountEditText.setText("150000");
                        break;
                    case R.id.rb_charge_2000:
                        amountEditText.setText("200000");
                        break;
                    default:
                        break;
                }
            }
        });
        reduceClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int crrAmount = Integer.parseInt(amountEditText.getText().toString().replace(",", "").trim());
                    // Steps down by 10000 only when the result stays at or above zero, e.g. 15000
                    // becomes 5000 but 5000 is left as is.
                    if (crrAmount >= 10000) {
                        crrAmount = crrAmount - 10000;
                        amountEditText.setText("" + crrAmount);
                    }
                } catch (Exception ex) {
                    // Empty or non-numeric text, or a value too large for an int, resets the field
                    // to "0".
                    amountEditText.setText("0");
                }
            }
        });
        increaseClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int crrAmount = Integer.parseInt(amountEditText.getText().toString().replace(",", "").trim());
                    // Adds 10000; if the field cannot be parsed, for example when empty, it starts
                    // at "10000" instead.
                    crrAmount = crrAmount + 10000;
                    amountEditText.setText("" + crrAmount);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    amountEditText.setText("10000");
                }
            }
        });
    }

    private void sendChargeRequest() {
        try {
            // deviceId holds the value from AppUtils.getCurrentJalaliDate, not a hardware
            // identifier.
            deviceId = AppUtils.getCurrentJalaliDate();
            // Built as "napp0", the version with dots removed, the credit number, "001" and twenty
            // zeros; with version "1.2" and credit number "42" it starts "napp01242001" followed
            // by 20 zeros.
            transactionId = "napp0" + getResources()
                    .getString(R.string.versionNumber).replace(".", "") +
                    getCreditNo() +
                    "001" +
                    String.format("%020d", 0);

            // comma-separated request, encoded and handed to the payment page
            requestData = upStreamCode + "," +
                    paymentCode + "," +
                    bankCode + "," +
                    chargeAccount + "," +
                    chargeTrace + "," +
                    amount + "," +
                    discount + "," +
                    deviceId + "," +
                    fee + "," +
                    returnPage + "," +
                    "0" + "," +
                    "0" + "," +
                    "0" + "," +
                    "0" + "," +
                    transactionId + "," +
                    "0" + "," +
                    "0";

            // Trimmed so stray whitespace around the encoded output does not reach the URL.
            String encData = RequestEncoder.encryptAes(requestData, context).trim();
            openPaymentPage(encData);
        } catch (Exception ex) {
            ex.printStackTrace();
            dialogs.showMessage("validAcceptor", ex.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments().getInt("someInt", 0);
        getArguments().getString("someTitle");
        Log.d(logPrefix, "onCreate  :: Charge Fragment");
    }

    /**
     * SOAP path: the reply text is the pubFunRequestResult property and the request type comes
     * from soapTask; otherwise it matches onResponse, except the spinner is not hidden on a failed
     * balance reply.
     */
    @Override
    public void onResult(Object response) {
        if (response != null) {
            try {
                SoapObject result = (SoapObject) response;
                // Replies are fields separated by "•"; a three-field reply counts as success, and
                // otherwise the last field holds the error text.
                String[] arrayResult = result.getProperty("pubFunRequestResult").toString().trim().split("•");
                if (!ResponseValidator.isNot400Response(arrayResult)) {
                    // A reply that ResponseValidator rejects logs the user out, and nothing
                    // further is processed or requested.
                    ResponseValidator.logout(context);
                    return;
                }
                if (soapTask.getAction() == RequestType.CardRemAmt) {
                    if (arrayResult.length == 3) {
                        String _remAmount = arrayResult[0].trim();
                        Log.i("TAG-onPostResult", "onPostResult: " + _remAmount);
                        hideLoading();
                        // Caches the balance under remAmtCr, with isRemAmt marking that a value is
                        // stored.
                        sharedEditor.putBoolean("isRemAmt", true).putString("remAmtCr", _remAmount).apply();
                        animateAmount = true;
                        showAmount(_remAmount);
                    } else {
                        String _errStr = arrayResult[arrayResult.length - 1];
                        dialogs.showMessageWithListener(getResources().getString(R.string.error), _errStr, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.dismissDialog();
                            }
                        });
                    }

                    // Sent after every balance reply, success or error, so the points always
                    // refresh too.
                    webServiceCaller.callWebService(this, RequestType.GetPoint, false, getWsUp7(), getWsPp7(), getCustomerCode(), "");
                } else if (soapTask.getAction() == RequestType.GetPoint) {
                    if (arrayResult.length == 3) {
                        String _point = arrayResult[0].trim();
                        sharedEditor.putString("point", _point).apply();
                        animatePoint = true;
                        showPoint(_point);
                    } else {
                        String _errStr = arrayResult[arrayResult.length - 1];
                        dialogs.showMessageWithListener(getResources().getString(R.string.error), _errStr, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.dismissDialog();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                dialogs.showMessage("onPostResult", ex.getMessage());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Takes the context from the container, so a null container would fail here; dialogs must
        // exist before initViews, whose listeners use it.
        context = container.getContext();
        dialogs = new DialogHelper(context);
        View layout = inflater.inflate(R.layout.layout_charge_fragment_00, container, false);
        initViews(layout);
        // Focuses the amount field so the user can type straight away.
        amountEditText.requestFocus();
        setListeners();
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logPrefix, "onDestroy :: Charge Fragment");
        // Only asks the VM to collect; it may ignore this.
        System.gc();

    }

    /**
     * Listener path used by the WebServiceCaller requests this fragment sends; the request type
     * arrives as a parameter.
     */
    @Override
    public void onResponse(String data, RequestType requestType) {
        if (data != null) {
            try {
                String[] arrayResult = data.trim().split("•");
                if (!ResponseValidator.isNot400Response(arrayResult)) {
                    ResponseValidator.logout(context);
                    return;
                }
                if (requestType == RequestType.CardRemAmt) {
                    if (arrayResult.length == 3) {
                        String _remAmount = arrayResult[0].trim();
                        Log.i("TAG-onPostResult", "onPostResult: " + _remAmount);
                        hideLoading();
                        sharedEditor.putBoolean("isRemAmt", true).putString("remAmtCr", _remAmount).apply();
                        animateAmount = true;
                        showAmount(_remAmount);
                    } else {
                        // Hides the spinner on a failed balance reply as well, so it does not stay
                        // up over the error dialog.
                        hideLoading();
                        String _errStr = arrayResult[arrayResult.length - 1];
                        dialogs.showMessageWithListener(getResources().getString(R.string.error), _errStr, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.dismissDialog();
                            }
                        });
                    }

                    // Sends GetPoint with the stored service codes and customer code, whether or
                    // not the balance reply succeeded.
                    webServiceCaller.callWebService(this, RequestType.GetPoint, false, getWsUp7(), getWsPp7(), getCustomerCode(), "");
                } else if (requestType == RequestType.GetPoint) {
                    if (arrayResult.length == 3) {
                        String _point = arrayResult[0].trim();
                        // Caches the points under "point" before displaying them.
                        sharedEditor.putString("point", _point).apply();
                        animatePoint = true;
                        showPoint(_point);
                    } else {
                        String _errStr = arrayResult[arrayResult.length - 1];
                        dialogs.showMessageWithListener(getResources().getString(R.string.error), _errStr, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.dismissDialog();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Also hides the spinner here, so a malformed reply does not leave it spinning.
                hideLoading();
                dialogs.showMessage("onPostResult", ex.getMessage());
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(logPrefix, "onDestroyView  :: Charge Fragment");
    }

    /**
     * Shared click handler for the two buttons attached in initViews; other views use their own
     * listeners.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCreditCharge:
                submitAmount();
                break;
            case R.id.btnSyncCreditValue:
                syncCreditValue();
                break;
        }
    }
}
