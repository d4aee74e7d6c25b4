/*
 * Shows one cash desk's title and member count. A button press sends CashDeskLottery with the
 * user's customer id and the desk's code. The desk comes as a serialized ServiceResult extra;
 * without that extra the button gets no listener and the screen does nothing. onResult handles
 * only CashDeskLottery replies: a first part of "1" shows a success dialog that closes the screen,
 * and any other value shows the reply's last part as the error.
 */
package bz.itp.PasPay.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.ServiceResult;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay_ITP.R;

import org.ksoap2.serialization.SoapObject;

/**
 * The owner of a cash desk (extra "cashDesk", a ServiceResult) runs its lottery (CashDeskLottery).
 */
public class LotteryActivity extends BaseActivity implements SoapCallback {

    /**
     * Set only when the "cashDesk" extra is present. The listener that reads it is installed in
     * the same branch, so it is never read while null.
     */
    ServiceResult selectedCashDesk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery);
        initialize();
    }

    private void initialize() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.lottery);
        Button button = findViewById(R.id.btnLottery);
        if (getIntent().hasExtra("cashDesk")) {
            selectedCashDesk = (ServiceResult) getIntent().getSerializableExtra("cashDesk");
            tvTitle.setText(getString(R.string.lottery) + " " + selectedCashDesk.getMessage());
            ((TextView) findViewById(R.id.tvMemberCount)).setText(selectedCashDesk.getAmount());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each press sends a new request. apiService stores the call so onResult can
                    // check its action.
                    apiService = serviceCaller.callWebService(LotteryActivity.this, RequestType.CashDeskLottery, true, getWsUp7(), getWsPp7(), getCustomerId(), selectedCashDesk.getCode());
                }
            });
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

    @Override
    public void onResult(Object objResult) {
        if (objResult != null) {
            try {
                SoapObject pResponse = (SoapObject) objResult;
                String resultTemp = pResponse.getProperty("pubFunRequestResult").toString().trim();
                String[] response = resultTemp.split("•");

                // A 400-type reply logs the user out and skips all further handling.
                if (!ResponseValidator.isNot400Response(response)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (apiService.getAction() == RequestType.CashDeskLottery) {
                    // Only an exact "1" in the first part counts as success. Dismissing the
                    // success dialog also finishes the activity.
                    if (response[0].equalsIgnoreCase("1"))
                        serviceHelper.showMessageWithListener(getString(R.string.message), getString(R.string.successLottery), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                serviceHelper.dismissDialog();
                                finish();
                            }
                        });
                    else {
                        // The last part of the split reply is the server's error text.
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error), response[response.length - 1], new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                serviceHelper.dismissDialog();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Unlike the other screens, the exception text is not shown here; a fixed system
                // error string is shown instead.
                serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
            }
        }
    }
}
