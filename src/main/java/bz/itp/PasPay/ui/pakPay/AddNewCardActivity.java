/*
 * Collects a new bank card's name, number, CVV2 and expiry and stores it through
 * PasPayDatabaseHelper, then leads back to the purchase screen after each save attempt. The
 * terminalInfo read from the launching intent is handed back on every return so BuyPakActivity
 * gets it again. While the user types, the card-number field is rewritten into the dashed form
 * made by AppUtils.formatCardNumber, and the dashes are stripped again before saving. A save
 * result of 1 returns at once; any other result first shows an error dialog whose button also
 * returns.
 */
package bz.itp.PasPay.ui.pakPay;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.CardDetails;
import bz.itp.PasPay.classes.TerminalInfo;
import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

public class AddNewCardActivity extends BaseActivity {

    private EditText cardNameEdit, cardNumberEdit, cvv2Edit, expMonthEdit, expYearEdit;
    private Button insertButton;
    TerminalInfo terminalInfo;



    /**
     * Starts BuyPakActivity instead of just finishing. FLAG_ACTIVITY_CLEAR_TOP clears the
     * activities above an existing BuyPakActivity in the back stack, including this one.
     * terminalInfo is passed as received, so it is null if the launching intent had none.
     */
    private void returnToBuyPak() {
        Intent intent = new Intent(this, BuyPakActivity.class);
        intent.putExtra("terminalInfo", terminalInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Back is routed through returnToBuyPak so the terminal info is delivered again rather than
     * the stack simply being popped.
     */
    @Override
    public void onBackPressed() {
        returnToBuyPak();
    }

    /**
     * Recursion guard for the card-number watcher. setText inside onTextChanged fires the watcher
     * again, and while this flag is set the nested call skips formatting.
     */
    boolean reformatting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_card);

        cardNameEdit = findViewById(R.id.editText_addNewCard_cardName);
        cardNumberEdit = findViewById(R.id.editText_addNewCard_cardNumber);
        cvv2Edit = findViewById(R.id.editText_addNewCard_cvv2);
        expMonthEdit = findViewById(R.id.editText_addNewCard_exMonth);
        expYearEdit = findViewById(R.id.editText_addNewCard_exYear);

        insertButton = findViewById(R.id.button_addNewCard_insert);

        Toolbar myToolbar = findViewById(R.id.toolbar);

        cardNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Formatting starts only after more than four characters, so short input stays as
                // typed. Existing dashes are removed first so text that is already formatted is
                // not dashed twice.
                if (!s.toString().isEmpty() && s.toString().length() > 4) {
                    if (!reformatting) {
                        reformatting = true;
                        String formatted = AppUtils.formatCardNumber(s.toString().replaceAll("-", ""));
                        Log.i("AddNewCardActivity", "onTextChanged");
                        cardNumberEdit.setText(formatted);
                        // setText moves the caret, so it is put back at the end and typing
                        // continues after the last character.
                        cardNumberEdit.setSelection(cardNumberEdit.length());
                        reformatting = false;
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = findViewById(R.id.tvTitle);
        title.setText(R.string.addNewCard);
        // Both checks are needed: getExtras() is null when the intent carries no extras at all.
        if (getIntent().getExtras() != null && getIntent().hasExtra("terminalInfo")) {
            terminalInfo = (TerminalInfo) getIntent().getSerializableExtra("terminalInfo");
        }
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A new helper is created on each click.
                PasPayDatabaseHelper cardDatabase = new PasPayDatabaseHelper(appContext);
                // All five fields must be non-empty; otherwise only a log line is written and
                // nothing is saved.
                if (!TextUtils.isEmpty(cardNameEdit.getText()) && !TextUtils.isEmpty(cardNumberEdit.getText()) && !TextUtils.isEmpty(cvv2Edit.getText()) && !TextUtils.isEmpty(expMonthEdit.getText()) && !TextUtils.isEmpty(expYearEdit.getText())) {

                    // Month and year must each have at least two characters. Expiry is then built
                    // year first, e.g. year "05" and month "11" give "0511".
                    if (expMonthEdit.getText().toString().length() >= 2&&expYearEdit.getText().toString().length() >= 2) {
                        int result;
                        CardDetails cardInfo = new CardDetails();
                        //the card name is kept in the phone field
                        cardInfo.setPan(cardNumberEdit.getText().toString().trim().replace("-", ""));
                        // The same normalizedCellphone value is stored as the serial and passed to
                        // saveCreditCard.
                        cardInfo.setSerial(normalizedCellphone);
                        cardInfo.setCvv2(cvv2Edit.getText().toString().trim());
                        cardInfo.setExpiry(expYearEdit.getText().toString().trim() + expMonthEdit.getText().toString().trim());
                        cardInfo.setPhone(cardNameEdit.getText().toString().trim());
                        // The switch below handles three status codes: 1 is logged as success, -1
                        // as an insert failure and -2 as a duplicate card.
                        result = cardDatabase.saveCreditCard(cardInfo, normalizedCellphone);


                        // For any code other than those three, descText stays empty and the error
                        // dialog shows no message.
                        String descText = "";
                        switch (result){
                            case 1:
                                Log.i(LOG_PREFIX, "success insert card info with id ==>> " + cardInfo.getType());
                                break;
                            case -1:
                                descText = "خطا در درج کارت بانک";
                                Log.i(LOG_PREFIX, "fail insert card info");
                                Log.i(LOG_PREFIX, "fail insert");
                                break;
                            case -2:
                                descText = "این کارت قبلا ثبت شده است.";
                                Log.d(LOG_PREFIX, "duplicateCardNumber, insert failed");
                                Log.d(LOG_PREFIX, "duplicate Card");
                                break;
                        }

                        // Only 1 leaves at once. Every other value shows the dialog, and returning
                        // happens only when its button is pressed.
                        if (result == 1) {
                            returnToBuyPak();
                        } else {
                            // descText is reassigned in the switch, so it is copied to a final
                            // local that the anonymous listener can capture.
                            String finalDescText = descText;
                            serviceHelper.showMessageWithListener("خطا", finalDescText, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    serviceHelper.dismissDialog();
                                    returnToBuyPak();
                                }
                            });
                        }
                    } else {
                        Log.d(LOG_PREFIX, "date date daaaaaate");
                    }
                } else {
                    Log.d(LOG_PREFIX, "لطفا تمام فیلد های بالا را پر کنید");
                }


            }
        });

    }

    /**
     * The home (up) arrow enabled in onCreate goes through onBackPressed, so it also returns to
     * BuyPakActivity with the terminal info.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
