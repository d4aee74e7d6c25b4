/*
 * Shows the entries of one period received by intent and lets the user start a payment for it.
 * initialize fills the title and date buttons from the Period extra and asks the service for list
 * type "3" for that period. The answer arrives in onResult, which parses each record into a
 * TransactionRequest, appends it to turns, shows the count and hands the list to showTurns.
 * Tapping a row opens TurnDetailListActivity with a Period built from that row plus the current
 * period's ids. The payment button builds a comma-joined parameter string, encrypts it and opens
 * the payment page; onResult makes it visible when a row's fifth field is not "1".
 */
package bz.itp.PasPay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TransactionRequest;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.adapter2.MessageAdapter;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.daasuu.cat.CountAnimationTextView;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class PrdDetailsActivity extends BaseActivity implements SoapCallback {

    ProgressBar progressBar;
    CountAnimationTextView memberCount;
    Button paymentButton;

    Period period;

    /**
     * Rows parsed from the service answer, in response order. The row click handler reads them by
     * adapter position, so the adapter must present them in this same order.
     */
    private List<TransactionRequest> turns = new ArrayList<>();
    /**
     * Reference field (index 3) of the first row whose fifth field is not "1". It is assigned only
     * while still empty, so later rows never overwrite it.
     */
    String selectedDate = "";

    private void initialize() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both helpers must exist before the web call below is made and before onResult shows any
        // dialog.
        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.period);
        progressBar = findViewById(R.id.progressBar);
        memberCount = findViewById(R.id.tvMemberCount);
        memberCount.setTypeface(vazirBoldFont);
        paymentButton = findViewById(R.id.btnPayment);
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPayment();
            }
        });
        // Without a period extra, no list is requested and period stays null.
        if (getIntent().hasExtra("period")) {
            period = (Period) getIntent().getSerializableExtra("period");
            String title = getIntent().getStringExtra("cashDesk") + " " +
                    getString(R.string.period) + " "
                    + period.getTitle();
            tvTitle.setText(title);
            Button fromDate = findViewById(R.id.btnFromDate);
            fromDate.setText(period.getFromDate());
            Button toDate = findViewById(R.id.btnToDate);
            toDate.setText(period.getToDate());
            // The returned handle is kept in apiService so that onResult can check its action
            // against CashDeskLists before parsing. This screen passes "3" with the period id,
            // where PrdListActivity passes "2" with a cash desk code.
            apiService = serviceCaller.callWebService(this, RequestType.CashDeskLists,
                    false,
                    getWsUp7(),
                    getWsPp7(),
                    "3",
                    getCustomerId(),
                    period.getId());
        }
    }

    private void showTurns() {

        if (turns == null)
            return;

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.addOnItemTouchListener(new ItemClickTouchListener(appContext,
                new ItemClickTouchListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent i = new Intent(PrdDetailsActivity.this, TurnDetailListActivity.class);
                        // Arguments in order are the row's account number and amount, two empty
                        // strings, the current period's cash desk id, the row's card number and
                        // the current period's buyer id. Its id is then replaced by the current
                        // period's id.
                        Period plan = new Period(
                                turns.get(position).getAccountNo(),
                                turns.get(position).getAmount(),
                                "",
                                "",
                                period.getCashDeskId(),
                                turns.get(position).getCardNo(),
                                period.getBuyerId()
                        );
                        plan.setId(period.getId());
                        i.putExtra("turns", plan);
                        startActivity(i);
                    }
                }));
        RecyclerView.Adapter<MessageAdapter.MessageViewHolder> adapter = new MessageAdapter(turns, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The progress bar is hidden only here, after rows have been parsed and bound.
        progressBar.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
    }

    private void sendPayment() {
        try {
            // All five values come from shared preferences and fall back to empty strings when a
            // key is absent, which leaves the matching fields empty in the parameter string.
            String chrgAccNo = prefs.getString("prm_by_cd", "");
            String devID = prefs.getString("prm_ws_up3", "");
            String appKey = prefs.getString("prm_ws_pp3", "");
            String pColumn1 = prefs.getString("prm_chrg_ac", "");
            String pColumn2 = prefs.getString("prm_chrg_tr", "");

            // The dots are removed from the version string, so "1.2.3" becomes "123" inside the
            // signature.
            String versionNumber = getResources().getString(R.string.versionNumber).replace(".", "");
            // Both ids must parse as long, or the catch below runs. Each is zero-padded to 20
            // digits, so an id "45" becomes "00000000000000000045".
            String localAmount = String.format("%020d", Long.parseLong(period.getId()));
            String localTrn = String.format("%020d", Long.parseLong(getCustomerId()));
            // The signature joins a fixed prefix, the dotless version, the credit number, "802"
            // and the two padded ids with no separators between them.
            String localSign = "napp0" + versionNumber + getCreditNo() + "802" + localAmount + localTrn;

            // Seventeen positional fields, in this order: device id, key, charge account, two
            // charge columns, buyer id, then fixed zeros around the current Jalali date, the
            // return page and the signature. A value containing a comma would add an extra field.
            String param = devID + "," + appKey + "," + chrgAccNo + "," + pColumn1 + "," + pColumn2 + "," +
                    (period.getBuyerId()) + "," +
                    "0" + "," +
                    AppUtils.getCurrentJalaliDate() + "," +
                    "0" + "," +
                    getReturnPage() + "," +
                    "0" + "," +
                    "0" + "," +
                    "0" + "," +
                    "0" + "," +
                    localSign + "," +
                    "0" + "," +
                    "0";
            String encrypted = RequestEncoder.encryptAes(param, appContext);
            // Only the trimmed encrypted text reaches the payment page; the plain parameters are
            // not passed on.
            serviceHelper.openPaymentPage(encrypted.trim());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a non-numeric id or an encryption error, is shown under the
            // title validAcceptor with the exception text.
            serviceHelper.showMessage("validAcceptor", e.getMessage());
        }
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
                // The answer is a single string under pubFunRequestResult. Its sections are
                // separated by a bullet character, and the first section holds the record list.
                String r = response.getProperty("pubFunRequestResult").toString().trim();
                String spliter = "•";
                String tmpStr[] = r.split(spliter);
                // When ResponseValidator.isNot400Response rejects the sections, the user is logged
                // out and nothing else is parsed.
                if (!ResponseValidator.isNot400Response(tmpStr)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (apiService.getAction() == RequestType.CashDeskLists) {
                    String cashDeskList;
                    String[] accountList;
                    // A first section of two characters or fewer counts as an error, and the last
                    // section is then shown as the message.
                    if (tmpStr[0].length() > 2) {
                        if (tmpStr[0].contains("#")) {
                            cashDeskList = tmpStr[0].trim();
                            // Records are split on '$' and fields on '#'. The loop starts at index
                            // 2, so the first two pieces never become rows; for example
                            // "a$b$r0$r1" yields rows from r0 and r1. Each row needs at least ten
                            // fields because index 9 is read; a shorter row throws into the catch.
                            String list[] = cashDeskList.split("\\$");
                            if (list.length > 0) {
                                String s = "#";
                                for (int i = 2; i < list.length; i++) {
                                    String txt = list[i];
                                    accountList = txt.split(s);
                                    // The constructor takes field 0, fields 6 and 7 joined by a
                                    // space, field 8 and field 5. Fields 2, 3, 4 and 9 are then
                                    // set as amount, reference number, pin and card number.
                                    TransactionRequest transactionRequest = new TransactionRequest(
                                            accountList[0],
                                            accountList[6] + " " + accountList[7],
                                            accountList[8],
                                            accountList[5]);
                                    transactionRequest.setAmount(accountList[2]);
                                    transactionRequest.setRefNumber(accountList[3]);
                                    transactionRequest.setPin(accountList[4]);
                                    transactionRequest.setCardNo(accountList[9]);
                                    turns.add(transactionRequest);
                                    // This means any row whose field 4 is not exactly "1",
                                    // including an empty field, shows the payment button and may
                                    // fill selectedDate.
                                    if (!(!accountList[4].isEmpty() && accountList[4].equalsIgnoreCase("1"))) {
                                        paymentButton.setVisibility(View.VISIBLE);
                                        if (selectedDate.isEmpty())
                                            selectedDate = accountList[3];
                                    }
                                }
                                memberCount.setText(String.valueOf(turns.size()));
                                showTurns();
                            }
                        }
                    } else {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error), tmpStr[(tmpStr.length - 1)],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Closing the dialog leaves the screen open with no rows.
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
        setContentView(R.layout.activity_prd_details);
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
