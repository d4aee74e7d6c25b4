/*
 * Shows the transactions of one cash-desk turn, received as the "turns" intent extra, and lets the
 * user pay it. initialize sends a CashDeskLists request. onResult tells replies apart by
 * apiService.getAction() and fills the transactions list from the list reply for a MessageAdapter
 * in the RecyclerView. The payment button sends CashDeskLoanPayment, and a successful reply
 * returns to CashDesksActivity with the activities above it cleared.
 */
package bz.itp.PasPay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.Period;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TransactionRequest;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.adapter2.MessageAdapter;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class TurnDetailListActivity extends BaseActivity implements SoapCallback {

    /**
     * Only the CashDeskLists reply adds to it, and nothing here clears it.
     */
    private List<TransactionRequest> transactions = new ArrayList<>();
    ProgressBar progressBar;
    Period turn;
    Button paymentButton;

    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initialize() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);
        progressBar = findViewById(R.id.progressBar);
        if (getIntent().hasExtra("turns")) {
            turn = (Period) getIntent().getSerializableExtra("turns");
            TextView txtTitle = findViewById(R.id.tvTitle);
            txtTitle.setText(getString(R.string.turnPayment) + turn.getTitle());
            // The turn supplies the title suffix and the turn number sent with the customer id;
            // the reply is shown without a blocking dialog since the flag passed is false.
            apiService = serviceCaller.callWebService(this, RequestType.CashDeskLists, false, getWsUp7(), getWsPp7(), "4", getCustomerId(), turn.getTurnNo());
        }
        paymentButton = findViewById(R.id.btnPayment);
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the turn's loan id, turn number and bank code with the customer id; the
                // reply is handled in the CashDeskLoanPayment branch.
                apiService = serviceCaller.callWebService(TurnDetailListActivity.this, RequestType.CashDeskLoanPayment, true, getWsUp7(), getWsPp7(), turn.getLoanId(), turn.getTurnNo(), getCustomerId(), turn.getBankCode());

            }
        });
    }

    private void showTransactions() {
        // A null or empty list swaps the main layout for the no-result layout; either way the
        // progress bar is hidden.
        if (transactions == null || transactions.isEmpty()) {
            findViewById(R.id.lytNoResult).setVisibility(View.VISIBLE);
            findViewById(R.id.mainLyt).setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            return;
        }
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        RecyclerView.Adapter<MessageAdapter.MessageViewHolder> adapter = new MessageAdapter(transactions,this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onResult(Object result) {
        if (result != null) {
            try {
                SoapObject response = (SoapObject) result;
                String str = response.getProperty("pubFunRequestResult").toString().trim();
                String[] res = str.split("•");
                if (!ResponseValidator.isNot400Response(res)) {
                    ResponseValidator.logout(this);
                    return;
                }
                // apiService holds the latest request, so its action tells which reply this is.
                if (apiService.getAction() == RequestType.CashDeskLists) {
                    // A list reply without "#" holds no records and goes straight to the empty
                    // view.
                    if (res[0].contains("#")) {
                        // "$" is escaped because split takes a regular expression; records start
                        // at index 2, so the first two pieces are skipped.
                        String[] result2 = res[0].trim().split("\\$");
                        if (result2.length > 0) {
                            for (int i = 2; i < result2.length; i++) {
                                String[] tr2 = result2[i].split("#");
                                // Example: the record "a#b#c#d#e#f#g#h#i" gives constructor
                                // arguments "b", "g h", "i" and "f", and the reference number
                                // "d-e".
                                TransactionRequest request = new TransactionRequest(tr2[1], tr2[6] + " " + tr2[7], tr2[8], tr2[5]);
                                request.setRefNumber(tr2[3] + "-" + tr2[4]);
                                transactions.add(request);
                            }
                            // Status "1" hides the payment button; otherwise it is enabled only
                            // when the turn's row count string equals the number of records
                            // parsed, e.g. "3" with three records.
                            if (turn.getStatus().equalsIgnoreCase("1"))
                                paymentButton.setVisibility(View.GONE);
                            else if (turn.getRowCount().equalsIgnoreCase(String.valueOf(transactions.size())))
                                paymentButton.setEnabled(true);


                            showTransactions();
                        }
                    } else {
                        showTransactions();
                    }
                } else if (apiService.getAction() == RequestType.CashDeskLoanPayment) {
                    // Field 0 equal to "1" means success; OK on the message returns to
                    // CashDesksActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
                    if (res[0].equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.message), getString(R.string.successPayment), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), CashDesksActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        });

                    } else {
                        // Any other reply shows its last field as the error text.
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error), res[res.length - 1], new View.OnClickListener() {

                            @Override

                            public void onClick(View v) {
                                serviceHelper.dismissDialog();

                            }

                        });

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any parse error, such as a record with fewer than nine "#" fields, shows the
                // exception message.
                serviceHelper.showMessage("onPostResult", e.getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initialize, which looks up its views by id.
        setContentView(R.layout.activity_turn_detail_list);
        initialize();
    }
}
