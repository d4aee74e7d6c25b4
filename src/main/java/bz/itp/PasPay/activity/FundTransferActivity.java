/*
 * Reads a source card, a destination card and an amount, sends a FundInquiry, and on a "00" reply
 * builds a confirmation text and passes the transfer details to ConfirmActivity. The button click
 * stores the trimmed inputs in fields. onResponse later reads those fields to build the message
 * and the extras, so they describe the last click, not what the edit texts show now. Any reply
 * code other than "00" is shown together with the server's text in a dialog that only dismisses.
 */
package bz.itp.PasPay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

// Card-to-card fund transfer: asks the server about the destination card (FundInquiry), then hands the
// transfer over to ConfirmActivity, which opens BuyCardChargeActivity in "fundTransfer" mode (FundTransfer).
public class FundTransferActivity extends BaseActivity implements ResponseListener {

    private EditText srcCardNumberEdit, desCardNumberEdit, amountEdit;
    /**
     * A snapshot of the inputs, taken on each click; onResponse uses these values, not the current
     * contents of the edit texts.
     */
    private String srcCardNumber, desCardNumber, amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer);
        initialize();
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serviceHelper = new DialogHelper(this);
        // webServiceCaller and serviceHelper are inherited fields, and onResponse depends on both
        // being set here.
        webServiceCaller = new WebServiceCaller(this);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.fundTransfer);

        srcCardNumberEdit = findViewById(R.id.etSrcCardNumber);
        desCardNumberEdit = findViewById(R.id.etDesCardNumber);
        amountEdit = findViewById(R.id.etAmount);

        findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                srcCardNumber = srcCardNumberEdit.getText().toString().trim();
                desCardNumber = desCardNumberEdit.getText().toString().trim();
                // Thousands separators are removed, so "1,250,000" is sent as "1250000".
                amount = amountEdit.getText().toString().trim().replace(",", "");
                // If any field is empty, the click is dropped without a message.
                if (srcCardNumber.isEmpty() || desCardNumber.isEmpty() || amount.isEmpty())
                    return;
                // After the three credential values, the arguments are the amount, the source
                // card, the destination card, a fixed "0" and the credit number. The reply comes
                // back to onResponse tagged FundInquiry.
                webServiceCaller.callWebService(FundTransferActivity.this, RequestType.FundInquiry, true, getWsUp2(), getWsPp2(), getWsPp3(),
                        amount, srcCardNumber, desCardNumber, "0", getCreditNo());
            }
        });
    }

    @Override
    public void onResponse(String response, RequestType requestType) {
        if (response != null) {
            try {
                final String[] parts = response.trim().split("\u2022");
                if (!ResponseValidator.isNot400Response(parts)) {
                    ResponseValidator.logout(this);
                    return;
                }
                if (requestType == RequestType.FundInquiry) {
                    // On "00", parts[1] becomes the reference number, and parts[3] and parts[4]
                    // make up the receiver's name. A success reply with fewer than five parts
                    // therefore throws and falls into the catch.
                    if (parts[0].equalsIgnoreCase("00")) {
                        String message = getResources().getString(R.string.srcCardNumber) + " " + srcCardNumber + "\n";
                        message += getResources().getString(R.string.desCardNumber) + " " + desCardNumber + "\n";
                        message += getResources().getString(R.string.toName) + " " + parts[3] + " " + parts[4] + "\n";
                        // Only the displayed amount goes through AppUtils.addThousandSeparators;
                        // the eAmount extra keeps the stripped digits.
                        message += getResources().getString(R.string.transferAmount) + " "
                                + AppUtils.addThousandSeparators(amount) + " " + getResources().getString(R.string.rial);

                        Intent intent = new Intent(FundTransferActivity.this, ConfirmActivity.class);
                        intent.putExtra("confirmText", message);
                        intent.putExtra("srcCardNumber", srcCardNumber);
                        intent.putExtra("desCardNumber", desCardNumber);
                        intent.putExtra("refNo", parts[1]);
                        intent.putExtra("eAmount", amount);
                        startActivity(intent);
                        // Finishing here removes the filled form from the back stack, so going
                        // back from ConfirmActivity does not return to it.
                        finish();
                    } else {
                        // A failure reply needs at least two parts, because parts[1] is read as
                        // the message.
                        String message = getResources().getString(R.string.errorNumber) + parts[0] + " \n " + parts[1];
                        serviceHelper.showMessageWithListener(getString(R.string.message), message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception shows the whole trimmed reply after the error label, so a reply in
                // an unexpected format still reaches the user.
                String message = getResources().getString(R.string.errorNumber) + " " + response.trim();
                serviceHelper.showMessageWithListener(getString(R.string.message), message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        serviceHelper.dismissDialog();
                    }
                });
            }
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
