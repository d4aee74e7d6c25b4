/*
 * Loads the user's cash desks from the SOAP service, splits the reply into ServiceResult rows and
 * shows them in a RecyclerView. initialize sets up the toolbar and the inherited dialog and
 * service helpers, then starts the first load. onResult checks apiService's action to know which
 * request the reply belongs to before it parses anything. When the add screen returns RESULT_OK,
 * the list is loaded again, and cashDesks is cleared first so rows are not doubled.
 */
package bz.itp.PasPay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.adapter2.CashDeskAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.ServiceResult;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Lists the user's cash desks (CashDeskLists, list "1"); a row opens its periods (PrdListActivity),
 * the owner's "new period" button opens LotteryActivity, and "add" opens FundActivity.
 */
public class CashDesksActivity extends BaseActivity implements SoapCallback {

    ProgressBar progressBar;
    /**
     * The same list object is filled by onResult and handed to the adapter in showCashDesks;
     * loadCashDesks empties it before each request.
     */
    private List<ServiceResult> cashDesks = new ArrayList<>();

    private void initialize() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // serviceHelper, serviceCaller and apiService are inherited fields. They must be set here
        // before loadCashDesks and onResult use them.
        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);

        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.cashDesks);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.btnAddCashDesk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 100 is the one onActivityResult matches, so a successful add leads
                // to a reload.
                startActivityForResult(new Intent(CashDesksActivity.this, FundActivity.class), 100);
            }
        });
        loadCashDesks();
    }

    private void loadCashDesks() {
        // Cleared before the request so the reply's rows replace the current list instead of being
        // appended to it.
        cashDesks.clear();
        progressBar.setVisibility(View.VISIBLE);
        // The reply arrives in onResult. apiService keeps this call so onResult can compare its
        // action with CashDeskLists.
        apiService = serviceCaller.callWebService(this, RequestType.CashDeskLists,
                false,
                getWsUp7(),
                getWsPp7(),
                "1",
                getCustomerId(),
                "0");
    }

    private void showCashDesks() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built over the same cashDesks list that onResult has just filled.
        RecyclerView.Adapter<CashDeskAdapter.CashDeskViewHolder> adapter = new CashDeskAdapter(cashDesks, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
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
                // The reply is one string whose parts are separated by "•". tmpStr[0] carries the
                // list, and the last part carries an error text.
                String r = response.getProperty("pubFunRequestResult").toString().trim();
                String tmpStr[] = r.split("•");
                // A 400-type reply logs the user out and stops all further handling.
                if (!ResponseValidator.isNot400Response(tmpStr)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (apiService.getAction() == RequestType.CashDeskLists) {
                    // A first part of two characters or fewer counts as a failure, and the last
                    // part of the reply is shown as the error message.
                    if (tmpStr[0].length() > 2) {
                        if (tmpStr[0].contains("#")) {
                            String list[] = tmpStr[0].trim().split("\\$");
                            // Entries 0 and 1 of the "$" split are skipped. For
                            // "a$b$12#Home#55#4#900", only "12#Home#55#4#900" becomes a row. A row
                            // with fewer than five "#" fields throws on fields[4], and the catch
                            // then shows the exception message.
                            for (int i = 2; i < list.length; i++) {
                                // code # title # owner's customer id # member count # amount
                                String[] fields = list[i].split("#");
                                cashDesks.add(new ServiceResult("", fields[0], fields[1], fields[2], fields[3], fields[4], ""));
                            }
                        }
                        // Also reached when tmpStr[0] has no "#"; that shows an empty list and
                        // hides the progress bar.
                        showCashDesks();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error), tmpStr[(tmpStr.length - 1)],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                }
            } catch (Exception e) {
                // Any cast, missing-property or index failure during parsing ends here, and the
                // exception message is shown in a dialog.
                e.printStackTrace();
                serviceHelper.showMessage("onPostResult", e.getMessage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the add screen's request code together with RESULT_OK reloads; a cancelled add
        // leaves the list as it is.
        if (requestCode == 100 && resultCode == RESULT_OK)
            loadCashDesks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_desks);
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
