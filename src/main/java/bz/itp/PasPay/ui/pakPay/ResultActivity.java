/*
 * Shows the result of a completed payment from the CardDetails ("CC") and PaymentRequest ("PR")
 * passed in the intent. Pressing the back button with a known PAN offers to store the card. A card
 * already found in the database skips the question. Otherwise a yes/no dialog either saves it or
 * not, and every path finishes this activity and opens MainTabActivity.
 */
package bz.itp.PasPay.ui.pakPay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.CardDetails;
import bz.itp.PasPay.classes.customObject.PaymentRequest;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ResultActivity extends BaseActivity {
    private TextView storeNameText, terminalCodeText, amountText, acceptorCodeText, referenceText, transactionTimeText, cardNumberText;
    private Button backButton;
    private PasPayDatabaseHelper cardDatabase;
    /**
     * These defaults keep both fields non-null when the extras are missing. Otherwise onCreate
     * replaces them with the values from the intent.
     */
    CardDetails cardInfo = new CardDetails();
    private PaymentRequest transactionInfo = new PaymentRequest();

    private void saveCard() {

        // The phone field is cleared before saving. The card pager shows the phone field as the
        // card's name, so a card saved here is listed with the no-name placeholder.
        cardInfo.setPhone("");
        cardDatabase = new PasPayDatabaseHelper(appContext);
        Log.i("ResultActivity", "addNewCardAtTheEnd");
        // Any value above -1 is treated as an existing card, so the question is skipped and the
        // app goes straight to the main tab.
        if(cardDatabase.findCreditCard(cardInfo.getPan()) > -1){
            Log.i("ResultActivity", "card is duplicated");
            // finish only schedules closing, so goToMainTab still runs afterwards.
            finish();
            goToMainTab();
        } else {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int result;
                    // Both buttons end in finish and goToMainTab. The save result only chooses a
                    // toast or log line, and -2 shows nothing to the user.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // The card is passed with the same normalizedCellphone argument used
                            // when cards are added by hand.
                            result = cardDatabase.saveCreditCard(cardInfo, normalizedCellphone);
                            switch (result) {
                                case 1:
                                    Toast.makeText(appContext, getString(R.string.savedSuccess), Toast.LENGTH_SHORT).show();
                                    Log.i("ResultActivity", "success insert card info with id ==>> " + cardInfo.getType());
                                    break;
                                case -1:
                                    Toast.makeText(appContext, getString(R.string.savedFaild), Toast.LENGTH_SHORT).show();
                                    Log.i("ResultActivity", "fail insert card info");
                                    break;
                                case -2:
                                    Log.d("ResultActivity", "duplicateCardNumber, insert failed");
                                    break;
                            }
                            finish();
                            goToMainTab();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            finish();
                            goToMainTab();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.saveCardQuestion)).setTitle(getString(R.string.saveCard)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener).show();
        }
    }

    /**
     * A plain intent without flags, so MainTabActivity is started on top of the existing stack.
     */
    private void goToMainTab() {
        Intent intent = new Intent(ResultActivity.this, MainTabActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        acceptorCodeText = findViewById(R.id.textview_result_acceptorCode);
        amountText = findViewById(R.id.textview_result_amount);
        cardNumberText = findViewById(R.id.textview_result_cardNumber);
        referenceText = findViewById(R.id.textview_result_reference);
        transactionTimeText = findViewById(R.id.textview_result_transActionTime);
        terminalCodeText = findViewById(R.id.textview_result_terminalCode);
        storeNameText = findViewById(R.id.textview_result_storeName);
        backButton = findViewById(R.id.button_result_back);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = findViewById(R.id.tvTitle);
        title.setText(R.string.successTransaction);

        // Both extras are required. Without them the labels keep their layout text and cardInfo
        // stays the default object.
        if (getIntent().getExtras() != null && getIntent().hasExtra("CC") && getIntent().hasExtra("PR")) {
            cardInfo = (CardDetails) getIntent().getSerializableExtra("CC");
            transactionInfo = (PaymentRequest) getIntent().getSerializableExtra("PR");
            Log.i("ResultActivity", "onCreate: " + transactionInfo.getBranchCode() + "  " + transactionInfo.getAccountTitle() + "  " + transactionInfo.getIban() + "  " + transactionInfo.getAmount() + "  " + transactionInfo.getTrackingCode() + "  " + transactionInfo.getTimestamp() );
            storeNameText.setText(transactionInfo.getNote());
            terminalCodeText.setText(transactionInfo.getIban());
            referenceText.setText(transactionInfo.getAmount());
            cardNumberText.setText(cardInfo.getMaskedPan());
            amountText.setText(transactionInfo.getBranchCode());
            // The date part is formatted from the timestamp parsed as a long, and Long.parseLong
            // throws NumberFormatException if it is not numeric. The time part comes from the
            // current device clock in HH:mm:ss form, e.g. 14:05:09, not from the timestamp.
            transactionTimeText.setText(AppUtils.formatJalaliDate(Long.parseLong(transactionInfo.getTimestamp())) + "  " + new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()));
            acceptorCodeText.setText(transactionInfo.getAccountTitle());
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The save flow runs only when a PAN is present; otherwise the button does
                // nothing.
                if (cardInfo.getPan() != null) {
                    saveCard();
                }
            }
        });
    }
}
