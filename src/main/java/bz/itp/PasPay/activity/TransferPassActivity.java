/*
 * Lets the user set or change a transfer password through a web service, keeping the results in
 * shared preferences. On creation it wires three password fields and an OK button, then requests
 * card data; the stored transUser value from that reply decides whether the old-password field and
 * the forgot link are shown. With the old field visible, OK sends Change_Pass; with it hidden, OK
 * sends TransferPass with only the new password. The forgot link runs a two-step check: LoginP1
 * sends the phone number, a code dialog opens, and a successful LoginP2 hides the old field so the
 * next OK sets a new password. Replies are bullet-separated strings that arrive through onResult
 * or onResponse, which handle the shared request types alike; only onResponse handles LoginP2.
 */
package bz.itp.PasPay.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.MyEditText;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.model.ActivationStep;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay_ITP.R;

import com.google.android.material.textfield.TextInputLayout;

import org.ksoap2.serialization.SoapObject;

/**
 * Implements both SoapCallback and ResponseListener so that replies from either calling path reach
 * the same request-type dispatch below.
 */
public class TransferPassActivity extends BaseActivity implements SoapCallback, ResponseListener {
    Button okButton;
    EditText oldPassField, newPassField, repeatNewPassField;
    /**
     * A value of "0" means the old-password field and the forgot link are hidden, which routes OK
     * to TransferPass; any other value shows the old field and routes OK to Change_Pass.
     */
    String transUser = "0";
    /**
     * Kept as a field so the LoginP2 reply handler can dismiss the code dialog after the code is
     * accepted.
     */
    Dialog activationDialog;
    MyEditText activationCodeField;
    TextView forgetPassView;

