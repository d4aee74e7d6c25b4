/*
 * Collects a SizPay user name and password, checks that both are filled in, and sends them through
 * WebServiceCaller with the password Base64-encoded. onCreateView builds the view, then bindViews sets up
 * the inputs, the "OfflineData" preferences and the helpers, and only then does setupListeners
 * attach the click handler that uses them. The server reply comes back to onResponse as a
 * "•"-separated string. On a success status the customer code and a login flag are stored, and
 * SizPayActivity reads that flag to skip this screen next time; this time onLoginSuccess puts the
 * transaction report in its place.
 */
package bz.itp.PasPay.ui.main.submenu.sizpaymanage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import bz.itp.PasPay.classes.BaseFragment;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.MyEditText;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.ui.main.submenu.sizpaymanage.transactions.TransactionReportFragment;
import bz.itp.PasPay_ITP.R;

public class SizPayLoginFragment extends BaseFragment implements ResponseListener {

    private MyEditText passwordInput, userNameInput;
    private Button loginButton;
    private WebServiceCaller requestSender;
    private SharedPreferences offlinePrefs;
    private SharedPreferences.Editor prefsEditor;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sizpay_login, container, false);
        bindViews();
        setupListeners();
        return rootView;
    }

    private void bindViews() {
        passwordInput = rootView.findViewById(R.id.et_sizpayLogin_passwd);
        userNameInput = rootView.findViewById(R.id.et_sizpayLogin_userName);
        loginButton = rootView.findViewById(R.id.btn_sizpayLogin_login);

        offlinePrefs = getActivity().getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        prefsEditor = offlinePrefs.edit();
        dialogs = new DialogHelper(getContext());
        requestSender = new WebServiceCaller(getContext());
    }

    private void setupListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInputs()) {
                    // With flag 0 the encoder ends its output with a newline, which the outer trim
                    // strips before the value is sent.
                    String encryptedPassword = new String(Base64.encode(
                            passwordInput.getText().toString().trim().getBytes(), 0)).trim();
                    String userName = userNameInput.getText().toString().trim();

                    requestSender.callWebService(SizPayLoginFragment.this, RequestType.SizPayLogin,
                            true, getWsUp7(), getWsPp7(), userName, encryptedPassword);
                }
            }
        });
    }

    private boolean validateInputs() {
        String message = "";
        boolean isValid = true;

        // The user name is checked first, so at most one message is shown. These checks run on
        // trimmed text, matching the trims in the click handler.
        if (userNameInput.getText().toString().trim().equalsIgnoreCase("")) {
            message = getString(R.string.pleaseEnterUserName);
            isValid = false;
        } else if (passwordInput.getText().toString().trim().equalsIgnoreCase("")) {
            message = getString(R.string.pleaseEnterPassword);
            isValid = false;
        }

        if (!isValid) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

        return isValid;
    }

    @Override
    public void onResponse(String response, RequestType requestType) {
        if (response != null) {
            try {
                String[] responseParts = response.trim().split("•");
                // A reply flagged by isNot400Response triggers logout and ends the parsing here.
                if (!ResponseValidator.isNot400Response(responseParts)) {
                    ResponseValidator.logout(getContext());
                    return;
                }

                if (requestType == RequestType.SizPayLogin) {
                    // The status is the second-to-last part and the message is the last. For
                    // "C12•1•OK" the status is "1" and the stored code is "C12". A reply with
                    // fewer than two parts throws an index error, which the catch below swallows.
                    if (responseParts[responseParts.length - 2].equalsIgnoreCase("1")) {
                        //Set Customer Code
                        String code = responseParts[0];
                        // An empty code leaves the stored values untouched, yet onLoginSuccess
                        // still runs.
                        if(!code.equalsIgnoreCase(""))
                            prefsEditor.putString("SizPayCostumerCode", code ).putBoolean("sizPay_login_status", true).apply();
                        onLoginSuccess();
                    } else {
                        dialogs.showMessage(getString(R.string.error), responseParts[responseParts.length - 1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onLoginSuccess() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.cl_sizPayActivity_clfragment, new TransactionReportFragment()).commit();
    }
}
