/*
 * Runs a card-to-card transfer screen: it formats and checks the receiver card number and the
 * amount as they are typed, and the transfer button starts a chain of SOAP requests driven by a
 * shared step counter. Each request is sent from a helper method, and its reply arrives in
 * onResult. There the branch for the current step parses the reply's "•"-separated fields, stores
 * them in the instance strings and sends the next request. The order is own account lookup (step
 * 0, skipped when an account number is cached in prefs), receiver card lookup (step 1), transfer
 * check (step 2) and, after the user confirms in a dialog, the transfer itself (step 3). A reply
 * that ResponseValidator flags as a 400 response logs the user out at any step.
 */
package bz.itp.PasPay.activity;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.classes.MyButton;
import bz.itp.PasPay.classes.MyEditText;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.google.android.material.textfield.TextInputLayout;

import org.ksoap2.serialization.SoapObject;

public class Transfer_Cost_Activity extends BaseActivity implements View.OnClickListener, SoapCallback {

    /**
     * Created in initialize and used by the validation, request and reply branches to show error
     * and result messages.
     */
    public DialogHelper messageDialog;
    private EditText receiverCardInput, amountInput, passInput;
    private TextView ownCreditNoView;
    /**
     * Filled as the chain proceeds: amount and receiverCardNo come from the inputs with separators
     * removed, ownCardNo and customerCode from prefs or the step 0 reply, and the receiver account
     * and names from the step 1 reply.
     */
    private String receiverAccountNo, receiverFirstName, receiverLastName, amount, ownCardNo, customerCode, receiverCardNo, lastAmountText = "";
    private TextInputLayout receiverCardLayout, amountLayout, passLayout;
    private Button transferButton;
    /**
     * Tells onResult which reply it expects next: 0 own account, 1 receiver card, 2 transfer
     * check, 3 transfer; validateInputs resets it to 0 on each button press.
     */
    private int step = 0;
    /**
     * Set while the amount watcher rewrites the field, so the onTextChanged call fired by its own
     * setText does not format again.
     */
    private boolean formatting = false;
    /**
     * Read from the prefs key "TransUser" and sent only with the final transfer request.
     */
    private String transUser = "";

