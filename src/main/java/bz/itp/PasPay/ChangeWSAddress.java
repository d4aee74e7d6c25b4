/*
 * Lets the user view, edit and test the web-service addresses, credentials and payment settings
 * kept in the inherited preferences. onCreate binds the views and reads the optional login flag.
 * loadSavedSettings then copies the stored values into fields, and showSettingsInUi copies those
 * fields into the edit boxes. Saving runs the other way after a confirmation dialog:
 * readFieldsFromUi fills the fields from the boxes, saveSettings writes them back, and
 * AboutMeActivity opens a second later. Each test button runs a fresh WebServiceTester, which
 * sends a parameterless SOAP TestService call to the typed address and reports the outcome in a
 * toast.
 */
package bz.itp.PasPay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.ui.aboutus.AboutMeActivity;
import bz.itp.PasPay_ITP.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Handles the clicks of all five buttons itself; onClick routes them by view id.
 */
public class ChangeWSAddress extends BaseActivity implements View.OnClickListener {

    private Intent intent;
    private Bundle extras;

    private Button testWs2Button, testWsPgButton, testWsVerifyButton, changeAddressButton, cancelButton;

    private EditText wsAddress2Edit, ws2UsernameEdit, ws2PasswordEdit, pgAddressEdit, pgUsernamePaymentEdit,
            pgPasswordPaymentEdit, pgUsernameLoginEdit, pgPasswordLoginEdit, verifyAddressEdit,verifyUsernameEdit, verifyPasswordEdit, pgProcessCodeEdit;
    
    private EditText ipgServiceTypeEdit;
    private EditText buyCodeEdit;
    private EditText chargeAcceptorEdit;
    private EditText chargeTerminalEdit;
    private EditText payReturnPageEdit;
    private EditText digitalSignKeyEdit;
    private EditText keyEdit;
    private EditText ivEdit;
    private EditText minAmountEdit;
    private EditText payStartPageEdit;

    /**
     * Shared between onPreExecute, which creates and shows a new dialog for each test, and
     * onPostExecute, which dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced by a new instance on every test, because an AsyncTask can be executed only once.
     */
    private WebServiceTester webServiceTester;
    /**
     * Address most recently read by testWebService; configureEndpoint copies it into the tester's
     * url, and onPostExecute names it in the failure toast.
     */
    private String lastTestedAddress = "";

    /**
     * In-memory copies of the settings; they sit between the preferences and the edit boxes in
     * both directions.
     */
    private String ws2Address, ws2Username, ws2Password, pgAddress, pgUsernamePayment, pgPasswordPayment,
            pgUsernameLogin, pgPasswordLogin, verifyAddress, pgProcessCode ,verifyUsername, verifyPassword;

    private String ipgServiceType;
    private String buyCode;
    private String chargeAcceptor;
    private String chargeTerminal;
    private String payReturnPage;
    private String digitalSignKey;
    private String key;
    private String iv;
    /**
     * Parsed from its edit box as an int; a value that is not a whole number stops the save.
     */
    private int minAmount;
    private String payStartPage;

    /**
     * Taken from the "login" extra, false when that extra is absent, and passed on to
     * AboutMeActivity as "loginValue" on both exits.
     */
    private boolean loginFlag = false;


