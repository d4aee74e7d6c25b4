/*
 * Collects a card's number, CVV2 and expiry, checks the number with a Luhn test, asks for a second
 * password and sends a bill payment, fund transfer or phone charge request chosen by the
 * activityType extra. The pay button runs submitPayment, which fills the shared cardDetails and
 * opens the password dialog. That dialog's OK button calls sendTransaction, which encrypts a PIN
 * block into encryptedPayload and calls the web service. Replies come back through onResponse or
 * onResult, which split them on a bullet character and show the outcome. A FundInquiry reply asks
 * for confirmation, then sends a FundTransfer that reuses encryptedPayload.
 */
package bz.itp.PasPay.ui.main.submenu;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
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

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.CardDetails;
import bz.itp.PasPay.classes.CryptoHelper;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.MyEditText;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TextHolder;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.google.android.material.textfield.TextInputLayout;

import org.ksoap2.serialization.SoapObject;

/**
 * Registered both as ResponseListener and SoapCallback, so a reply may arrive through onResponse,
 * which receives the request type as an argument, or through onResult, which reads it from
 * apiService.getAction(); both build the same dialogs from the reply.
 */
public class BuyCardChargeActivity extends BaseActivity implements View.OnClickListener, ResponseListener, SoapCallback {

    /**
     * The four card inputs: cardNumberEdit holds dash-grouped text kept in shape by its own
     * watcher, while the other three share MonthYearWatcher.
     */
    private EditText cardNumberEdit;
    private EditText yearEdit;
    private EditText monthEdit;
    private EditText cvv2Edit;

    /**
     * Request values taken from the launch extras in onCreate; which of them get set depends on
     * activityType, and an absent extra leaves its field null.
     */
    String phoneNumber;
    String amount;
    String operatorType;
    String profileId;
    String billId;
    String paymentId;
    String refNumber;
    String destCardNumber;
    /**
     * Output of encryptPinBlock in sendTransaction, kept as a field so the FundInquiry
     * confirmation can resend it in a FundTransfer without asking for the password again.
     */
    TextHolder encryptedPayload;

    private Intent launchIntent;
    private Bundle extras;

    Button payButton;
    TextInputLayout cardNumberLayout;
    TextInputLayout monthLayout;
    /**
     * Shared card state: submitPayment fills number, CVV2 and expiry, the password dialog adds the
     * account value, and sendTransaction and the reply handlers read it back.
     */
    private CardDetails cardDetails;

    /**
     * Empty by default, so a launch without an activityType extra takes the phone charge branch
     * everywhere activityType is compared.
     */
    String activityType = "";
    /**
     * Placed between the success text and the reference number in the result dialog; stays empty
     * when the exteraInfo extra is absent.
     */
    String extraInfo = "";

    private Dialog passwordDialog = null;

    public BuyCardChargeActivity() {
        cardDetails = new CardDetails();
    }

    /**
     * Must run after setContentView, since every findViewById here needs the inflated layout, and
     * before onCreate calls getSupportActionBar, which only returns the toolbar once
     * setSupportActionBar has run here.
     */
    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        databaseHelper = new PasPayDatabaseHelper(this);


        payButton = findViewById(R.id.btnPayment);
        payButton.setOnClickListener(this);

        // Read from the stored preferences, empty when never saved; the FundInquiry confirmation
        // sends it as the last request argument.
        creditNumber = prefs.getString("creditNo", "");