    /**
     * Sends Transfer_Check, whose reply is handled at step 2, with the amount stripped of commas,
     * e.g. "12,500" becomes "12500". Amounts under 5000 only raise a toast and send nothing; a
     * non-numeric amount makes parseLong throw and ends in the system-error dialog.
     */
    private void requestTransferCheck() {
        try {
            amount = amountInput.getText().toString().replace(",", "");
            Long amountToInt = Long.valueOf(Long.parseLong(amount));

            if (amountToInt >= 5000) {
                apiService = serviceCaller.callWebService(this, RequestType.Transfer_Check, true, getWsUp1(), getWsPp1(), receiverAccountNo, ownCardNo, amount, customerCode);
            } else {
                Toast.makeText(getApplicationContext(), "حداقل مبلغ انتقال 5000 ریال میباشد.",
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            messageDialog.showMessage("requestTransferCheck", getString(R.string.systemError));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initialize() {
        try {

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TextView titleText = findViewById(R.id.tvTitle);
            titleText.setText(R.string.costTransfer);

            messageDialog = new DialogHelper(this);
            serviceCaller = new ServiceCaller(this);

            ownCreditNoView = findViewById(R.id.Own_Credit_No);

            receiverCardLayout = findViewById(R.id.input_layout_DescCrdtCard);
            receiverCardLayout.setErrorEnabled(true);
            amountLayout = findViewById(R.id.input_layout_Amt);
            amountLayout.setErrorEnabled(true);
            receiverCardInput = findViewById(R.id.etInputText_Receiver_Credit_No);
            receiverCardInput.addTextChangedListener(new TextWatcher() {

                // Rebuilds the card text from the digit buffer, skipping empty (zero) slots and
                // adding sep after every chunkSize-th slot except the last. With chunkSize 4,
                // sixteen digits give "1234-5678-9012-3456", "12345" gives "1234-5", and exactly
                // "1234" gives "1234-" because a separator follows index 3 whenever more slots
                // remain.
                private String formatCardNo(char[] s, int chunkSize, char sep) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < s.length; i++) {
                        if (s[i] != 0) {
                            builder.append(s[i]);

                            if (i > 0 && i < s.length - 1 && ((i + 1) % chunkSize) == 0) {
                                builder.append(sep);
                            }
                        }
                    }
                    return builder.toString();
                }

                // Copies up to maxLen digit characters in order, dropping dashes and any other
                // character; unused slots keep the char value 0, which formatCardNo skips.
                private char[] extractDigits(final Editable text, final int maxLen) {
                    char[] digits = new char[maxLen];
                    int count = 0, i = 0;
                    while (i < text.length() && count < maxLen) {
                        char c = text.charAt(i);
                        if (Character.isDigit(c)) {
                            digits[count] = c;
                            count++;
                        }
                        i++;
                    }
                    return digits;
                }

                // True only when the text is at most maxLen long, every position whose 1-based
                // index is a multiple of chunkSize holds sep, and all others hold digits. With
                // chunkSize 5 the separators sit at indexes 4, 9 and 14. Partial input such as
                // "1234-56" passes, so typing into an already grouped number leaves it as it is.
                private boolean isFormatted(final Editable s, int maxLen, int chunkSize, final char sep) {
                    boolean isFormatted = s.length() <= maxLen;
                    for (int i = 0; i < s.length(); i++) {
                        if (i > 0 && (i + 1) % chunkSize == 0) {
                            isFormatted &= sep == s.charAt(i);
                        } else {
                            isFormatted &= Character.isDigit(s.charAt(i));
                        }
                    }
                    return isFormatted;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // 19 characters hold 16 digits in four groups of four plus three dashes;
                    // CHUNK_SIZE counts one group together with its following dash.
                    int MAX_LENGTH = 19;
                    int CHUNK_SIZE = 5;
                    char SEP = '-';

                    if (!isFormatted(editable, MAX_LENGTH, CHUNK_SIZE, SEP)) {
                        // 19 - 19 / 5 = 16 is the most digits kept; the chunk size passed on is 4,
                        // the group without its dash.
                        char[] digits = extractDigits(editable, MAX_LENGTH - (MAX_LENGTH / CHUNK_SIZE));
                        String formattedStr = formatCardNo(digits, CHUNK_SIZE - 1, SEP);
                        // Replacing the whole Editable fires this watcher again; that nested call
                        // finds the text formatted and skips this branch, so the rewrite does not
                        // repeat.
                        editable.replace(0, editable.length(), formattedStr, 0, formattedStr.length());
                    }
                    // Dashes are removed before the AppUtils checksum test; the error shows while
                    // the number is being typed and clears once it passes.
                    if (!AppUtils.isValidChecksum(editable.toString().replace("-", "")))
                        receiverCardLayout.setError(getResources().getString(R.string.actTransferCost_InvalidCardNo_Err));
                    else
                        receiverCardLayout.setError(null);

                    // All three watchers call this, so the button follows whether every field has
                    // text.
                    updateTransferButton();
                }
            });

            amountInput = findViewById(R.id.etInputText_Enter_Amount);
            amountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (!s.toString().equals(lastAmountText)) {

                        /* If we are in the process of formatting the text, just exit. */
                        if (!formatting && s.toString().length() > 3) {
                            /* set true so we don't try to format the new text
                               that will be auto-generated in this method. */
                            formatting = true;

                            // Existing commas are removed first so the whole number is regrouped
                            // instead of separators piling up; text of three characters or fewer
                            // is left as typed.
                            String formatted = AppUtils.addThousandSeparators(s.toString().replaceAll(",", ""));

                            amountInput.setText(formatted);

                            // Puts the cursor after the last character so typing continues at the
                            // end of the reformatted value.
                            amountInput.setSelection(amountInput.length());
                            formatting = false;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateTransferButton();
                }
            });
            passInput = findViewById(R.id.etInputText_Enter_Transfr_pass);
            passInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateTransferButton();
                }
            });
            passLayout = findViewById(R.id.lytPass);
            transferButton = findViewById(R.id.btn_transfer);
            transferButton.setOnClickListener(this);
            // The own card number is shown formatted at the top and is sent in the step 0 lookup
            // when no account number is cached. Any exception in this method is only printed,
            // leaving later views and fields unset.
            creditNumber = prefs.getString("creditNo", "");
            ownCreditNoView.setText(AppUtils.formatCardNumber(creditNumber));
            customerCode = prefs.getString("cstmrCode", "");
            transUser = prefs.getString("TransUser", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors are signalled by throwing an Exception whose message is a code: "2001" for a failed
     * card checksum and "2003" for an amount under 5000. The catch turns each code into that
     * field's error text, and anything else, such as a non-numeric amount, shows the system-error
     * dialog. The request chain starts only when the password is 6 to 12 characters long.
     */
    private void validateInputs() {
        try {
            receiverCardLayout.setError(null);
            amountLayout.setError(null);
            passLayout.setError(null);
            // Restarts at step 0 on every press, including after a cancelled confirmation dialog
            // has left it at 3.
            this.step = 0;
            amount = amountInput.getText().toString().replace(",", "");
            receiverCardNo = receiverCardInput.getText().toString().replace("-", "");
            if (!AppUtils.isValidChecksum(receiverCardNo))
                throw new Exception("2001");
            Long amountToInt = Long.valueOf(Long.parseLong(amount));
            if (amountToInt < 5000)
                throw new Exception("2003");
            if (passInput.getText().toString().length() < 6 || passInput.getText().toString().length() > 12) {
                passLayout.setError(getString(R.string.errorLengthOfTransferPass));
            } else
                checkCustomerAccount();

        } catch (Exception e) {
            e.printStackTrace();
            switch (e.getMessage()) {
                case "2003":
                    amountLayout.setError(getResources().getString(R.string.actTransferCost_InvalidAmount_Err));
                    break;
                case "2001":
                    receiverCardLayout.setError(getResources().getString(R.string.actTransferCost_InvalidCardNo_Err));
                    break;
                default:
                    messageDialog.showMessage("getMyAcountNo", getString(R.string.systemError));
                    break;
            }
        }

    }

    /**
     * Enables the button only when amount, receiver card and password each hold at least one
     * character; format and range are checked later in validateInputs.
     */
    private void updateTransferButton() {
        if (!amountInput.getText().toString().isEmpty() && !receiverCardInput.getText().toString().isEmpty() && !passInput.getText().toString().isEmpty())
            transferButton.setEnabled(true);
        else
            transferButton.setEnabled(false);
    }

    /**
     * Sends CheckingOwnCard with the receiver's card number; its reply, handled at step 1,
     * supplies the receiver's account number and names. Failures here are only printed.
     */
    private void checkOwnCard() {
        try {
            apiService = serviceCaller.callWebService(this, RequestType.CheckingOwnCard, true, receiverCardNo);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Decides whether step 0 is needed. A value cached under "customerAccountNo" becomes
     * ownCardNo, and the receiver lookup is sent at once with step set to 1. Otherwise the same
     * request type is sent with the user's own card number while step stays 0, so onResult reads
     * the account number from that reply first.
     */
    private void checkCustomerAccount() {
        try {
            if (!prefs.getString("customerAccountNo", "").isEmpty()) {
                ownCardNo = prefs.getString("customerAccountNo", "");
                checkOwnCard();
                step = 1;
            } else
                apiService = serviceCaller.callWebService(this, RequestType.CheckingOwnCard, true, creditNumber);

        } catch (Exception e) {
            e.printStackTrace();
            messageDialog.showMessage("getMyAcountNo", getString(R.string.systemError));
        }

    }

    /**
     * Shows both card and account numbers, the receiver's first and last names joined with no
     * space, and the amount regrouped with separators. OK sends TransferCost, whose reply is
     * handled at step 3, then closes the dialog; Cancel only closes it, and step stays at 3 until
     * the next button press.
     */
    private void showTransferDialog() {
        try {
            final Dialog dialog = new Dialog(Transfer_Cost_Activity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.transfer_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
            ((MyTextView) dialog.findViewById(R.id.own_crdt_no)).setText(ownCardNo);
            ((MyTextView) dialog.findViewById(R.id.receiver_crdt_no)).setText(receiverAccountNo);
            ((MyTextView) dialog.findViewById(R.id.tv_receiver_name)).setText(receiverFirstName + receiverLastName);
            ((MyTextView) dialog.findViewById(R.id.tv_transfer_amount)).setText(AppUtils.addThousandSeparators(amount));
            ((MyTextView) dialog.findViewById(R.id.own_Account_no)).setText(creditNumber);
            ((MyTextView) dialog.findViewById(R.id.receiver_card_no)).setText(receiverCardNo);
            Button btnOk = dialog.findViewById(R.id.btnOK);
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The trimmed password goes with customerCode, transUser, both account numbers
                    // and the comma-free amount, followed by fixed literal arguments.
                    apiService = serviceCaller.callWebService(Transfer_Cost_Activity.this, RequestType.TransferCost, true, getWsUp1(), getWsPp1(), passInput.getText().toString().trim(), customerCode, transUser, ownCardNo, receiverAccountNo, amount, "998", "0", "transfer_ok", "13970323", "0");
                    dialog.dismiss();
                    return;
                }

            });
            ((ImageButton) dialog.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Each response advances the transfer flow: own account, receiver card, transfer check, transfer
    @Override
    public void onResult(Object result) {

        // A null result is ignored and leaves step unchanged.
        if (result != null) {
            try {
                SoapObject response = (SoapObject) result;
                // The reply is one string of fields separated by "•"; which field holds what
                // depends on the request that produced it.
                String str = response.getProperty("pubFunRequestResult").toString().trim();
                String[] res = str.split("•");
                // Checked before the step branches, so a rejected session logs out whatever the
                // step.
                if (!ResponseValidator.isNot400Response(res)) {
                    ResponseValidator.logout(this);
                    return;
                }
                // In the own account reply, field 0 is the customer code and field 2 the account
                // number. Fewer than five fields shows the invalid card message and stops the
                // chain with step still 0.
                if (step == 0) {
                    if (res.length > 4) {
                        ownCardNo = res[2].trim();
                        customerCode = res[0].trim();
                        String letter = res[3].trim();
                        String dayOperation = res[4].trim();
                        checkOwnCard();
                        step = 1;
                    } else
                        messageDialog.showMessage(getString(R.string.message), getString(R.string.invalidCordNumber));

                } else if (step == 1) {
                    // In the receiver reply, field 2 is the receiver account number and fields 3
                    // and 4 are the names; the transfer check is then sent.
                    if (res.length > 4) {
                        receiverAccountNo = res[2].trim();
                        String typeTransfer = res[0].trim();
                        receiverFirstName = res[3].trim();
                        receiverLastName = res[4].trim();
                        requestTransferCheck();
                        step = 2;
                    } else
                        messageDialog.showMessage(getString(R.string.message), getString(R.string.invalidCordNumber));
                } else if (step == 2) {
                    // More than two fields means the check passed; otherwise the last field
                    // carries the server's error text, which is shown as it is.
                    if (res.length > 2) {
                        showTransferDialog();
                        step = 3;
                    } else {
                        String error = res[res.length - 1].trim();
                        messageDialog.showMessage(getString(R.string.message), error);
                    }
                } else if (step == 3) {
                    // Field 0 of the transfer reply is shown as the reference number; a reply of
                    // two or fewer fields is reported as failed with the invalid transfer password
                    // message.
                    if (res.length > 2) {
                        String refNo = res[0].trim();
                        messageDialog.showMessage(getString(R.string.successTransaction), getString(R.string.successAction) + "\n" + getString(R.string.referenceNumber) + " " + refNo);
                    } else {
                        String str1 = "عملیات ناموفق";
                        String str2 = getString(R.string.invalidTransferPass);
                        messageDialog.showMessageWithListener(str1, str2, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismissDialog();
                            }
                        });
                    }
                } else
                    return;
            } catch (Exception e) {
                e.printStackTrace();
                messageDialog.showMessage("onPostResult", getString(R.string.systemError));
            }
        }

    }

    @Override
    public void onClick(View view) {
        // The transfer button is the only view that initialize registers with this listener.
        switch (view.getId()) {
            case R.id.btn_transfer:
                validateInputs();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initialize, which looks up every view by id.
        this.setContentView(R.layout.activity_transfer_cost);

        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.credit_card_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }
}
