/*
 * Shows a customer's acceptor, terminal and sheba lists in three stacked RecyclerViews, filled
 * either from the local database or from a chain of three web-service requests. When the
 * preference flag gt_acc_lst is set, the cached lists are read in order (acceptors, then
 * terminals, then shebas) and bound once. Otherwise a request is sent, and each response arrives
 * through onResult or onResponse. parseResponse then saves the records to the database, appends
 * them to the in-memory lists and sends the next request in the chain. The three lists are shared
 * state: bindAdapters wraps whatever they hold at that moment in fresh adapters, so all three must
 * be non-null before it runs.
 */
package bz.itp.PasPay.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.adapter.AcceptorAdapter;
import bz.itp.PasPay.adapter.ShebaAdapter;
import bz.itp.PasPay.adapter.TerminalAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.customObject.Sheba;
import bz.itp.PasPay.classes.customObject.Terminal;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class AcceptorDetailActivity extends BaseActivity implements SoapCallback, ResponseListener {

    RecyclerView acceptorRecycler, terminalRecycler, shebaRecycler;
    AcceptorAdapter acceptorAdapter;
    TerminalAdapter terminalAdapter;
    ShebaAdapter shebaAdapter;
    /**
     * Filled either all at once from the database or record by record as responses are parsed;
     * requestAcceptors replaces all three with new empty lists.
     */
    List<TransactionRecord> acceptors;
    List<Terminal> terminals;
    List<Sheba> shebas;

    /**
     * Must run after setContentView, since it looks up views in the inflated layout; the helper
     * objects are fields inherited from BaseActivity and are created here before any cache read or
     * request uses them.
     */
    private void initialize() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        serviceHelper = new DialogHelper(this);
        databaseHelper = new PasPayDatabaseHelper(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.acceptor_content);
        acceptorRecycler = findViewById(R.id.rvAcceptors);
        acceptorRecycler.setLayoutManager(new LinearLayoutManager(this));
        terminalRecycler = findViewById(R.id.rvTerminal);
        terminalRecycler.setLayoutManager(new LinearLayoutManager(this));
        shebaRecycler = findViewById(R.id.rvSheba);
        shebaRecycler.setLayoutManager(new LinearLayoutManager(this));
        // In this class the flag is set only after a parsed response has yielded at least one
        // acceptor; AcceptorListActivity sets the same key. Without it the lists are fetched from
        // the web service.
        if (prefs.getBoolean("gt_acc_lst", false)) {
            loadAcceptorsFromCache();
        } else {
            requestAcceptors();
        }
    }

    /**
     * Starts the cache chain; only its last step binds the adapters, so all three lists are
     * assigned before bindAdapters reads them.
     */
    private void loadAcceptorsFromCache() {
        acceptors = databaseHelper.getAcceptors(getCustomerCode());
        loadTerminalsFromCache();
    }

    /**
     * Resets the lists before sending the acceptor request, because parseResponse appends to them
     * and a refresh would otherwise add new records after the old ones. Only the 17000 request is
     * sent here; the later requests are issued from parseResponse as each earlier response
     * arrives.
     */
    private void requestAcceptors() {
        String reqStr = buildRequest("17000");
        acceptors = new ArrayList<>();
        terminals = new ArrayList<>();
        shebas = new ArrayList<>();
        webServiceCaller.callWebService(AcceptorDetailActivity.this, RequestType.AcceptorList, false, reqStr);
    }

    /**
     * Builds the comma-separated request with the process code both second and last; for customer
     * code 12345, buildRequest("18000") gives "2684,18000,12345,0,0,18000".
     */
    private String buildRequest(String prcsCode) {
        return "2684," + prcsCode + "," + getCustomerCode() + "," + "0" + "," + "0," + prcsCode;
    }

    /**
     * Last step of the cache chain; binds all three adapters once the sheba list is loaded.
     */
    private void loadShebasFromCache() {
        shebas = databaseHelper.getShebas(getCustomerCode());
        bindAdapters();
    }

    private void loadTerminalsFromCache() {
        terminals = databaseHelper.getTerminals(getCustomerCode());
        loadShebasFromCache();
    }

    // Acceptors (17000), terminals (18000) and shebas (19000) are requested one after another
    private void parseResponse(String responseMsg) {
        // The response is split on commas. Field 1 echoes the process code that picks the case,
        // and field 3 carries the records, separated by '$', with each record's values separated
        // by '#'. A payload of 10 characters or fewer is treated as empty, but the next request is
        // still sent. For example, "a#b#c#d#e#f$g#h#i#j#k#l" under 19000 yields two shebas.
        String[] msg = responseMsg.split(",");
        String reqType = msg[1];
        HashMap<String, String> items = new HashMap<>();
        switch (reqType) {
            case "17000":
                if (msg[3].length() > 10) {
                    String[] acceptorString = msg[3].split("\\$");
                    if (acceptorString.length > 0) {
                        items.put("prcsCode", reqType);
                        items.put("title", getString(R.string.acceptorList));
                        for (int i = 0; i < acceptorString.length; i++) {
                            String acceptorMsg = acceptorString[i];
                            TransactionRecord tr = new TransactionRecord();
                            String[] arr = acceptorMsg.split("#");
                            // Acceptor records need at least 8 fields; shorter ones are skipped
                            // silently. Each kept record is written to the database and added to
                            // the in-memory list.
                            if (arr.length >= 8) {
                                tr.setBankName(arr[0]);
                                tr.setAccountNo(arr[1]);
                                tr.setAmount(arr[2]);
                                tr.setTraceNo(arr[3]);
                                tr.setTerminal(arr[4]);
                                tr.setCardNo(arr[5]);
                                tr.setMerchantName(arr[6]);
                                tr.setStatusCode(arr[7]);
                                tr.setDateTime(getCustomerCode());
                                databaseHelper.saveAcceptor(tr);
                                acceptors.add(tr);
                            }
                        }
                    }
                }
                // Sent whether or not any acceptor was parsed, so the terminal request always
                // follows an acceptor response that reaches this point.
                String reqTerminal = buildRequest("18000");
                webServiceCaller.callWebService(AcceptorDetailActivity.this, RequestType.AcceptorList, false, reqTerminal);
                break;
            case "18000":
                if (msg[3].length() > 10) {
                    String[] termString = msg[3].split("\\$");
                    if (termString.length > 0) {
                        items.put("prcsCode", reqType);
                        items.put("title", getString(R.string.terminalList));
                        for (int i = 0; i < termString.length; i++) {
                            String termMsg = termString[i];
                            Terminal terminal = new Terminal();
                            String[] arr = termMsg.split("#");
                            // Terminal records must have exactly 8 fields; others are skipped.
                            if (arr.length > 0 && arr.length == 8) {
                                terminal.setAcceptorCode(arr[0]);
                                terminal.setTerminalCode(arr[1]);
                                terminal.setTerminalType(arr[2]);
                                terminal.setTerminalModel(arr[3]);
                                terminal.setPosCode(arr[4]);
                                terminal.setRegDate(arr[5]);
                                terminal.setTerminalName(arr[6]);
                                terminal.setStatus(arr[7]);
                                terminal.setCustomerCode(getCustomerCode());
                                databaseHelper.addTerminal(terminal);
                                terminals.add(terminal);
                            }
                        }
                    }
                }
                reqType = buildRequest("19000");
                webServiceCaller.callWebService(AcceptorDetailActivity.this, RequestType.AcceptorList, false, reqType);
                break;
            case "19000":
                if (msg[3].length() > 10) {
                    String[] shebaString = msg[3].split("\\$");
                    if (shebaString.length > 0) {
                        items.put("prcsCode", reqType);
                        items.put("title", getString(R.string.shebaList));
                        for (int i = 0; i < shebaString.length; i++) {
                            String shebaMsg = shebaString[i];
                            Sheba sheba = new Sheba();
                            String[] arr = shebaMsg.split("#");
                            // Sheba records must have exactly 6 fields; this case sends no further
                            // request, which ends the chain.
                            if (arr.length > 0 && arr.length == 6) {
                                sheba.setAcceptorCode(arr[0]);
                                sheba.setTerminalCode(arr[1]);
                                sheba.setSheba(arr[2]);
                                sheba.setBank(arr[3]);
                                sheba.setRegDate(arr[4]);
                                sheba.setStatus(arr[5]);
                                sheba.setCustomerCode(getCustomerCode());
                                databaseHelper.saveSheba(sheba);
                                shebas.add(sheba);
                            }
                        }
                    }
                }
                break;
        }
        // Runs after every response once any acceptor exists, so terminals and shebas appear as
        // their responses arrive; with no acceptors nothing is bound and the flag is left
        // unchanged.
        if (acceptors.size() > 0) {
            prefsEditor.putBoolean("gt_acc_lst", true).apply();
            bindAdapters();
        }
    }

    /**
     * Creates new adapters around the current list objects on each call instead of updating
     * existing ones.
     */
    private void bindAdapters() {
        acceptorAdapter = new AcceptorAdapter(acceptors, AcceptorDetailActivity.this);
        acceptorRecycler.setAdapter(acceptorAdapter);
        acceptorAdapter.notifyDataSetChanged();
        terminalAdapter = new TerminalAdapter(terminals, AcceptorDetailActivity.this);
        terminalRecycler.setAdapter(terminalAdapter);
        terminalAdapter.notifyDataSetChanged();
        shebaAdapter = new ShebaAdapter(shebas, AcceptorDetailActivity.this);
        shebaRecycler.setAdapter(shebaAdapter);
        shebaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResult(Object obj) {
        // SOAP reply path: only a reply with exactly one property is parsed, using that property's
        // trimmed text; anything else is ignored. Parse errors are printed and logged but not
        // shown to the user.
        if (obj != null) {
            try {
                SoapObject so = (SoapObject) obj;
                if (so.getPropertyCount() == 1) {
                    String responseMsg = so.getProperty(0).toString().trim();
                    parseResponse(responseMsg);
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                Log.d(LOG_PREFIX, "error in convert p4 to integer " + ex.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResponse(String msg, RequestType type) {
        // Plain-string reply path; a null message is ignored and parse exceptions are only printed
        // or logged.
        if (msg != null) {
            try {
                parseResponse(msg.trim());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                Log.d(LOG_PREFIX, "error in convert p4 to integer " + ex.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, which looks up its views and starts loading.
        setContentView(R.layout.activity_acceptor_detail);
        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh re-requests everything from the network regardless of the cache flag and then
        // returns the superclass result; home acts as back and reports the event as handled.
        int id = item.getItemId();
        switch (id) {
            case R.id.itmRefresh:
                requestAcceptors();
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