    /**
     * Must run after setContentView, since each view lookup searches the inflated layout, and
     * before loadSavedSettings, which writes into these views. serviceHelper is an inherited
     * field.
     */
    private void initialize() {

        serviceHelper = new DialogHelper(this);
        // This first instance is replaced before any test runs, because testWebService always
        // creates its own.
        webServiceTester = new ChangeWSAddress.WebServiceTester();

        wsAddress2Edit = findViewById(R.id.etWSAddress2);
        ws2UsernameEdit = findViewById(R.id.etWSAddress2Username);
        ws2PasswordEdit = findViewById(R.id.etWSAddress2Password);
        pgAddressEdit = findViewById(R.id.etWSAddressPG);
        pgUsernamePaymentEdit = findViewById(R.id.etWSAddressPGUsernamePayment);
        pgPasswordPaymentEdit = findViewById(R.id.etWSAddressPGPasswordPayment);
        pgUsernameLoginEdit = findViewById(R.id.etWSAddressPGUsernameLogin);
        pgPasswordLoginEdit = findViewById(R.id.etWSAddressPGPasswordLogin);
        pgProcessCodeEdit = findViewById(R.id.etWSAddressPGProccessCode);
        verifyAddressEdit = findViewById(R.id.etWSAddressVerify);
        verifyUsernameEdit = findViewById(R.id.etWSAddressVerifyUsername);
        verifyPasswordEdit = findViewById(R.id.etWSAddressVerifyPassword);

        ipgServiceTypeEdit = findViewById(R.id.etIPGSrvcType);
        buyCodeEdit = findViewById(R.id.etBuyCode);
        chargeAcceptorEdit = findViewById(R.id.etChrgeAcceptor);
        chargeTerminalEdit = findViewById(R.id.etChargeTerminal);
        payReturnPageEdit = findViewById(R.id.etPayReturnPage);
        digitalSignKeyEdit = findViewById(R.id.etDigitalSignKey);
        keyEdit = findViewById(R.id.etKey);
        ivEdit = findViewById(R.id.etIV);
        minAmountEdit = findViewById(R.id.etChargeMinAmount);
        payStartPageEdit = findViewById(R.id.etPayStartPage);

        testWs2Button = findViewById(R.id.btnTestWSAddress2);
        testWs2Button.setOnClickListener(this);

        testWsPgButton = findViewById(R.id.btnTestWSAddressPG);
        testWsPgButton.setOnClickListener(this);

        testWsVerifyButton = findViewById(R.id.btnTestWSAddressVerify);
        testWsVerifyButton.setOnClickListener(this);

        changeAddressButton = findViewById(R.id.btnChngAddress);
        changeAddressButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);

    }

    /**
     * Cancel path: opens AboutMeActivity with the same extras as the post-save path, without
     * writing any field to the preferences.
     */
    private void openAboutMe() {

        try {
            Intent i = new Intent(this, AboutMeActivity.class);
            i.putExtra("fromChng", "1");
            i.putExtra("loginValue", loginFlag);
            startActivity(i);

        } catch (Exception x) {
            x.printStackTrace();
            showError("btnCancelOnClick", x.getMessage());
        }

    }

    private void confirmSaveChanges() {

        try {

            // Nothing is saved unless the first button is pressed; the second button only closes
            // the dialog.
            serviceHelper.showTwoButtonMessage("هشدار",
                    "تغییرات ذخیره شود ؟! ", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Reads and persists before dismissing, so the error dialog from a
                            // failed read appears before this dialog is closed.
                            readFieldsFromUi();
                            serviceHelper.dismissDialog();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            serviceHelper.dismissDialog();
                        }
                    });

        } catch (Exception x) {
            x.printStackTrace();
            showError("btnChangeAddressOnClick", x.getMessage());
        }

    }

    /**
     * Loads every setting into the fields, then mirrors them into the edit boxes. A missing string
     * key reads as "0", and a missing minAmount reads as 5000.
     */
    private void loadSavedSettings() {

        try {

            // The first address comes from ConfigStore, not from the "webSrvcPaspay" key that
            // saveSettings writes.
            ws2Address = new ConfigStore(this).getCurrentUrl();
            ws2Username = prefs.getString("prm_ws_up1", "0");
            ws2Password = prefs.getString("prm_ws_pp1", "0");

            pgAddress = prefs.getString("webSrvcPG", "0");
            pgUsernamePayment = prefs.getString("wsUsernameBD", "0");
            pgPasswordPayment = prefs.getString("wsPasswordBD", "0");
            pgUsernameLogin = prefs.getString("wsUsername", "0");
            pgPasswordLogin = prefs.getString("wsPassword", "0");
            pgProcessCode = prefs.getString("PGProcessCode", "0");

            verifyAddress = prefs.getString("webSrvcVerify", "0");
            verifyUsername = prefs.getString("wsUsernameV", "0");
            verifyPassword = prefs.getString("wsPasswordV", "0");

            ipgServiceType = prefs.getString("IPGSrvcType", "0");
            buyCode = prefs.getString("buyCode", "0");
            chargeAcceptor = prefs.getString("chrgCrdAcc", "0");
            chargeTerminal = prefs.getString("chrgCrdTrm", "0");
            payReturnPage = prefs.getString("payReturnPage", "0");
            digitalSignKey = prefs.getString("xpsDgtlSgnKey", "0");
            key = prefs.getString("xpsKy", "0");
            iv = prefs.getString("xpsIVV", "0");
            minAmount = prefs.getInt("minAmount", 5000);
            payStartPage = prefs.getString("payStartPage", "0");

            showSettingsInUi();

        } catch (Exception x) {
            x.printStackTrace();
            showError("getData", x.getMessage());
        }

    }

    /**
     * Copies all edit boxes into the fields and saves them only if every step succeeds. Fields
     * assigned before a failure keep their new values in memory but are not written.
     */
    private void readFieldsFromUi() {

        try {

            ws2Address = wsAddress2Edit.getText().toString().trim();
            ws2Username = ws2UsernameEdit.getText().toString().trim();
            ws2Password = ws2PasswordEdit.getText().toString().trim();
            pgAddress = pgAddressEdit.getText().toString().trim();
            pgUsernamePayment = pgUsernamePaymentEdit.getText().toString().trim();
            pgPasswordPayment = pgPasswordPaymentEdit.getText().toString().trim();
            pgUsernameLogin = pgUsernameLoginEdit.getText().toString().trim();
            pgPasswordLogin = pgPasswordLoginEdit.getText().toString().trim();
            pgProcessCode = pgProcessCodeEdit.getText().toString().trim();
            verifyAddress = verifyAddressEdit.getText().toString().trim();
            verifyUsername = verifyUsernameEdit.getText().toString().trim();
            verifyPassword = verifyPasswordEdit.getText().toString().trim();

            ipgServiceType = ipgServiceTypeEdit.getText().toString().toString();
            buyCode = buyCodeEdit.getText().toString().toString();
            chargeAcceptor = chargeAcceptorEdit.getText().toString().toString();
            chargeTerminal = chargeTerminalEdit.getText().toString().toString();
            payReturnPage = payReturnPageEdit.getText().toString().toString();
            digitalSignKey = digitalSignKeyEdit.getText().toString().toString();
            key = keyEdit.getText().toString().toString();
            iv = ivEdit.getText().toString().toString();
            payStartPage = payStartPageEdit.getText().toString().trim();

            // Parsed last: an empty or non-numeric box, for example "" or "5,000", makes parseInt
            // throw. The catch then shows the error, and saveSettings is skipped.
            minAmount = Integer.parseInt(minAmountEdit.getText().toString().trim());

            saveSettings();

        } catch (Exception x) {
            x.printStackTrace();
            showError("setValueInUI", x.getMessage());
        }

    }

    /**
     * Logs under "EXCEPTION: " plus the tag, and shows a dialog that can only be closed with OK;
     * the tag doubles as the dialog title.
     */
    private void showError(String tag, String error) {

        Log.d("EXCEPTION: " + tag, error);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(tag);
        alertDialogBuilder.setMessage(error);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNeutralButton("OK", null);
        alertDialogBuilder.show();

    }

    /**
     * Writes every field to the preferences under the keys loadSavedSettings reads, except the
     * first address, which is read back through ConfigStore.
     */
    private void saveSettings() {

        try {

            // stored as host:port, the form the socket reads (the SOAP path adds the http:// it was shown with)
            prefsEditor.putString("webSrvcPaspay", ws2Address.replaceFirst("^http://", ""));
            prefsEditor.putString("webSrvcPG", pgAddress);
            prefsEditor.putString("webSrvcVerify", verifyAddress);

            prefsEditor.putString("prm_ws_up1", ws2Username);
            prefsEditor.putString("prm_ws_pp1", ws2Password);

            prefsEditor.putString("wsUsernameBD", pgUsernamePayment);
            prefsEditor.putString("wsPasswordBD", pgPasswordPayment);
            prefsEditor.putString("wsUsernameV", verifyUsername);
            prefsEditor.putString("wsPasswordV", verifyPassword);
            prefsEditor.putString("wsUsername", pgUsernameLogin);
            prefsEditor.putString("wsPassword", pgPasswordLogin);
            prefsEditor.putString("PGProcessCode", pgProcessCode);

            prefsEditor.putString("IPGSrvcType", ipgServiceType);
            prefsEditor.putString("buyCode", buyCode);
            prefsEditor.putString("chrgCrdAcc", chargeAcceptor);
            prefsEditor.putString("chrgCrdTrm", chargeTerminal);
            prefsEditor.putString("payReturnPage", payReturnPage);
            prefsEditor.putString("xpsDgtlSgnKey", digitalSignKey);
            prefsEditor.putString("xpsKy", key);
            prefsEditor.putString("xpsIVV", iv);
            prefsEditor.putInt("minAmount", minAmount);
            prefsEditor.putString("payStartPage", payStartPage);

            // Cleared to false on every save.
            prefsEditor.putBoolean("chngAddress", false);

            prefsEditor.apply();

            Toast.makeText(this, "WebServiceAddress changed...",
                    Toast.LENGTH_SHORT).show();

            // A single 1000 ms tick, so AboutMeActivity opens one second after the toast appears;
            // this activity itself is not finished here.
            CountDownTimer timer = new CountDownTimer(1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    Intent intent = new Intent(ChangeWSAddress.this, AboutMeActivity.class);
                    intent.putExtra("fromChng", "1");
                    intent.putExtra("loginValue", loginFlag);
                    startActivity(intent);

                }
            };

            timer.start();

        } catch (Exception x) {
            x.printStackTrace();
            showError("setData", x.getMessage());
        }
    }

    /**
     * Fills the edit boxes from the fields; minAmount is converted to text because its field is an
     * int.
     */
    private void showSettingsInUi() {

        try {

            wsAddress2Edit.setText(ws2Address);
            ws2UsernameEdit.setText(ws2Username);
            ws2PasswordEdit.setText(ws2Password);
            pgAddressEdit.setText(pgAddress);
            pgUsernamePaymentEdit.setText(pgUsernamePayment);
            pgPasswordPaymentEdit.setText(pgPasswordPayment);
            pgUsernameLoginEdit.setText(pgUsernameLogin);
            pgPasswordLoginEdit.setText(pgPasswordLogin);
            pgProcessCodeEdit.setText(pgProcessCode);
            verifyAddressEdit.setText(verifyAddress);
            verifyUsernameEdit.setText(verifyUsername);
            verifyPasswordEdit.setText(verifyPassword);

            ipgServiceTypeEdit.setText(ipgServiceType);
            buyCodeEdit.setText(buyCode);
            chargeAcceptorEdit.setText(chargeAcceptor);
            chargeTerminalEdit.setText(chargeTerminal);
            payReturnPageEdit.setText(payReturnPage);
            digitalSignKeyEdit.setText(digitalSignKey);
            keyEdit.setText(key);
            ivEdit.setText(iv);
            payStartPageEdit.setText(payStartPage);
            minAmountEdit.setText(String.valueOf(minAmount));

        } catch (Exception x) {
            x.printStackTrace();
            showError("setValueInUI", x.getMessage());
        }

    }

    private void showToast(String message) {
        Toast.makeText(ChangeWSAddress.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps 1, 2 and 3 to the first, payment-gateway and verify address boxes. Any other value
     * leaves lastTestedAddress unchanged, and configureEndpoint then returns without setting a
     * url.
     */
    private void testWebService(int address) {

        try {

            switch (address) {
                case 1:
                    lastTestedAddress = wsAddress2Edit.getText().toString().trim();
                    break;
                case 2:
                    lastTestedAddress = pgAddressEdit.getText().toString().trim();
                    break;
                case 3:
                    lastTestedAddress = verifyAddressEdit.getText().toString().trim();
                    break;
            }

            // lastTestedAddress must already be set before configureEndpoint runs, because that
            // method copies it into the url.
            webServiceTester = new ChangeWSAddress.WebServiceTester();
            webServiceTester.configureEndpoint(address);
            webServiceTester.execute();

        } catch (Exception x) {
            x.printStackTrace();
            showError("testWebSrvc flag :: " + address, x.getMessage());
        }

    }

    @Override
    public void onClick(View v) {

        // Test buttons pass 1, 2 or 3 to testWebService; the change button asks for confirmation
        // first, and cancel leaves without saving.
        switch (v.getId()) {

            case R.id.btnTestWSAddress2:

                testWebService(1);

                break;

            case R.id.btnTestWSAddressPG:

                testWebService(2);

                break;

            case R.id.btnTestWSAddressVerify:

                testWebService(3);

                break;

            case R.id.btnChngAddress:

                confirmSaveChanges();

                break;

            case R.id.btnCancel:

                openAboutMe();

                break;

            default:
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_wsaddress);

        initialize();

        intent = getIntent();
        extras = getIntent().getExtras();
        // loginFlag stays false unless extras exist and include "login".
        if (extras != null) {
            if (intent.hasExtra("login")) {
                loginFlag = intent.getBooleanExtra("login", false);

                Log.i(LOG_PREFIX, "fromLogin value is ==>>> " + loginFlag);

            }

        }


        // Runs after initialize, because it writes the loaded values into the views bound there.
        loadSavedSettings();


    }

    /**
     * Back is consumed with a toast, so the screen is left only through its buttons. Other keys
     * return false, which reports them as unhandled without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Toast.makeText(this, "برای خروج از دکمه تایید در پایین صفحه استفاده کنید.", Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }


    /**
     * Runs one connectivity test. onPreExecute shows the progress dialog on the UI thread,
     * doInBackground makes the SOAP call off that thread, and onPostExecute reports a SoapFault, a
     * SoapObject or null. The string parameters of execute are not used.
     */
    private class WebServiceTester extends AsyncTask<String, Void, Object> {

        /**
         * These four strings are filled by configureEndpoint and stay empty if it is never called
         * or gets an unknown code.
         */
        private String namespace = "";
        private String url = "";
        private String soapAction = "";
        private String methodName = "";


        public WebServiceTester() {

        }

        @Override
        protected Object doInBackground(String... strings) {

            try {

                //Create soap request object
                SoapObject requestObj = new SoapObject(namespace, methodName);

                // Soap envelope wraps the Soap object.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // The request carries no properties, so the call sends only the method element.
                envelope.bodyOut = requestObj;
                // Set other parameters
                envelope.dotNet = true;
                envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
                envelope.implicitTypes = false;


                envelope.setOutputSoapObject(requestObj);
                // The transport posts to url exactly as typed; any failure inside call ends in the
                // catch below, which returns null.
                HttpTransportSE androidHttpTransport = new HttpTransportSE(url);

                androidHttpTransport.call(soapAction, envelope);

                // return response
                if (envelope.bodyIn instanceof SoapFault) {
                    // A fault reply is returned as is, so onPostExecute can show its text.
                    SoapFault fault = (SoapFault) envelope.bodyIn;

                    Log.i(LOG_PREFIX, fault.toString() + "\n"
                            + fault.getMessage() + "\n" + fault.getLocalizedMessage());

                    return fault;
                } else {
                    // Any other body is cast to SoapObject; a body of another type throws here and
                    // also yields null.
                    return (SoapObject) envelope.bodyIn;
                }


            } catch (Exception ex) {

                // Every exception, network errors included, is reduced to null, which
                // onPostExecute reports as a failure naming the address.
                Log.i(LOG_PREFIX, "error in WebServiceConnect classes and error is ===>>> " + ex.toString());

                return null;

            }
        }

        /**
         * Sets the namespace, method and action for the chosen service and points url at
         * lastTestedAddress. Codes 2 and 3 share one namespace; any other code returns early and
         * leaves all four strings unchanged.
         */
        public void configureEndpoint(int address) {

            switch (address) {

                //WS2
                case 1:

                    namespace = "http://tempuri.org/";
                    methodName = "TestService";
                    soapAction = "http://tempuri.org/TestService";

                    break;

                //PG
                // VERIFY
                case 2:
                case 3:

                    namespace = "http://payservice.example/";
                    methodName = "TestService";
                    soapAction = "http://payservice.example/TestService";

                    break;

                default:
                    return;

            }

            url = lastTestedAddress;
        }


        @Override
        protected void onPostExecute(Object result) {

            try {

                // Dismisses the dialog created in onPreExecute before any result is reported.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (result instanceof SoapFault) {

                    showToast("Service test failed: " + result.toString());

                } else if (result != null) {

                    SoapObject returnedObject = (SoapObject) result;

                    // Every returned property is logged, but a toast appears only when the reply
                    // has exactly one property; zero or several properties end with no message.
                    for (int i = 0; i < returnedObject.getPropertyCount(); i++) {
                        Log.i(LOG_PREFIX, "Property ==>> " + i + "  ; value is ===>>> " + returnedObject.getProperty(i));

                    }

                    if (returnedObject.getPropertyCount() == 1) {
                        Log.i(LOG_PREFIX, "soap object property count is ===>>>> " + returnedObject.getPropertyCount());
                        showToast(returnedObject.getProperty(0).toString());
                    }

                } else {

                    // A null result from doInBackground means the call itself threw.
                    showToast("Service test failed: " + lastTestedAddress);

                }

            } catch (Exception ex) {
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A new dialog for each test replaces the shared reference that onPostExecute
            // dismisses.
            progressDialog = new ProgressDialog(ChangeWSAddress.this);
            progressDialog.setMessage("لطفا صبر کنید...");

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            // url is already set here, since configureEndpoint runs before execute.
            Log.i("warlock", "wsAddress change ==>> " + url);

        }
    }
}