        final Button buttonClearText = findViewById(R.id.btnClearNumber);
        // Clears only the card number; cardNumberEdit is read when the button is clicked, and it
        // is assigned a few lines below, before any click can happen.
        buttonClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cardNumberEdit.length() > 0) {
                    cardNumberEdit.setText("");
                }
            }
        });

        cardNumberEdit = findViewById(R.id.etCardNumber);
        cardNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    buttonClearText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int maxCardDigits = 16;
                int groupSize = 4;
                int maxAllowedLength = 19;
                char groupSeparator = '-';
                // a separator follows every group, so it sits at every (groupSize + 1)-th position
                if (!isFormattedCardNumber(editable, maxAllowedLength, groupSize + 1, groupSeparator)) {
                    char[] digits = extractDigits(editable, maxCardDigits);
                    String formatted = formatCardNumber(digits, groupSize, groupSeparator);
                    editable.replace(0, editable.length(), formatted);
                }
            }

            // Keeps at most maxCardDigits digits in their order and drops every other character;
            // unused slots stay as the zero char, which formatCardNumber skips. Pasting 20 digits
            // therefore keeps only the first 16.
            private char[] extractDigits(Editable editable, int maxCardDigits) {
                char[] digits = new char[maxCardDigits];
                int digitCount = 0;
                for (int i = 0; i < editable.length() && digitCount < maxCardDigits; i++) {
                    char ch = editable.charAt(i);
                    if (Character.isDigit(ch)) {
                        digits[digitCount++] = ch;
                    }
                }
                return digits;
            }

            // Appends a separator after every groupSize-th digit except the final slot, so 16
            // digits become 1234-5678-9012-3456, 19 characters with no trailing dash; zero slots
            // add nothing.
            private String formatCardNumber(char[] digits, int groupSize, char groupSeparator) {
                StringBuilder formatted = new StringBuilder();
                for (int i = 0; i < digits.length; i++) {
                    if (digits[i] != 0) {
                        formatted.append(digits[i]);
                        if (i > 0 && i < digits.length - 1 && (i + 1) % groupSize == 0) {
                            formatted.append(groupSeparator);
                        }
                    }
                }
                return formatted.toString();
            }

            // Here groupSize arrives as 5, so indexes 4, 9 and 14 must hold the separator and
            // every other index a digit; the limit of 19 keeps index 19 out of reach. An empty
            // field passes, so clearing it never triggers a rewrite.
            private boolean isFormattedCardNumber(Editable editable, int maxAllowedLength, int groupSize, char groupSeparator) {
                boolean isValid = editable.length() <= maxAllowedLength;
                for (int i = 0; i < editable.length(); i++) {
                    char ch = editable.charAt(i);
                    isValid &= (i > 0 && (i + 1) % groupSize == 0) ? groupSeparator == ch : Character.isDigit(ch);
                }
                return isValid;
            }
        });

        cvv2Edit = findViewById(R.id.etCvv2);
        // The same watcher class serves CVV2, month and year; only the month field gets the range
        // check, and all three re-evaluate the pay button.
        cvv2Edit.addTextChangedListener(new MonthYearWatcher(cvv2Edit));

        monthEdit = findViewById(R.id.etMonth);
        monthEdit.addTextChangedListener(new MonthYearWatcher(monthEdit));

        yearEdit = findViewById(R.id.etYear);
        yearEdit.addTextChangedListener(new MonthYearWatcher(yearEdit));

        // Looked up last because only later callbacks use them: cardNumberLayout in submitPayment,
        // monthLayout in MonthYearWatcher.
        cardNumberLayout = findViewById(R.id.lytCardNumber);
        monthLayout = findViewById(R.id.lytMonth);
    }

    /**
     * Enables payment only when all four fields are non-empty. It is called from MonthYearWatcher,
     * so it runs when CVV2, month or year change.
     */
    private void updatePayButton() {
        if (cardNumberEdit.getText().toString().isEmpty() || cvv2Edit.getText().toString().isEmpty() ||
                monthEdit.getText().toString().isEmpty() || yearEdit.getText().toString().isEmpty()) {
            payButton.setEnabled(false);
        } else {
            payButton.setEnabled(true);
        }
    }

    /**
     * Removes the dashes only for the Luhn test; the number stored in cardDetails keeps its
     * dash-grouped form. The old error is cleared first so a corrected number drops the message.
     * On a failed test the card layout shows an error and no dialog opens.
     */
    private void submitPayment() {
        try {
            cardNumberLayout.setError(null);
            if (serviceHelper.isValidLuhn(cardNumberEdit.getText().toString().replaceAll("-", ""))) {
                cardDetails.setPan(cardNumberEdit.getText().toString());
                cardDetails.setCvv2(cvv2Edit.getText().toString().trim());
                cardDetails.setExpiryMonth(monthEdit.getText().toString().trim());
                cardDetails.setExpiryYear(yearEdit.getText().toString().trim());
                // normalizedCellphone is not declared in this class, so it comes from
                // BaseActivity.
                cardDetails.setSerial(normalizedCellphone);
                // The flow pauses here; it continues only when the dialog's OK button calls
                // sendTransaction.
                showSecondPasswordDialog(getString(R.string.secondPassword));
            } else {
                cardNumberLayout.setError(getString(R.string.invalidYourCardNumber));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the account value typed in the password dialog as the secret for encryptPinBlock,
     * together with the card number plus "=" and the secret's length. On failure the helper's
     * error text is thrown, then printed, and no request is sent. Otherwise activityType picks the
     * bill, transfer or charge request, each carrying the encrypted payload, CVV2 and expiry.
     */
    private void sendTransaction() {
        // placeholder key
        byte[] keyBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        encryptedPayload = new TextHolder("");
        TextHolder errorMessage = new TextHolder("");
        CryptoHelper cryptoHelper = new CryptoHelper();
        try {
            String secondPassword = cardDetails.getAccount();
            if (!cryptoHelper.encryptPinBlock(secondPassword, cardDetails.getPan() + "=", cardDetails.getAccount().length(), keyBytes, encryptedPayload, errorMessage)) {
                throw new Exception(errorMessage.toString());
            }
            if (activityType.equalsIgnoreCase("billPayment")) {
                // Bill payment adds billId and paymentId from the launch extras, then "0" and
                // getCreditNo().
                webServiceCaller.callWebService(this, RequestType.BillPAYMENT, true, getWsUp2(), getWsPp2(), getWsPp3(), amount, cardDetails.getPan(),
                        String.valueOf(encryptedPayload), cardDetails.getCvv2(), cardDetails.getExpiry(), billId, paymentId, "0", getCreditNo());
            } else if (activityType.equalsIgnoreCase("fundTransfer")) {
                // Transfer sends destCardNumber and refNumber from the extras; an extra that was
                // absent is passed on as null.
                webServiceCaller.callWebService(this, RequestType.FundTransfer, true, getWsUp2(), getWsPp2(), getWsPp3(), amount, cardDetails.getPan(),
                        String.valueOf(encryptedPayload), cardDetails.getCvv2(), cardDetails.getExpiry(), destCardNumber, refNumber, "", "", "0", getCreditNo());
            } else {
                webServiceCaller.callWebService(this, RequestType.CreditCardCharge, true, "user", "pass",
                        getWsPp3(), amount, cardDetails.getPan(), String.valueOf(encryptedPayload),
                        phoneNumber, cardDetails.getCvv2(), cardDetails.getExpiry(), profileId, operatorType, getCreditNo());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResult(Object result) {
        if (result != null) {
            try {
                final String rowData = ((SoapObject) result).getProperty("pubFunRequestResult").toString().trim();
                final String[] parts = rowData.split("\u2022");
                if (!ResponseValidator.isNot400Response(parts)) {
                    ResponseValidator.logout(this);
                    return;
                }
                // The request type is read from apiService, not from the result object itself.
                if (apiService.getAction() == RequestType.CreditCardCharge || apiService.getAction() == RequestType.BillPAYMENT ||
                        apiService.getAction() == RequestType.FundTransfer) {
                    String title = getString(R.string.bill) + " " + payButton.getText();
                    String message;
                    // Code "00" means success. Example: the reply 00•123456 shows the success
                    // text, extraInfo and reference 123456; any other code switches the title to
                    // the generic message and shows the code followed by parts[1].
                    if (parts[0].equalsIgnoreCase("00")) {
                        message = getResources().getString(R.string.paySuccess) + "\n";
                        message += extraInfo;
                        message += "\n";
                        message += getResources().getString(R.string.referenceNumber);
                        message += parts[1];
                    } else {
                        title = getString(R.string.message);
                        message = getResources().getString(R.string.errorNumber) + parts[0] + " \n ";
                        message += parts[1];
                    }
                    // The signed text is parts[1] followed directly by the raw amount, so 123456
                    // and 50000 give 12345650000; it goes to the options dialog with the message.
                    // A null amount appends the text null.
                    final String line = parts[1] + amount;
                    final String savedData = RequestEncoder.signWithStoredKey(this, line);
                    serviceHelper.showMessageWithOptions(title, message,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only a success closes the screen; every outcome dismisses
                                    // the dialog.
                                    if (parts[0].equalsIgnoreCase("00")) {
                                        serviceHelper.dialog.dismiss();
                                        finish();
                                    }
                                    serviceHelper.dialog.dismiss();
                                }
                            }, true, savedData);
                } else if (apiService.getAction() == RequestType.FundInquiry) {
                    // A successful FundInquiry reply carries a tracking number in parts[1] and the
                    // recipient's name in parts[3] and parts[4], so it must have at least five
                    // parts.
                    if (parts[0].equalsIgnoreCase("00")) {
                        final String trackNo = parts[1];
                        String message = getResources().getString(R.string.srcCardNumber) + " " + cardDetails.getPan() + "\n";
                        message += getResources().getString(R.string.desCardNumber) + " " + destCardNumber + "\n";
                        message += getResources().getString(R.string.toName) + " " + parts[3] + " " + parts[4] + "\n";
                        message += getResources().getString(R.string.transferAmount) + " "
                                + AppUtils.addThousandSeparators(amount) + " " + getResources().getString(R.string.rial);
                        serviceHelper.showTwoButtonMessage(getResources().getString(R.string.activitySetting_paymentTitle),
                                message, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Confirming sends the transfer with the inquiry's
                                        // tracking number in place of refNumber and with the
                                        // stored creditNumber, reusing encryptedPayload from the
                                        // last sendTransaction.
                                        webServiceCaller.callWebService(BuyCardChargeActivity.this, RequestType.FundTransfer, true, getWsUp2(), getWsPp2(), getWsPp3(), amount, cardDetails.getPan(),
                                                String.valueOf(encryptedPayload), cardDetails.getCvv2(), cardDetails.getExpiry(), destCardNumber, trackNo, "", "", "0", creditNumber);
                                        serviceHelper.dialog.dismiss();
                                    }
                                }, null);
                    } else {
                        final String message = getResources().getString(R.string.errorNumber) + parts[0] + " \n " + parts[1];
                        serviceHelper.showMessageWithListener(getString(R.string.message), message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (parts[0].equalsIgnoreCase("00")) {
                                    finish();
                                }
                                serviceHelper.dismissDialog();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onResponse(String response, RequestType requestType) {
        if (response != null) {
            try {
                final String rowData = response.trim();
                final String[] parts = rowData.split("\u2022");
                if (!ResponseValidator.isNot400Response(parts)) {
                    ResponseValidator.logout(this);
                    return;
                }
                if (requestType == RequestType.CreditCardCharge || requestType == RequestType.BillPAYMENT ||
                        requestType == RequestType.FundTransfer) {
                    String title = getString(R.string.bill) + " " + payButton.getText();
                    String message;
                    if (parts[0].equalsIgnoreCase("00")) {
                        message = getResources().getString(R.string.paySuccess) + "\n";
                        message += extraInfo;
                        message += "\n";
                        message += getResources().getString(R.string.referenceNumber);
                        message += parts[1];
                    } else {
                        title = getString(R.string.message);
                        message = getResources().getString(R.string.errorNumber) + parts[0] + " \n ";
                        message += parts[1];
                    }
                    // Same signing as in onResult: reference text joined with the unformatted
                    // amount.
                    final String line = parts[1] + amount;
                    final String savedData = RequestEncoder.signWithStoredKey(this, line);
                    serviceHelper.showMessageWithOptions(title, message,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (parts[0].equalsIgnoreCase("00")) {
                                        serviceHelper.dialog.dismiss();
                                        finish();
                                    }
                                    serviceHelper.dialog.dismiss();
                                }
                            }, true, savedData);
                } else if (requestType == RequestType.FundInquiry) {
                    if (parts[0].equalsIgnoreCase("00")) {
                        final String trackNo = parts[1];
                        String message = getResources().getString(R.string.srcCardNumber) + " " + cardDetails.getPan() + "\n";
                        message += getResources().getString(R.string.desCardNumber) + " " + destCardNumber + "\n";
                        message += getResources().getString(R.string.toName) + " " + parts[3] + " " + parts[4] + "\n";
                        message += getResources().getString(R.string.transferAmount) + " "
                                + AppUtils.addThousandSeparators(amount) + " " + getResources().getString(R.string.rial);
                        serviceHelper.showTwoButtonMessage(getResources().getString(R.string.activitySetting_paymentTitle),
                                message, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // As in onResult, the confirmed transfer uses the tracking
                                        // number from this reply and the previously encrypted
                                        // payload.
                                        webServiceCaller.callWebService(BuyCardChargeActivity.this, RequestType.FundTransfer, true, getWsUp2(), getWsPp2(), getWsPp3(), amount, cardDetails.getPan(),
                                                String.valueOf(encryptedPayload), cardDetails.getCvv2(), cardDetails.getExpiry(), destCardNumber, trackNo, "", "", "0", creditNumber);
                                        serviceHelper.dialog.dismiss();
                                    }
                                }, null);
                    } else {
                        final String message = getResources().getString(R.string.errorNumber) + parts[0] + " \n " + parts[1];
                        serviceHelper.showMessageWithListener(getString(R.string.message), message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (parts[0].equalsIgnoreCase("00")) {
                                    finish();
                                }
                                serviceHelper.dismissDialog();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnPayment) {
            submitPayment();
        } else if (id == R.id.btnClearNumber) {
            if (cardNumberEdit.getText().toString().length() > 0) {
                cardNumberEdit.setText("");
                cvv2Edit.setText("");
                monthEdit.setText("");
                yearEdit.setText("");
                cardNumberEdit.setClickable(true);
                cardNumberEdit.requestFocus();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_card_charge);

        initialize();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        launchIntent = getIntent();
        extras = getIntent().getExtras();

        if (extras != null) {
            TextView textView = findViewById(R.id.tvTitle);
            if (launchIntent.hasExtra("activityType")) {
                activityType = launchIntent.getStringExtra("activityType");
            }
            if (activityType.equalsIgnoreCase("billPayment")) {
                if (launchIntent.hasExtra("billId")) {
                    billId = launchIntent.getStringExtra("billId");
                }
                if (launchIntent.hasExtra("paymentId")) {
                    paymentId = launchIntent.getStringExtra("paymentId");
                }
                textView.setText(R.string.billPayment);
                payButton.setText(R.string.billPayment);
            } else if (activityType.equalsIgnoreCase("fundTransfer")) {
                if (launchIntent.hasExtra("desCardNumber")) {
                    destCardNumber = launchIntent.getStringExtra("desCardNumber");
                }
                if (launchIntent.hasExtra("refNo")) {
                    refNumber = launchIntent.getStringExtra("refNo");
                }
                if (launchIntent.hasExtra("srcCardNumber")) {
                    launchIntent.getStringExtra("srcCardNumber");
                }
                textView.setText(R.string.fundTransfer);
                payButton.setText(R.string.transferCost);
            } else {
                if (launchIntent.hasExtra("ePhoneNumber")) {
                    phoneNumber = launchIntent.getStringExtra("ePhoneNumber");
                }
                if (launchIntent.hasExtra("eOperatorType")) {
                    operatorType = launchIntent.getStringExtra("eOperatorType");
                    String operator;
                    // Operator codes "0" and "1" pick two named strings and any other value falls
                    // to the third; the name is appended to the title text already shown.
                    if (operatorType.equalsIgnoreCase("0")) {
                        operator = getResources().getString(R.string.hamrahe_aval);
                    } else if (operatorType.equalsIgnoreCase("1")) {
                        operator = getResources().getString(R.string.iranCell);
                    } else {
                        operator = getResources().getString(R.string.rightell);
                    }
                    textView.setText(textView.getText() + " " + operator);
                }
                // profileId is read from eprofileId only when eOperatorType is present.
                if (launchIntent.hasExtra("eOperatorType")) {
                    profileId = launchIntent.getStringExtra("eprofileId");
                }
                payButton.setText(R.string.buyCharge);
            }
            // The amount is displayed with thousand separators but kept raw, since the raw string
            // is what gets sent to the service and signed.
            if (launchIntent.hasExtra("eAmount")) {
                amount = launchIntent.getStringExtra("eAmount");
                TextView tvAmount_01 = findViewById(R.id.tvAmount_01);
                tvAmount_01.setText(AppUtils.addThousandSeparators(amount));
            }
            if (launchIntent.hasExtra("exteraInfo")) {
                extraInfo = launchIntent.getStringExtra("exteraInfo");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.credit_card_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The toolbar's up arrow acts like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a non-cancellable dialog titled with the given text; the argument is only displayed.
     * OK stores the trimmed input as the card's account value, closes the dialog and calls
     * sendTransaction. Cancel only closes it, leaving cardDetails filled but sending nothing. The
     * return value is always an empty string.
     */
    public String showSecondPasswordDialog(String password) {
        passwordDialog = new Dialog(this);
        passwordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passwordDialog.setCancelable(false);
        passwordDialog.setContentView(R.layout.layout_give_data_2btn);
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        passwordDialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        MyTextView textViewTitle = passwordDialog.findViewById(R.id.tvTitle);
        textViewTitle.setText(password);
        final MyEditText inputText = passwordDialog.findViewById(R.id.etInputText);
        final Button button = passwordDialog.findViewById(R.id.btnOK);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String accountValue = inputText.getText().toString().trim();
                cardDetails.setAccount(accountValue);
                passwordDialog.dismiss();
                sendTransaction();
            }
        });
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!editable.toString().isEmpty()) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }
        });
        ImageButton imageButton = passwordDialog.findViewById(R.id.btnCancel);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();

            }
        });
        passwordDialog.show();
        return "";
    }

    /**
     * Watcher shared by the CVV2, month and year fields; the stored view lets it tell them apart
     * by id.
     */
    public class MonthYearWatcher implements TextWatcher {
        private View view;

        private MonthYearWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For a two-character month, contains() on a two-character string is an exact match,
            // so only 01 to 12 pass. For example, 07 clears the error and moves focus to the year,
            // while 13 or 1a shows the invalid-month error. A single digit, and any other field,
            // skips this check.
            if (s.length() == 2 && view.getId() == R.id.etMonth) {
                if (s.toString().contains("01") || s.toString().contains("02") || s.toString().contains("03") ||
                        s.toString().contains("04") || s.toString().contains("05") || s.toString().contains("06") ||
                        s.toString().contains("07") || s.toString().contains("08") || s.toString().contains("09") ||
                        s.toString().contains("10") || s.toString().contains("11") || s.toString().contains("12")) {
                    monthLayout.setError(null);
                    yearEdit.requestFocus();
                } else {
                    monthLayout.setError(getString(R.string.invalidMonth));
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            updatePayButton();
        }
    }
}
