/*
 * Runs a card payment for a terminal. The pay button takes the card on the pager's current page.
 * sendPayment builds the PIN block and the MAC and sends Payment, and onResponse chains the next
 * request based on the reply. A successful payment fills transactionInfo and sends Confirm. A
 * "-96" or "-1" first part sends Reverse with the same trace number, and any other failure shows
 * the reply's last part. amount, traceNo and selectedCard are set at the click and in sendPayment,
 * then reused by createConfirmMac and the follow-up requests, so a second click before the chain
 * ends replaces them.
 */
package bz.itp.PasPay.ui.pakPay;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.CardDetails;
import bz.itp.PasPay.classes.CryptoHelper;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.TerminalInfo;
import bz.itp.PasPay.classes.TextHolder;
import bz.itp.PasPay.classes.customObject.PaymentRequest;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pays a terminal that sells packs with a card chosen on the pager (a new card, a saved card, or
 * the page that opens AddNewCardActivity): Payment, then Confirm (Reverse when the payment answer
 * is -96 or -1), then ResultActivity with the card ("CC") and the receipt ("PR").
 */
public class BuyPakActivity extends BaseActivity implements ResponseListener, CardPagerAdapter.OnCardActionListener {

    private TerminalInfo terminalInfo;
    private ViewPager cardsPager;
    private EditText amountEdit, pinEdit;
    /**
     * Filled by CardPagerAdapter through updateCards; the pager's current item is used as an index
     * into it.
     */
    private List<CardDetails> pageCards = new ArrayList<>();
    private CardDetails selectedCard;
    /**
     * Confirm, Reverse and createConfirmMac reuse these values, so they have to stay as they were
     * when Payment was sent.
     */
    private String amount = "", traceNo = "";
    /**
     * The receipt, filled on a successful Payment reply and handed to ResultActivity as "PR".
     */
    private PaymentRequest transactionInfo = new PaymentRequest();
    private CryptoHelper cryptoHelper = new CryptoHelper();

