/*
 * Shows a confirmation text passed in the launching intent and, on Continue, forwards the transfer
 * details to BuyCardChargeActivity and then closes. onCreate copies the five known extras into
 * fields before initialize binds the views, so the button handler reads values already loaded.
 * Absent extras leave confirmText and srcCardNumber empty and the others null, and they are
 * forwarded that way.
 */
package bz.itp.PasPay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.ui.main.submenu.BuyCardChargeActivity;
import bz.itp.PasPay_ITP.R;

public class ConfirmActivity extends BaseActivity {

    String desCardNumber, amount, refNo;
    String confirmText = "", srcCardNumber = "";
    Intent intent;
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);

        intent = getIntent();
        // Every lookup is skipped when the intent carries no extras.
        if ((extras = getIntent().getExtras()) != null) {
            if (intent.hasExtra("confirmText"))
                confirmText = intent.getStringExtra("confirmText");

            if (intent.hasExtra("desCardNumber"))
                desCardNumber = intent.getStringExtra("desCardNumber");

            if (intent.hasExtra("refNo"))
                refNo = intent.getStringExtra("refNo");

            if (intent.hasExtra("srcCardNumber"))
                srcCardNumber = intent.getStringExtra("srcCardNumber");

            if (intent.hasExtra("eAmount"))
                amount = intent.getStringExtra("eAmount");



        }
        initialize();
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.confirmInfo);


        TextView confirmTextView = findViewById(R.id.tvText);
        confirmTextView.setText(confirmText);

        findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConfirmActivity.this, BuyCardChargeActivity.class);

                // Re-reads confirmText from the same launching intent, so it matches what onCreate
                // stored.
                if (ConfirmActivity.this.extras != null) {
                    if (ConfirmActivity.this.intent.hasExtra("confirmText"))
                        confirmText = ConfirmActivity.this.intent.getStringExtra("confirmText");
                }

                intent.putExtra("eAmount", amount);
                intent.putExtra("desCardNumber", desCardNumber);
                // Fixed activity type; the confirmation text is sent under the key "exteraInfo".
                intent.putExtra("activityType", "fundTransfer");
                intent.putExtra("srcCardNumber", srcCardNumber);
                intent.putExtra("refNo", refNo);
                intent.putExtra("exteraInfo", confirmText);

                startActivity(intent);
                // Finishing removes this screen from the back stack, so going back from the charge
                // screen skips it.
                finish();
            }
        });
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