    /**
     * The helpers are created before any listener can fire, and fetchCardData runs last because
     * its reply handler needs oldPassField and forgetPassView to be assigned already.
     */
    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);


        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.transferPass);
        oldPassField = findViewById(R.id.edt_old_trnsfr_pss);
        // Each field gets its own watcher, so an edit to any of the three recomputes the OK button
        // state.
        oldPassField.addTextChangedListener(createPassTextWatcher());
        newPassField = findViewById(R.id.edt_trnsfr_pss);
        newPassField.addTextChangedListener(createPassTextWatcher());
        repeatNewPassField = findViewById(R.id.edt_Repeat_trnsfr_pss);
        repeatNewPassField.addTextChangedListener(createPassTextWatcher());
        forgetPassView = findViewById(R.id.passTransferForget);
        // Asks for confirmation first; only a confirmed tap starts the phone-number step
        // (LoginP1), whose reply opens the activation-code dialog.
        forgetPassView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.showTwoButtonMessage(getString(R.string.message), getString(R.string.areYouSureForgetPassword),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                webServiceCaller.callWebService(TransferPassActivity.this, RequestType.LoginP1,
                                                        true, getWsUp2(), getWsPp2(), getNormalizedCellphone(), "0", "7", String.valueOf(ActivationStep.SendPhoneNumber.getValue()), "");
                                                // Closes the confirmation dialog as soon as the
                                                // request is sent; the reply is handled in onResult
                                                // or onResponse.
                                                serviceHelper.dismissDialog();
                                            }
                                        }, null);
                            }
                        });
        okButton = findViewById(R.id.btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputLayout errorText;
                // The new password must be 6 to 12 characters inclusive. For example, 5 characters
                // shows the length error and 13 characters does the same, while 6 passes on to the
                // match check. Because the branches form an else-if chain, no request is sent in
                // this case even without a return.
                if (!(newPassField.getText().toString().length() >= 6 && newPassField.getText().toString().length() <=12)) {
                    errorText = findViewById(R.id.tlytNewPass);
                    errorText.setError(getString(R.string.countOfPassword2));
                } else if (!newPassField.getText().toString().equals(repeatNewPassField.getText().toString())){
                    errorText = findViewById(R.id.tlytConfirmNewPass);
                    errorText.setError(getString(R.string.incorrectConfirmPass));
                    return;
                } else if (!oldPassField.getText().toString().isEmpty() && oldPassField.getVisibility() != View.GONE){
                    // Sends the old password, the new password and the customer code; the reply is
                    // checked under Change_Pass.
                    webServiceCaller.callWebService(TransferPassActivity.this, RequestType.Change_Pass, true, "IntUsr", "IntPass",
                            oldPassField.getText().toString(), "2", newPassField.getText().toString(), getCustomerCode());
                } else {
                    // creditNo is read from preferences, where the GetCardData reply stores it;
                    // "0" is sent if it has never been stored.
                    webServiceCaller.callWebService(TransferPassActivity.this, RequestType.TransferPass,
                            true,prefs.getString("creditNo", "0"), getCustomerCode(), newPassField.getText().toString(), "59", "0", "0", "1", "3");
                }
            }
        });
        fetchCardData();
    }

    /**
     * Two passes: the first enables OK when the new and repeat fields both hold text. The second
     * applies only when the old field is VISIBLE and then also requires it to hold text. For
     * example, if new and repeat are filled but a visible old field is empty, the first pass
     * enables OK and the second disables it.
     */
    private void updateOkButtonState() {
        boolean isEnabled = true;
        if (newPassField.getText().toString().isEmpty() || repeatNewPassField.getText().toString().isEmpty()) {
            isEnabled = false;
        }
        okButton.setEnabled(isEnabled);
        isEnabled = true;
        if (oldPassField.getVisibility() == View.VISIBLE && (oldPassField.getText().toString().isEmpty() || newPassField.getText().toString().isEmpty() ||
                repeatNewPassField.getText().toString().isEmpty())) {
            isEnabled = false;
        }
        // When the old field is hidden, the result of the first pass stands.
        if (oldPassField.getVisibility() == View.VISIBLE)
            okButton.setEnabled(isEnabled);
    }

    /**
     * Builds the code-entry dialog shown after a successful LoginP1 reply. Any exception while
     * building it is printed and the dialog is not shown.
     */
    private void showActivationDialog() {
        try {
            activationDialog = new Dialog(this);
            activationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activationDialog.setCancelable(true);
            activationDialog.setContentView(R.layout.activity_simple_show_dialog);
            activationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activationDialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
            final Button confirmButton = activationDialog.findViewById(R.id.btnOk);
            activationCodeField = activationDialog.findViewById(R.id.etEntry);
            activationCodeField.setInputType(InputType.TYPE_CLASS_TEXT);
            activationCodeField.setHint(R.string.code);
            activationCodeField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Enables confirm once the code field holds any text; nothing here disables it
                    // again.
                    if (!s.toString().isEmpty())
                        confirmButton.setEnabled(true);
                }
            });
            MyTextView tvTitle = activationDialog.findViewById(R.id.tvTitle);
            tvTitle.setText(R.string.confirmActivationCode);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The code is trimmed before sending. The session id comes from the
                    // strSessionID preference and defaults to an empty string if it was never
                    // stored.
                    final String activationCode = activationCodeField.getText().toString().trim();
                    final String session = prefs.getString("strSessionID", "");
                    final String step = String.valueOf(ActivationStep.SendActivationCode.getValue());
                    // The LoginP2 reply is handled only in onResponse, which hides the old field
                    // and dismisses this dialog on success.
                    webServiceCaller.callWebService(TransferPassActivity.this, RequestType.LoginP2, true, getWsUp2(), getWsPp2(),
                            normalizedCellphone, activationCode, "7", step, session);
                }
            });
            ImageButton btn_cancel = activationDialog.findViewById(R.id.btnCancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Dismissing only closes the dialog; the old field stays visible and the
                    // activity remains open.
                    activationDialog.dismiss();
                }
            });
            activationDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored TransUser value is read and then replaced with "0", so the condition below holds
     * and GetCardData is requested each time this runs.
     */
    private void fetchCardData() {
        transUser = prefs.getString("TransUser", "");
        transUser = "0";
        //noinspection ConstantConditions
        if (transUser.equalsIgnoreCase("0")) {
            // The flag false is passed here, while the user-triggered requests pass true.
            webServiceCaller.callWebService(this, RequestType.GetCardData, false,
                    getNormalizedCellphone(), "0", "", "", "0", "", prefs.getString("IPGSrvcType", "0"));
        }
    }

    @Override
    public void onResult(Object response) {
        if (response != null) {
            try{
                SoapObject resultSoap = (SoapObject) response;
                String soapResult = resultSoap.getProperty("pubFunRequestResult").toString();
                soapResult = soapResult.trim();
                // Response fields are separated by a bullet character
                String[] split = soapResult.split("\u2022");
                // When ResponseValidator rejects the split reply, the user is logged out and none
                // of the request-type handling runs.
                if (!ResponseValidator.isNot400Response(split)) {
                    ResponseValidator.logout(this);
                    return;
                }
                if (apiService.getAction() == RequestType.GetCardData) {
                    // Success means the second-to-last field is "1". Indexes 0 to 4 and 6 are then
                    // read, so a success reply needs at least seven fields; a shorter one throws
                    // and ends in the catch block. For a nine-field reply, index 7 must be "1".
                    if (split.length > 2 && split[split.length - 2].equalsIgnoreCase("1")) {
                        String cstmrCode = split[0];
                        String fnm = split[1];
                        String lnm = split[2];
                        String creditno = split[3];
                        transUser = split[4];
                        prefsEditor.putString("TransUser", transUser).putString("cstmrCode", cstmrCode).putString("fnm", fnm)
                                .putString("lnm", lnm).putString("creditNo", creditno)
                                .putString("customerId", split[6]).apply();
                        // A transUser of "0" hides the old field and the forgot link, so OK sends
                        // TransferPass; any other value shows the old field, so OK sends
                        // Change_Pass.
                        if (transUser.equalsIgnoreCase("0")) {
                            oldPassField.setVisibility(View.GONE);
                            forgetPassView.setVisibility(View.GONE);
                        } else {
                            oldPassField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // On failure the last field is shown as the error text, and closing it
                        // finishes the activity.
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error),
                                split[split.length - 1], new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                        finish();
                                    }
                                });

                    }
                } else if (apiService.getAction() == RequestType.TransferPass) {
                    // Any reply with more than two fields counts as success; nothing is stored
                    // until the user closes the message.
                    if (split.length > 2) {
                        final String[] finalSplit1 = split;
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.message),
                                getResources().getString(R.string.enableTransferCost),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Marks transfer as set up by storing the customer code as
                                        // TransUser, together with the first reply field as the
                                        // account number.
                                        prefsEditor.putString("TransUser", getCustomerCode()).putString("customerAccountNo", finalSplit1[0]).apply();
                                        serviceHelper.dismissDialog();
                                        finish();
                                    }
                                });
                    } else {
                        Toast.makeText(appContext, R.string.errorInActionPleaseTryAgain, Toast.LENGTH_LONG).show();
                    }
                } else if (apiService.getAction() == RequestType.Change_Pass) {
                    // Success needs at least two fields with the first equal to "1". Anything else
                    // is reported as a wrong password, and the activity stays open so the user can
                    // retry.
                    if (split.length > 1 && split[0].equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.message),
                                getResources().getString(R.string.transferCostPasswordChanged),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        prefsEditor.putString("TransUser", getCustomerCode()).apply();
                                        serviceHelper.dismissDialog();
                                        finish();
                                    }
                                });
                    } else {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error),
                                getResources().getString(R.string.incorrectPassword),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                } else if (apiService.getAction() == RequestType.LoginP1) {
                    // More than two fields means the phone step succeeded and the user is asked
                    // for the code; otherwise the last field is shown as the error.
                    if (split.length > 2) {
                        showActivationDialog();
                    } else {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error),
                                split[split.length - 1], new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });

                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
                serviceHelper.showMessage("onPostResult", ex.getMessage());
            }
        }
    }

    @Override
    public void onResponse(String response, RequestType requestType) {
        if (response != null) {
            try {
                // Splits on the bullet separator after trimming. For example, a reply of "1•ok"
                // gives two fields, which is enough for Change_Pass success.
                String[] split = response.trim().split("\u2022");
                if (!ResponseValidator.isNot400Response(split)) {
                    ResponseValidator.logout(this);
                    return;
                }
                if (requestType == RequestType.GetCardData) {
                    // Same success rule as in onResult: the second-to-last field must be "1", and
                    // index 6 must exist.
                    if(split.length > 2 && split[split.length - 2].equalsIgnoreCase("1")) {
                        String cstmrCode = split[0];
                        String fnm = split[1];
                        String lnm = split[2];
                        String creditno = split[3];
                        transUser = split[4];
                        prefsEditor.putString("TransUser", transUser).putString("cstmrCode", cstmrCode).putString("fnm", fnm)
                                .putString("lnm",lnm).putString("creditNo", creditno).putString("customerId", split[6]).apply();
                        if (transUser.equalsIgnoreCase("0")) {
                            oldPassField.setVisibility(View.GONE);
                            forgetPassView.setVisibility(View.GONE);
                        } else {
                            oldPassField.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error), split[split.length - 1], new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                        finish();
                                    }
                                });

                    }
                }
                else if (requestType == RequestType.TransferPass) {
                    if (split.length > 2) {
                        final String[] finalSplit1 = split;
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.message),
                                getResources().getString(R.string.enableTransferCost),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        prefsEditor.putString("TransUser", getCustomerCode()).putString("customerAccountNo", finalSplit1[0]).apply();
                                        serviceHelper.dismissDialog();
                                        finish();
                                    }
                                });
                    } else {
                        Toast toast = Toast.makeText(appContext, R.string.errorInActionPleaseTryAgain, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

                else if (requestType == RequestType.Change_Pass) {
                    // Success needs at least two fields with the first equal to "1"; any other
                    // reply is treated as a wrong old password.
                    if (split.length > 1 && split[0].equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.message),
                                getResources().getString(R.string.transferCostPasswordChanged),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        prefsEditor.putString("TransUser", getCustomerCode()).apply();
                                        serviceHelper.dismissDialog();
                                        finish();
                                    }
                                });
                    } else {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error),
                                getResources().getString(R.string.incorrectPassword),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                }
                else if (requestType == RequestType.LoginP1) {
                    if (split.length > 2) {
                        showActivationDialog();
                    } else {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error),
                                split[split.length - 1], new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                } else if (requestType == RequestType.LoginP2) {
                    // Success needs the second-to-last field to be "1". Index 3 is then parsed as
                    // an integer, and a non-numeric or missing value throws and is caught below.
                    if(split.length > 2 && split[split.length - 2].equalsIgnoreCase("1")) {
                        // Only when the returned step equals SendActivationCode is the old field
                        // hidden, which switches the next OK to TransferPass with only the new
                        // password.
                        if (Integer.parseInt(split[3]) == ActivationStep.SendActivationCode.getValue()) {
                            oldPassField.setVisibility(View.GONE);
                            forgetPassView.setVisibility(View.GONE);
                            Toast.makeText(appContext, getString(R.string.enterNewPass), Toast.LENGTH_SHORT).show();
                            activationDialog.dismiss();
                        }
                    } else {
                        // Shows the second field as the message, or the first field when the reply
                        // has only one.
                        Toast toast = Toast.makeText(appContext, split.length > 1 ? split[1] : split[0], Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            } catch (Exception ex){
              ex.printStackTrace();
              serviceHelper.showMessage("onPostResult", ex.getMessage());
            }
        }
    }

    /**
     * Each call returns a new watcher whose only work is to recompute the OK button state after
     * the text changes.
     */
    public TextWatcher createPassTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateOkButtonState();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because initialize looks up every view by id.
        setContentView(R.layout.activity_transfer_pass);
        initialize();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in initialize, acts as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
