/*
 * Lets the user send a free-text abuse report about a merchant received by intent. Each edit
 * enables the report button only while the description is non-empty. Tapping the button sends
 * ReportAbuse through WebServiceCaller with the customer id and code, the merchant's bank-name
 * field and the text. Answers are handled in onResponse, which takes a string and a request type,
 * and in onResult, which takes a SoapObject. Both split on the bullet separator, log out on a
 * rejected response and, on code "1", show a success dialog whose button closes the screen.
 */
package bz.itp.PasPay.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay_ITP.R;

import org.ksoap2.serialization.SoapObject;

public class ReportAbuseActivity extends BaseActivity implements SoapCallback, ResponseListener {

    /**
     * Set from the merchantObject extra in onCreate, and null if that extra is absent. The click
     * handler reads its bank-name field, and onCreate shows its account number as the merchant
     * name.
     */
    TransactionRecord merchant;
    Button reportButton;

    private void initialize() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        serviceHelper = new DialogHelper(this);

        TextView toolbarTitle = findViewById(R.id.tvTitle);
        toolbarTitle.setText(R.string.reportAbuse);
        // Declared final so the click listener below can read the current text when the button is
        // pressed.
        final EditText descriptionView = findViewById(R.id.etDescription);
        descriptionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // reportButton is assigned further down, which works because the watcher only
                // fires on edits made after initialize has finished.
                reportButton.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        reportButton = findViewById(R.id.btnReport);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Arguments in order are the up and pp credentials, customer id, the merchant's
                // bank name, customer code and the description text.
                webServiceCaller.callWebService(ReportAbuseActivity.this, RequestType.ReportAbuse, true,
                        getWsUp7(),
                        getWsPp7(),
                        getCustomerId(),
                        merchant.getBankName(),
                        getCustomerCode(),            // customerCode
                        descriptionView.getText().toString()
                );
            }
        });
    }

    /**
     * the return of request
     *
     * @param result inputs
     */
    @Override
    public void onResult(Object result) {
        if (result != null) {
            try {
                SoapObject response = (SoapObject) result;
                String r = response.getProperty("pubFunRequestResult").toString().trim();
                String spliter = "•";
                String tmpStr[] = r.split(spliter);
                if (!ResponseValidator.isNot400Response(tmpStr)) {
                    ResponseValidator.logout(this);
                    return;
                }

                // Only ReportAbuse answers are handled here; a code other than "1" shows nothing
                // on this path.
                if (apiService.getAction() == RequestType.ReportAbuse) {
                    final String responseCode = tmpStr[0];
                    // Only code "1" counts as success; the comparison ignores case.
                    if (responseCode.equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getString(R.string.reportAbuse),
                                "گزارش تخلف با موفقیت به ثبت رسید.",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        serviceHelper.dismissDialog();
                                        // The screen closes only after the user confirms the
                                        // success dialog.
                                        finish();
                                    }
                                });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The user sees a generic system error here rather than the exception text.
                serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
            }
        }
    }

    /**
     * the return of request
     *
     * @param response soapObject's output
     */
    @Override
    public void onResponse(String response, RequestType requestType) {
        // A null response is ignored and shows nothing to the user.
        if (response != null) {
            try {
                String r = response.trim();
                String spliter = "•";
                String tmpStr[] = r.split(spliter);
                if (!ResponseValidator.isNot400Response(tmpStr)) {
                    ResponseValidator.logout(this);
                    return;
                }

                // The request type arrives with the response, so this path does not depend on
                // apiService.
                if (requestType == RequestType.ReportAbuse) {
                    final String responseCode = tmpStr[0];
                    if (responseCode.equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getString(R.string.reportAbuse),
                                "گزارش تخلف با موفقیت به ثبت رسید.",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        serviceHelper.dismissDialog();
                                        finish();
                                    }
                                });
                    } else {
                        // Any code other than "1" shows a generic error and leaves the screen
                        // open, so the user can retry.
                        serviceHelper.showMessage(getString(R.string.reportAbuse), getString(R.string.systemError));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_abuse);
        initialize();
        // Without a merchantObject extra, merchant stays null and the name field keeps its layout
        // text.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("merchantObject")) {
                merchant = (TransactionRecord) getIntent().getSerializableExtra("merchantObject");
                ((MyTextView) findViewById(R.id.tvMrchntName)).setText(merchant.getAccountNo());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
