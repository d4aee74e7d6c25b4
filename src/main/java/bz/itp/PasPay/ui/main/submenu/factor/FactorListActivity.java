/*
 * Shows a list of factors for a mode taken from the launching intent, fetching new ones from a web
 * service and caching them in the local database. onCreate reads the mode and calls loadFactors,
 * which sends the mode along with the id and type of the last cached factor. The reply arrives in
 * onResult or onResponse; both parse it the same way, rebuild the factor list, sum sent and
 * received amounts for the animated counters and store rows that have an id. bindAdapter then
 * shows whatever the database holds for the mode. The loading flag keeps a pull-to-refresh from
 * starting a second request while one is pending.
 */
package bz.itp.PasPay.ui.main.submenu.factor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.adapter2.FactorAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.Factor;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.baoyz.widget.PullRefreshLayout;
import com.daasuu.cat.CountAnimationTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class FactorListActivity extends BaseActivity implements SoapCallback, ResponseListener {
    ProgressBar progressBar;
    /**
     * Mode string from the intent extra "mode". It picks the title, the menu and which field is
     * appended to the bank name, and it is sent with each request and used for the database query.
     * It stays null when the intent has no such extra.
     */
    String mode;
    FactorAdapter adapter;
    /**
     * Rows given to the adapter. Each parsed reply replaces them, and bindAdapter replaces them
     * again with the database rows for the mode when there are any.
     */
    private List<Factor> factors = new ArrayList<>();
    /**
     * True from loadFactors until a reply arrives or bindAdapter runs; pull-to-refresh only starts
     * a request while it is false.
     */
    Boolean loading;

    /**
     * Sums of the amount field over the last parsed reply, reset to zero before each parse. Sent
     * counts type 1 rows; received counts type 2 rows whose status is not 2.
     */
    Long sentTotal;
    Long receivedTotal;
    CountAnimationTextView receivedValueView;
    CountAnimationTextView sentValueView;
    PullRefreshLayout refreshLayout;
    RecyclerView recyclerView;

    public FactorListActivity() {
        loading = false;
    }

    /**
     * Must run after setContentView, since every view lookup here needs the inflated layout. It
     * also creates the callers and helpers that the rest of the class calls through.
     */
    private void initialize() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        serviceHelper = new DialogHelper(this);
        databaseHelper = new PasPayDatabaseHelper(this);

        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        sentValueView = findViewById(R.id.tvValueItem1);
        receivedValueView = findViewById(R.id.tvValueItem2);
        sentValueView.setTypeface(vazirBoldFont);
        receivedValueView.setTypeface(vazirBoldFont);

        sentTotal = receivedTotal = 0L;
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Skipped while a request is pending, so repeated pulls do not stack requests.
                if (!loading)
                    loadFactors();
                // The spinner is hidden after 1500 ms whether or not the request has finished; the
                // list updates later, when the reply arrives.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 1500);
            }
        });
    }

    /**
     * The request carries the id and type of the last factor returned by getLastFactorItem. With
     * an empty cache it sends factorId "-1" and an empty type instead.
     */
    private void loadFactors() {
        loading = true;

        String factorId, factorType;

        Factor factor = databaseHelper.getLastFactorItem();
        if (factor != null) {
            factorId = factor.getFactorId();
            factorType = factor.getFactorType();
        } else {
            factorId = "-1";
            factorType = "";
        }
        webServiceCaller.callWebService(this, RequestType.GetFactors, false, getWsUp7(), getWsPp7(), getCustomerId(),
                mode, factorId, factorType);
    }

    /**
     * Displays the database rows for the mode when there are any. With none, it keeps the list
     * from the last parse, so an empty cache plus an empty reply shows an empty list. It also
     * swaps the progress bar for the list and clears loading.
     */
    private void bindAdapter() {

        List<Factor> items = databaseHelper.getFactorItems(mode, this);
        if (items.size() > 0) {
            factors = new ArrayList<>(items);
        }
        if (factors == null) return;

        // A new adapter is built on each call rather than updating the old one, so the recycler
        // always shows the current factors list.
        adapter = new FactorAdapter(factors, this, mode);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        loading = false;
    }

    /**
     * Counts both totals up from zero over 1500 ms with grouping separators. countAnimation takes
     * an int, so a total above 2147483647, for example 3000000000, makes parseInt throw. The catch
     * then writes the separated text without animation.
     */
    private void animateTotals() {
        try {
            sentValueView.setDecimalFormat(new DecimalFormat("###,###,###,###"));
            sentValueView.setAnimationDuration(1500);
            sentValueView.countAnimation(0, Integer.parseInt(String.valueOf(sentTotal)));

            receivedValueView.setDecimalFormat(new DecimalFormat("###,###,###,###"));
            receivedValueView.setAnimationDuration(1500);
            receivedValueView.countAnimation(0, Integer.parseInt(String.valueOf(receivedTotal)));
        } catch (Exception e) {
            e.printStackTrace();

            sentValueView.setText(AppUtils.addThousandSeparators(String.valueOf(sentTotal)));
            receivedValueView.setText(AppUtils.addThousandSeparators(String.valueOf(receivedTotal)));
        }
    }

    /**
     * Handles a SOAP reply: the text of the pubFunRequestResult property is split on "•" into
     * sections, and only a GetFactors action is processed. Any parse failure lands in the catch
     * and shows a system error, for example a record with fewer than 14 fields or a non-numeric
     * type, status or amount.
     */
    @Override
    public void onResult(Object obj) {
        loading = false;
        if (obj != null) {
            try {
                SoapObject fields = (SoapObject) obj;
                String reqResult = fields.getProperty("pubFunRequestResult").toString().trim();
                String[] response = reqResult.split("•");

                // A response flagged by ResponseValidator leads to logout and returns before
                // bindAdapter, so the progress bar and list are left unchanged.
                if (!ResponseValidator.isNot400Response(response)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (apiService.getAction() == RequestType.GetFactors) {
                    // At least three sections are required, and only the first, which holds the
                    // records, is read. With fewer sections, or no "#" in the first one, nothing
                    // is parsed, but bindAdapter still runs on the cached rows.
                    if (response.length > 2) {
                        String result = response[0];
                        if (result.contains("#")) {
                            // Records are separated by "$". The loop below starts at index 2, so
                            // the first two segments are never parsed as factors.
                            String[] recipients = result.trim().split("\\$"); // Split each recipient
                            if (recipients.length > 0) {

                                List<Factor> items = new ArrayList<>();
                                factors = new ArrayList<>();
                                String[] recipient_details;
                                // The totals and the list are reset for each reply, so they
                                // reflect only this reply and not the cache.
                                sentTotal = receivedTotal = 0L;

                                for (int i = 2; i < recipients.length; i++) {
                                    recipient_details = recipients[i].split("#");
                                    // Each record is split on "#" and read at fixed positions 0
                                    // through 13: field 8 is the amount, field 9 the type and
                                    // field 10 the status.
                                    Short type = Short.parseShort(recipient_details[9]);
                                    Short status = Short.parseShort(recipient_details[10]);
                                    String mandeharm = recipient_details[8];
                                    String bankName = recipient_details[3];

                                    // In mode 1, field 7 is appended to the bank name; in mode 2,
                                    // field 5 is. For example, "X" and "Y" give "X - Y". Other
                                    // modes keep field 3 alone.
                                    if (mode.equalsIgnoreCase("1"))
                                        bankName += " - " + recipient_details[7];
                                    else if (mode.equalsIgnoreCase("2"))
                                        bankName += " - " + recipient_details[5];

                                    // The constructor order differs from the field order: fields 2
                                    // and 1 are swapped, as are 5 and 4, and 13, 12 and 11 are
                                    // passed in reverse.
                                    Factor item = new Factor(
                                            recipient_details[0],
                                            bankName,
                                            recipient_details[2],
                                            recipient_details[1],
                                            recipient_details[5],
                                            recipient_details[4],
                                            recipient_details[6],
                                            recipient_details[7],
                                            mandeharm,
                                            recipient_details[13],
                                            recipient_details[12],
                                            recipient_details[11],
                                            type, status
                                    );

                                    factors.add(item);

                                    // Example: records (type 1, 1000), (type 2, status 1, 500) and
                                    // (type 2, status 2, 300) give sent 1000 and received 500.
                                    // Other types add to neither total.
                                    if (type == 1) {
                                        sentTotal += Long.parseLong(mandeharm);
                                    } else if (type == 2 && status != 2) {
                                        receivedTotal += Long.parseLong(mandeharm);
                                    }

                                    // Every record goes into factors, but only those with a
                                    // non-empty id are written to the database.
                                    if (!item.getFactorId().isEmpty())
                                        items.add(item);
                                }

                                animateTotals();

                                // Insertion happens before bindAdapter, so the rows just stored
                                // are among those it reads back.
                                if (items.size() > 0) databaseHelper.insertFactorItems(items);

                            }
                        }
                    }
                    // Runs for every GetFactors reply, parsed or not, which also clears loading
                    // and hides the progress bar.
                    bindAdapter();
                }
            } catch (Exception e) {
                e.printStackTrace();
                serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
            }
        }
    }

    /**
     * Takes the same GetFactors text as onResult, delivered as a plain string with its request
     * type, and parses it identically. The field positions, the bank name suffix and the totals
     * rules all match onResult.
     */
    @Override
    public void onResponse(String result, RequestType requestType) {
        loading = false;
        if (result != null) {
            try {
                String[] response = result.trim().split("•");

                if (!ResponseValidator.isNot400Response(response)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (requestType == RequestType.GetFactors) {
                    if (response.length > 2) {
                        String recipient_result = response[0];

                        if (recipient_result.contains("#")) {
                            String[] recipients = recipient_result.trim().split("\\$"); // Split each recipient
                            if (recipients.length > 0) {
                                List<Factor> items = new ArrayList<>();
                                factors = new ArrayList<>();
                                String[] recipient_details;
                                sentTotal = receivedTotal = 0L;

                                for (int i = 2; i < recipients.length; i++) {
                                    recipient_details = recipients[i].split("#");
                                    Short type = Short.parseShort(recipient_details[9]);
                                    Short status = Short.parseShort(recipient_details[10]);
                                    String mandeharm = recipient_details[8];
                                    String bankName = recipient_details[3];

                                    if (mode.equalsIgnoreCase("1"))
                                        bankName += " - " + recipient_details[7];
                                    else if (mode.equalsIgnoreCase("2"))
                                        bankName += " - " + recipient_details[5];

                                    Factor item = new Factor(
                                            recipient_details[0],
                                            bankName,
                                            recipient_details[2],
                                            recipient_details[1],
                                            recipient_details[5],
                                            recipient_details[4],
                                            recipient_details[6],
                                            recipient_details[7],
                                            mandeharm,
                                            recipient_details[13],
                                            recipient_details[12],
                                            recipient_details[11],
                                            type, status
                                    );
                                    factors.add(item);

                                    if (type == 1) {
                                        sentTotal += Long.parseLong(mandeharm);
                                    } else if (type == 2 && status != 2) {
                                        receivedTotal += Long.parseLong(mandeharm);
                                    }

                                    if (!item.getFactorId().isEmpty())
                                        items.add(item);
                                }

                                animateTotals();

                                if (items.size() > 0) databaseHelper.insertFactorItems(items);
                            }
                        }
                    }
                    // As in onResult, the list is rebound from the database after each GetFactors
                    // reply.
                    bindAdapter();
                }
            } catch (Exception e) {
                e.printStackTrace();
                serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
            }
        }
    }

    /**
     * initialize runs right after setContentView because it looks up views from that layout.
     * Without a mode extra, no request is made and mode stays null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factor_list);

        initialize();

        if (getIntent().getExtras() != null && getIntent().hasExtra("mode")) {
            mode = getIntent().getStringExtra("mode");
            // Modes 2 and 4 use the received-list title; every other mode, including 0 and 1, uses
            // the sent-list title.
            if (!mode.equalsIgnoreCase("2") && !mode.equalsIgnoreCase("4"))
                ((TextView) findViewById(R.id.tvTitle)).setText(R.string.factorSentList);
            else
                ((TextView) findViewById(R.id.tvTitle)).setText(R.string.receiveFactorList);

            loadFactors();
        }
    }

    /**
     * Only modes 0, 1 and 2 get the menu with the start item; other modes, such as 4, show no menu
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mode.equalsIgnoreCase("2")
                || mode.equalsIgnoreCase("1") || mode.equalsIgnoreCase("0")) {
            getMenuInflater().inflate(R.menu.with_start_contact_menu, menu);
        }
        return true;

    }

    /**
     * The start item opens FactorActivity and home acts as back. Both still fall through to the
     * superclass handler, which supplies the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.start:
                Intent intent = new Intent(this, FactorActivity.class);
                startActivity(intent);
                break;
            case android.R.id.home:
                this.onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