    // key used for MAC generation
    byte[] macKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    // key used for PIN block encryption
    byte[] cipherKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_pak);
        webServiceCaller = new WebServiceCaller(this);
        // databaseHelper, prefs and serviceHelper are inherited. showCards reads the saved cards
        // through databaseHelper, so databaseHelper must be set before showCards runs.
        databaseHelper = new PasPayDatabaseHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = findViewById(R.id.tvTitle);
        title.setText(R.string.buyPak);

        amountEdit = findViewById(R.id.editText_buyPak_amount);
        pinEdit = findViewById(R.id.editText_buyPak_pin);
        cardsPager = findViewById(R.id.viewPager_buyPak_cards);
        Button payButton = findViewById(R.id.button_buyPak_pay);

        // Without this extra, terminalInfo stays null, and a later payment throws inside
        // sendPayment's try, which shows the exception message.
        if (getIntent().getExtras() != null && getIntent().hasExtra("terminalInfo")) {
            terminalInfo = (TerminalInfo) getIntent().getSerializableExtra("terminalInfo");
            ((TextView) findViewById(R.id.textview_buyPak_storeName)).setText(terminalInfo.getName());
            ((TextView) findViewById(R.id.textview_buyPak_terminalCode)).setText(terminalInfo.getTerminalTitle());
        }
        if (getIntent().hasExtra("eAmount")) {
            // Parsing and printing again drops leading zeros, so "000500" becomes "500". A
            // non-numeric extra throws NumberFormatException inside onCreate.
            amountEdit.setText(String.valueOf(Long.parseLong(getIntent().getStringExtra("eAmount"))));
        }

        showCards();

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = cardsPager.getCurrentItem();
                amount = amountEdit.getText().toString().trim().replace(",", "");
                // A page index not covered by pageCards, such as a page past the reported cards,
                // shows the input error instead of paying.
                if (position >= pageCards.size() || amount.isEmpty() || pinEdit.getText().toString().trim().isEmpty()) {
                    serviceHelper.showMessage(getString(R.string.inputInfo), getString(R.string.buyPakInputError));
                    return;
                }
                selectedCard = pageCards.get(position);
                sendPayment();
            }
        });
    }

    private void showCards() {
        // The adapter is rebuilt from the database's saved cards on each call, so the pages
        // reflect the stored cards at that moment.
        CardPagerAdapter adapter = new CardPagerAdapter(this, databaseHelper.getCreditCards(), this);
        // every page is made once, so the adapter hands over its page cards in page order
        cardsPager.setOffscreenPageLimit(adapter.getCount());
        cardsPager.setAdapter(adapter);
    }

    @Override
    public void deleteCard(int position, String cardNo) {
        // Deletes by card number, then rebuilds the adapter so the pages and pageCards match the
        // database again.
        databaseHelper.deleteCreditCard(cardNo);
        showCards();
    }

    @Override
    public void addCard(int position) {
        Intent intent = new Intent(this, AddNewCardActivity.class);
        // terminalInfo is carried along so the add screen receives the same terminal.
        intent.putExtra("terminalInfo", terminalInfo);
        startActivity(intent);
    }

    @Override
    public void updateCards(List<CardDetails> carInfo) {
        pageCards = carInfo;
    }

    private void sendPayment() {
        try {
            TextHolder messageText = new TextHolder("");
            TextHolder encryptedPinBlock = new TextHolder("");
            TextHolder macText = new TextHolder("");
            String pin = pinEdit.getText().toString().trim();

            // A new timestamp becomes this payment's trace number. It is also sent in numeric form
            // through Long.parseLong, which drops any leading zeros.
            traceNo = AppUtils.getTimeStamp();
            // The PIN block is built from the PIN and the PAN followed by "=". On failure, the
            // helper's message text becomes the exception message shown in the dialog.
            if (!cryptoHelper.encryptPinBlock(pin, selectedCard.getPan() + "=", pin.length(), cipherKey, encryptedPinBlock, messageText))
                throw new Exception(messageText.toString());

            // The MAC input is the plain concatenation of terminal id, terminal code, PAN, PIN
            // block, CVV2, expiry, amount and trace number, in that order. Changing the order or
            // any of these values changes the MAC.
            String macData = terminalInfo.getId() + terminalInfo.getTerminalCode() + selectedCard.getPan() + encryptedPinBlock.toString() + selectedCard.getCvv2() + selectedCard.getExpiry() + amount + traceNo;
            if (!cryptoHelper.encryptToHex(macData, macData.length(), macKey, macText, messageText))
                throw new Exception(messageText.toString());

            // The PIN block and MAC hex are upper-cased before sending. prm_prc_cd from
            // preferences defaults to "0" here, but to "" in Confirm and Reverse.
            webServiceCaller.callWebService(this, RequestType.Payment, true, getWsUp4(), getWsPp4(), terminalInfo.getId(), terminalInfo.getTerminalCode(), selectedCard.getPan(), encryptedPinBlock.toString().toUpperCase(), selectedCard.getCvv2(), selectedCard.getExpiry(), amount,
                    traceNo, "", String.valueOf(Long.parseLong(traceNo)), "0", macText.toString().toUpperCase(), "", messageText.toString(), prefs.getString("prm_prc_cd", "0"));
        } catch (Exception e) {
            e.printStackTrace();
            serviceHelper.showMessage("buy", e.getMessage());
        }
    }

    /**
     * The MAC for Confirm and Reverse covers only terminal id, terminal code, amount and trace
     * number, and uses the same traceNo as the Payment it follows.
     */
    private String createConfirmMac() {
        TextHolder macData = new TextHolder("");
        TextHolder messageText = new TextHolder("");
        String data = terminalInfo.getId() + terminalInfo.getTerminalCode() + amount + traceNo;
        cryptoHelper.encryptToHex(data, data.length(), macKey, macData, messageText);
        return macData.toString();
    }

    private void showError(String text) {
        serviceHelper.showMessageWithListener("خطا", text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceHelper.dismissDialog();
            }
        });
    }

    @Override
    public void onResponse(String response, RequestType requestType) {
        try {
            if (response != null) {
                // On success, result[0] and result[1] carry the tracking number and the RRN, and
                // result[3] carries the approval code.
                String[] result = response.trim().split("•");

                if (!ResponseValidator.isNot400Response(result)) {
                    // A 400-type reply logs out through the application context and stops the
                    // chain.
                    ResponseValidator.logout(appContext);
                    return;
                }

                // Confirm and Reverse use the fifth credential pair from preferences, not the
                // fourth pair that Payment uses.
                String wsUp5 = prefs.getString("prm_ws_up5", "");
                String wsPp5 = prefs.getString("prm_ws_pp5", "");
                if (requestType == RequestType.Payment) {
                    // Success needs at least four parts with "00" in the fourth. For example,
                    // "T1•R1•x•00" confirms with tracking number T1 and RRN R1.
                    if (result.length > 3 && result[3].equalsIgnoreCase("00")) {
                        String trackyNo = result[0].trim();
                        String rrn = result[1].trim();
                        // the receipt fields under the names ResultActivity reads them
                        transactionInfo.setNote(terminalInfo.getName());
                        transactionInfo.setIban(terminalInfo.getTerminalCode());
                        transactionInfo.setAccountTitle(terminalInfo.getId());
                        transactionInfo.setBranchCode(amount);
                        transactionInfo.setAmount(rrn);
                        transactionInfo.setTrackingCode(trackyNo);
                        transactionInfo.setTimestamp(System.currentTimeMillis());

                        // Confirm sends the tracking number and RRN from the Payment reply,
                        // together with a fixed "59" and the confirm MAC.
                        webServiceCaller.callWebService(this, RequestType.Confirm, true, wsUp5, wsPp5, terminalInfo.getId(), terminalInfo.getTerminalCode(), prefs.getString("prm_prc_cd", ""), selectedCard.getPan(), amount,
                                trackyNo, rrn, "59", createConfirmMac());
                    } else if (!result[0].equalsIgnoreCase("-96") && !result[0].equalsIgnoreCase("-1")) {
                        // Any first part other than "-96" or "-1" ends the flow with the reply's
                        // last part shown; nothing is reversed.
                        showError(result[result.length - 1]);
                    } else {
                        // Reverse sends the original trace number instead of a tracking number.
                        // The reply to Reverse always shows the not-paid message, whatever it
                        // contains.
                        webServiceCaller.callWebService(this, RequestType.Reverse, true, wsUp5, wsPp5, terminalInfo.getId(), terminalInfo.getTerminalCode(), prefs.getString("prm_prc_cd", ""), selectedCard.getPan(), amount,
                                traceNo, "59", createConfirmMac());
                    }
                } else if (requestType == RequestType.Confirm) {
                    // Confirm succeeds only with "00" first and at least two parts. The chosen
                    // card then goes to ResultActivity as "CC" with the receipt, and this screen
                    // closes.
                    if (result.length > 1 && result[0].equalsIgnoreCase("00")) {
                        Intent intent = new Intent(this, ResultActivity.class);
                        intent.putExtra("CC", selectedCard);
                        intent.putExtra("PR", transactionInfo);
                        startActivity(intent);
                        finish();
                    } else {
                        showError(result[result.length - 1]);
                    }
                } else if (requestType == RequestType.Reverse) {
                    showError(getString(R.string.notPayment));
                }
            }
        } catch (Exception e) {
            // Any exception while parsing or chaining shows its message under a fixed onPostResult
            // title.
            e.printStackTrace();
            serviceHelper.showMessage("onPostResult", e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
