/*
 * Displays one acceptor's details, read once in onCreate from a serialized TransactionRecord
 * extra, in six text views under a fixed title. The views are filled by field position in the
 * record, not by getter name: for example, the name view shows getAccountNo and the code view
 * shows getBankName. Nothing is loaded from the network.
 */
package bz.itp.PasPay.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay_ITP.R;

// Shows one acceptor of Merchant_Activity's list; MerchantAdapter hands it over as "merchantObject"
public class MerchantDetailActivity extends BaseActivity {

    TransactionRecord merchant;

    private void initialize() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.merchantDetail);

        // The extra must be present. Otherwise getSerializableExtra returns null and the first
        // setText below throws a NullPointerException.
        merchant = (TransactionRecord) getIntent().getSerializableExtra("merchantObject");

        // same fields as the acceptor rows: code, name, phone, mobile, address and group name
        ((TextView) findViewById(R.id.tvMerchantName)).setText(merchant.getAccountNo());
        ((TextView) findViewById(R.id.tvMerchantCode)).setText(merchant.getBankName());
        ((TextView) findViewById(R.id.tvMerchantGroup)).setText(merchant.getMerchantName());
        ((TextView) findViewById(R.id.tvMerchantPhone)).setText(merchant.getAmount());
        ((TextView) findViewById(R.id.tvMerchantMobile)).setText(merchant.getTraceNo());
        ((TextView) findViewById(R.id.tvMerchantAddress)).setText(merchant.getTerminal());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_detail);
        initialize();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts the same as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
