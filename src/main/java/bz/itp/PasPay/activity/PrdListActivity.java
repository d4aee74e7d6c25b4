/*
 * Lists the periods of one cash desk and opens PrdDetailsActivity for the one tapped. initialize
 * reads the ServiceResult extra, titles the screen with its message and asks the service for list
 * type "2" with the desk's code. onResult splits the answer into records, turns each into a Period
 * appended to periods, and calls showPeriods to bind the list and hide the progress bar. The click
 * handler passes the chosen Period and a title label under the keys "period" and "cashDesk", which
 * PrdDetailsActivity reads back.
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
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ItemClickTouchListener;
import bz.itp.PasPay.classes.Period;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.ServiceResult;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.adapter2.PrdListAdapter;
import bz.itp.PasPay_ITP.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class PrdListActivity extends BaseActivity implements SoapCallback {

    ProgressBar progressBar;
    /**
     * Filled only by onResult. Row clicks index into it by adapter position, so the adapter must
     * keep this order.
     */
    private List<Period> periods = new ArrayList<>();

    /**
     * Null unless the intent carried a cashDesk extra; the click handler reads its message to
     * build the label.
     */
    ServiceResult selectedCashDesk;

    private void initialize() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);

        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.cashDesks);
        progressBar = findViewById(R.id.progressBar);
        if (getIntent().hasExtra("cashDesk")) {
            selectedCashDesk = (ServiceResult) getIntent().getSerializableExtra("cashDesk");
            ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.cashDesk) + " " + selectedCashDesk.getMessage());
            // The handle is kept in apiService so that onResult can confirm the answer belongs to
            // CashDeskLists.
            apiService = serviceCaller.callWebService(this, RequestType.CashDeskLists,
                    false,
                    getWsUp7(),
                    getWsPp7(),
                    "2",
                    getCustomerId(),
                    selectedCashDesk.getCode());
        }
    }

    private void showPeriods() {
        if (periods == null)
            return;

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.addOnItemTouchListener(new ItemClickTouchListener(appContext,
                new ItemClickTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent i = new Intent(PrdListActivity.this, PrdDetailsActivity.class);
                        // The Period is sent as a Serializable, and PrdDetailsActivity casts it
                        // back from getSerializableExtra("period").
                        i.putExtra("period", (Serializable) periods.get(position));
                        // PrdDetailsActivity puts this label in front of its own period title.
                        i.putExtra("cashDesk", getString(R.string.cashDesk) + " "
                                + selectedCashDesk.getMessage());
                        startActivity(i);
                    }
                }));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView.Adapter<PrdListAdapter.PrdViewHolder> adapter = new PrdListAdapter(periods, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The progress bar stays visible until a list has been parsed and bound.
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
                String r = response.getProperty("pubFunRequestResult").toString().trim();
                String spliter = "•";
                String tmpStr[] = r.split(spliter);
                // A response rejected by ResponseValidator.isNot400Response logs the user out
                // before any parsing.
                if (!ResponseValidator.isNot400Response(tmpStr)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (apiService.getAction() == RequestType.CashDeskLists) {
                    String cashDeskList;
                    String[] accountList;
                    // A first section of two characters or fewer counts as an error, and the last
                    // section is shown in the dialog.
                    if (tmpStr[0].length() > 2) {
                        if (tmpStr[0].contains("#")) {
                            cashDeskList = tmpStr[0].trim();
                            // Records are split on '$', skipping the first two pieces, and fields
                            // are split on '#'. Each row must have at least ten fields, since
                            // index 9 is read, or the catch runs.
                            String list[] = cashDeskList.split("\\$");
                            if (list.length > 0) {
                                String s = "#";
                                for (int i = 2; i < list.length; i++) {
                                    String txt = list[i];
                                    accountList = txt.split(s);
                                    Period cashDesk;
                                    // The Period receives fields 0, 1, 2, 3, 8, 9 and 4 in that
                                    // order; fields 5 to 7 are not used.
                                    cashDesk = new Period(accountList[0],
                                            accountList[1],
                                            accountList[2],
                                            accountList[3],
                                            accountList[8],
                                            accountList[9],
                                            accountList[4]
                                    );
                                    periods.add(cashDesk);
                                }
                                // Binding happens once, only after every row has parsed.
                                showPeriods();
                            }
                        }
                    } else {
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
                e.printStackTrace();
                serviceHelper.showMessage("onPostResult" , e.getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prd_list);
        initialize();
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
