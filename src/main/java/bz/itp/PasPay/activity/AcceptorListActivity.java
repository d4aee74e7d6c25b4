/*
 * Shows a customer's acceptors, terminals and shebas as groups of an ExpandableListView, one group
 * per list, filled either from the local database or from a chain of three web-service requests.
 * Each group header is a map in arrMainGroup holding a process code and a title. Its rows are
 * comma-joined strings stored in arrSubGroup under that process code, and the adapter is rebuilt
 * from these two structures whenever groups change. onCreate uses the gt_acc_lst preference to
 * choose the cache path (acceptors, then terminals, then shebas) or the network path. On the
 * network path each parsed response saves its records, adds a group and triggers the next request.
 */
package bz.itp.PasPay.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.adapter.AcceptorExpandableAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.customObject.Sheba;
import bz.itp.PasPay.classes.customObject.Terminal;
import bz.itp.PasPay.classes.model.DialogType;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class AcceptorListActivity extends BaseActivity implements ResponseListener, SoapCallback {

    /**
     * Group headers in display order; each map holds the keys prcsCode and title.
     */
    private List<HashMap<String, String>> arrMainGroup;
    private List<TransactionRecord> acceptorRecords;
    private List<Terminal> terminals;
    private List<Sheba> shebas;
    /**
     * Row strings per group, keyed by the group's prcsCode; onChildClick reaches a group's rows
     * through this key.
     */
    private HashMap<String, List<String>> arrSubGroup;
    public ExpandableListView acceptorList;
    private AcceptorExpandableAdapter mainAdapter;

    @TargetApi(17)
    private void initialize() {
        // Creates the helpers and empty collections but loads nothing; onCreate chooses between
        // cache and network afterwards. Only show-home is set here, and the up arrow is enabled in
        // onCreate.
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        serviceHelper = new DialogHelper(this);
        databaseHelper = new PasPayDatabaseHelper(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.acceptor_content);
        acceptorList = findViewById(R.id.exList);
        arrMainGroup = new ArrayList<>();
        arrSubGroup = new HashMap<>();
        acceptorRecords = new ArrayList<>();
        terminals = new ArrayList<>();
        shebas = new ArrayList<>();
        acceptorList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Finds the clicked row through its group's prcsCode and splits it back into
                // fields on commas. The field count tells the row kind: acceptor rows have 9
                // values (8 fields plus a trailing constant), terminal rows 8 and sheba rows 6.
                // Each branch copies the fields into a map tagged with the matching DialogType
                // value.
                String childString = arrSubGroup.get(arrMainGroup.get(groupPosition).get("prcsCode")).get(childPosition);
                String[] item = childString.split(",");
                if (item.length == 9) {
                    HashMap<String, String> info = new HashMap<>();
                    info.put("type", String.valueOf(DialogType.AcceptorDialog.getValue()));
                    info.put("aCode", item[0]);
                    info.put("aName", item[1]);
                    info.put("gCode", item[5]);
                    info.put("gName", item[6]);
                    info.put("adr", item[4]);
                    info.put("tell", item[2]);
                    info.put("mobile", item[3]);
                    info.put("status", item[7]);
                }
                if (item.length == 8) {
                    HashMap<String, String> info = new HashMap<>();
                    info.put("type", String.valueOf(DialogType.TerminalDialog.getValue()));
                    info.put("aCode", item[0]);
                    info.put("tCode", item[1]);
                    info.put("tName", item[6]);
                    info.put("tType", item[2]);
                    info.put("tModel", item[3]);
                    info.put("pCode", item[4]);
                    info.put("regDate", item[5]);
                    info.put("status", item[7]);
                }
                if (item.length == 6) {
                    HashMap<String, String> info = new HashMap<>();
                    info.put("type", String.valueOf(DialogType.ShebaDialog.getValue()));
                    info.put("aCode", item[0]);
                    info.put("tCode", item[1]);
                    info.put("sheba", item[2]);
                    info.put("bank", item[3]);
                    info.put("regDate", item[4]);
                    info.put("status", item[5]);
                }

                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    /**
     * First step of the cache chain, which passes on to loadTerminalsFromCache and then
     * loadShebasFromCache; only the last step binds the adapter. With no cached acceptors, items
     * stays empty and AddGroupAndItemsToListView skips the group. Any exception stops the chain
     * and is shown in a dialog.
     */
    private void loadAcceptorsFromCache() {
        try {
            HashMap<String, String> items = new HashMap<>();
            List<String> arrSubItem = new ArrayList<>();
            acceptorRecords = databaseHelper.getAcceptors(getCustomerCode());
            if (acceptorRecords.size() > 0) {
                items.put("prcsCode", "17000");
                items.put("title", getString(R.string.acceptorList));
                for (int i = 0; i < acceptorRecords.size(); i++) {
                    // The trailing ITP value makes each acceptor row 9 comma-separated values, one
                    // more than a terminal row, which is how onChildClick tells them apart.
                    arrSubItem.add(acceptorRecords.get(i).getBankName() + "," + acceptorRecords.get(i).getAccountNo() + "," + acceptorRecords.get(i).getAmount() + "," +
                            acceptorRecords.get(i).getTraceNo() + "," + acceptorRecords.get(i).getTerminal() + "," + acceptorRecords.get(i).getCardNo() + "," +
                            acceptorRecords.get(i).getMerchantName() + "," + acceptorRecords.get(i).getStatusCode() + "," + "ITP");
                }
            }
            AddGroupAndItemsToListView(items, arrSubItem);
            loadTerminalsFromCache();
        } catch (Exception e) {
            e.printStackTrace();
            serviceHelper.showMessageWithButton("خطا", e.toString(), null, "تایید");
        }
    }

    /**
     * Clears the groups before the acceptor request so a refresh rebuilds them from scratch; each
     * non-empty response then adds one group.
     */
    private void requestAcceptors() {
        String reqStr = buildRequest("17000");
        arrMainGroup = new ArrayList<>();
        arrSubGroup = new HashMap<>();
        webServiceCaller.callWebService(AcceptorListActivity.this, RequestType.AcceptorList, false, reqStr);
    }

    /**
     * Builds the comma-separated request with the process code both second and last; for customer
     * code 12345, buildRequest("19000") gives "2684,19000,12345,0,0,19000".
     */
    private String buildRequest(String prcsCode) {
        return "2684," + prcsCode + "," + getCustomerCode() + "," + "0" + "," + "0," + prcsCode;
    }

    /**
     * Last step of the cache chain and the only one that binds the adapter, so all cached groups
     * are added first.
     */
    private void loadShebasFromCache() {
        try {
            HashMap<String, String> items = new HashMap<>();
            List<String> arrSubItem = new ArrayList<>();
            shebas = databaseHelper.getShebas(getCustomerCode());
            if (shebas.size() > 0) {
                items.put("prcsCode", "19000");
                items.put("title", getString(R.string.shebaList));
                for (int i = 0; i < shebas.size(); i++) {
                    arrSubItem.add(shebas.get(i).getAcceptorCode() + "," + shebas.get(i).getTerminalCode() + "," +
                            shebas.get(i).getSheba() + "," + shebas.get(i).getBank() + "," + shebas.get(i).getRegDate() + "," +
                            shebas.get(i).getStatus());
                }
            }
            AddGroupAndItemsToListView(items, arrSubItem);
            bindGroupAdapter();
        } catch (Exception e) {
            e.printStackTrace();
            serviceHelper.showMessageWithButton("خطا", e.toString(), null, "تایید");
        }
    }

    /**
     * Middle step of the cache chain; builds 8-value rows in the same field order parseResponse
     * uses for terminals, so cached and fetched rows look alike.
     */
    private void loadTerminalsFromCache() {
        try {
            HashMap<String, String> items = new HashMap<>();
            List<String> arrSubItem = new ArrayList<>();
            terminals = databaseHelper.getTerminals(getCustomerCode());
            if (terminals.size() > 0) {
                items.put("prcsCode", "18000");
                items.put("title", getString(R.string.terminalList));
                for (int i = 0; i < terminals.size(); i++) {
                    arrSubItem.add(terminals.get(i).getAcceptorCode() + "," + terminals.get(i).getTerminalCode() + "," +
                            terminals.get(i).getTerminalType() + "," + terminals.get(i).getTerminalModel() + "," +
                            terminals.get(i).getPosCode() + "," + terminals.get(i).getRegDate() + "," + terminals.get(i).getTerminalName() +
                            "," + terminals.get(i).getStatus());
                }
            }
            AddGroupAndItemsToListView(items, arrSubItem);
            loadShebasFromCache();
        } catch (Exception e) {
            e.printStackTrace();
            serviceHelper.showMessageWithButton("خطا", e.toString(), null, "تایید");
        }
    }

    // Acceptors (17000), terminals (18000) and shebas (19000) are requested one after another;
    // each received list is stored under its request code
    private void parseResponse(String responseMsg) {
        // Splits on commas. Field 1 is the process code that selects the case, and field 3 holds
        // the records, separated by '$' with '#' between values. prcsCode and title go into items
        // only when the payload is longer than 10 characters. The group itself is added only if at
        // least one row was built. For example, the terminal payload "a#b#c#d#e#f#g#h$x#y" gives
        // one row, because the second record has 2 fields, not 8.
        String[] msg = responseMsg.split(",");
        String reqType = msg[1];
        HashMap<String, String> items = new HashMap<>();
        List<String> arrSubItem = new ArrayList<>();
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
                            if (arr.length > 0) {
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
                                // Uses the same 9-value row layout as loadAcceptorsFromCache.
                                arrSubItem.add(tr.getBankName() + "," + tr.getAccountNo() + "," + tr.getAmount() + "," + tr.getTraceNo() + ","
                                        + tr.getTerminal() + "," + tr.getCardNo() + "," + tr.getMerchantName() + "," + tr.getStatusCode() + "," + "ITP");
                                acceptorRecords.add(tr);
                            }
                        }
                    }
                }
                // Sent even when no acceptor was parsed, so the chain continues to terminals.
                reqType = buildRequest("18000");
                webServiceCaller.callWebService(AcceptorListActivity.this, RequestType.AcceptorList, false, reqType);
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
                                arrSubItem.add(terminal.getAcceptorCode() + "," + terminal.getTerminalCode() + "," +
                                        terminal.getTerminalType() + "," + terminal.getTerminalModel() + "," +
                                        terminal.getPosCode() + "," + terminal.getRegDate() + "," + terminal.getTerminalName() +
                                        "," + terminal.getStatus());
                                terminals.add(terminal);
                            }
                        }
                    }
                }
                // Chains to the sheba request; the 19000 case sends nothing further, which ends
                // the chain.
                reqType = buildRequest("19000");
                webServiceCaller.callWebService(AcceptorListActivity.this, RequestType.AcceptorList, false, reqType);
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
                            if (arr.length > 0 && arr.length == 6) {
                                sheba.setAcceptorCode(arr[0]);
                                sheba.setTerminalCode(arr[1]);
                                sheba.setSheba(arr[2]);
                                sheba.setBank(arr[3]);
                                sheba.setRegDate(arr[4]);
                                sheba.setStatus(arr[5]);
                                sheba.setCustomerCode(getCustomerCode());
                                databaseHelper.saveSheba(sheba);
                                arrSubItem.add(sheba.getAcceptorCode() + "," + sheba.getTerminalCode() + "," +
                                        sheba.getSheba() + "," + sheba.getBank() + "," + sheba.getRegDate() + "," +
                                        sheba.getStatus());
                                shebas.add(sheba);
                            }
                        }
                    }
                }
                break;
        }
        // Each non-empty response adds its own group and rebuilds the adapter, so groups appear
        // one by one as the chain progresses. Setting gt_acc_lst here makes the next onCreate read
        // from the database.
        if (arrSubItem.size() > 0) {
            arrMainGroup.add(items);
            arrSubGroup.put(items.get("prcsCode"), arrSubItem);
            prefsEditor.putBoolean("gt_acc_lst", true).apply();
            bindGroupAdapter();
        }
    }

    private void AddGroupAndItemsToListView(HashMap<String, String> items, List<String> arrSubItem) {
        try {
            // items holds both prcsCode and title only when records were found, so the size check
            // skips empty lists instead of adding a group with no rows.
            if (items.size() > 1 && arrSubItem.size() > 0) {
                arrMainGroup.add(items);
                arrSubGroup.put(items.get("prcsCode"), arrSubItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
            serviceHelper.showMessageWithButton("خطا", e.toString(), null, "تایید");
        }
    }

    private void bindGroupAdapter() {
        try {
            // Builds a new adapter around the shared group structures on each call, then collapses
            // every group so the list starts closed after each rebind.
            mainAdapter = new AcceptorExpandableAdapter(this, arrMainGroup, arrSubGroup);
            acceptorList.setAdapter(mainAdapter);
            for (int i = 0; i < mainAdapter.getGroupCount(); i++) {
                acceptorList.collapseGroup(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(Object obj) {
        // SOAP reply path: only a reply with exactly one property is parsed, using that property's
        // trimmed text; other replies are ignored and errors are only printed or logged.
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
        // Plain-string reply path; unlike onResult, parse failures other than
        // NumberFormatException are also shown in a dialog.
        if (msg != null) {
            try {
                parseResponse(msg.trim());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                Log.d(LOG_PREFIX, "error in convert p4 to integer " + ex.toString());
            } catch (Exception e) {
                e.printStackTrace();
                serviceHelper.showMessageWithButton("خطا", e.toString(), null, "تایید");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceptor_list);
        // initialize must run before the cache check because it creates the database helper and
        // collections the loaders use.
        initialize();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            if (prefs.getBoolean("gt_acc_lst", false)) {
                loadAcceptorsFromCache();
            } else {
                requestAcceptors();
            }
        } catch (Exception e) {
            e.printStackTrace();
            serviceHelper.showMessageWithButton("خطا", e.toString(), null, "تایید");
        }
        // Written on every creation, whatever the load outcome; nothing in this class reads it.
        prefsEditor.putBoolean("ba_fr_acc_l", true).apply();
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
