/*
 * Shows a filterable list of merchant records. Records come from a local database copy, which is
 * refreshed from the web service at most once per current-date value. Filters are region, city and
 * group spinners, two range pickers, a submitted search query and a favourites menu toggle. Server
 * replies arrive either as a SOAP object in onResult or as a string in onResponse, and both parse
 * the same '•', '$' and '#' delimited format the same way. Parsed rows are written to the
 * database, and the list is then re-read from it. On the network path the calls run as a chain:
 * the acceptor list loads groups, a group selection requests regions when none are held, and a
 * region selection loads that region's cities.
 */
package bz.itp.PasPay.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.adapter2.MerchantAdapter;
import bz.itp.PasPay.adapter.spinner.SimpleTextAdapter;
import bz.itp.PasPay.classes.AnimationUtils;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ScrollHelper;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.customObject.SpinnerItem;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Receives both callback styles, so every response parser below exists twice, once keyed by
 * apiService.getAction() and once by the responseType argument; a change to the reply format has
 * to be made in both.
 */
public class Merchant_Activity extends BaseActivity implements SoapCallback, ResponseListener {

    /**
     * Holds the RecyclerView; showMerchants has a parameter with the same name, which is why it
     * writes to this field through "this.".
     */
    private RecyclerView merchantList;
    private MerchantAdapter merchantAdapter;
    /**
     * Each adapter is replaced with a new instance whenever its spinner's data is shown; none is
     * updated in place.
     */
    private SimpleTextAdapter regionAdapter, cityAdapter, groupAdapter;
    private Spinner regionSpinner, citySpinner, groupSpinner;
    /**
     * Serves both as the list last read from the database and as the buffer that response parsing
     * clears and refills before it is replaced by a fresh database read.
     */
    private List<TransactionRecord> merchants = new ArrayList();
    /**
     * A separate copy of whatever showMerchants last displayed, refilled element by element on
     * each call.
     */
    private List<TransactionRecord> displayedMerchants = new ArrayList();
    /**
     * The three item lists are index-aligned with their spinners: index 0 is a header item with no
     * id, and position N in a spinner maps to element N here.
     */
    private List<SpinnerItem> regions = new ArrayList();
    private List<SpinnerItem> cities = new ArrayList();
    private List<SpinnerItem> groups = new ArrayList();
    /**
     * These hold the filter ids sent to the database query; updateSelectedIds sets each to "-1"
     * when its spinner is empty or on the header row.
     */
    String regionId = "";
    String cityId = "";
    String groupId = "";
    /**
     * The region whose cities were last requested; the GetCity response stores its cities under
     * this id, so it must be set before the network call.
     */
    String selectedRegion = "";
    /**
     * Changed only when a query is submitted, so typing alone does not filter the list.
     */
    String searchText = "";
    private LinearLayout noResultLayout;
    NumberPicker fromPicker;
    NumberPicker toPicker;
    View expandLayout;
    NestedScrollView scrollView;
    ProgressBar progressBar;
    /**
     * True while the menu toggle restricts the list to acceptors of kind "1".
     */
    boolean favouritesOnly = false;

    /**
     * Must run after setContentView, since every view here is looked up by id. The order also
     * matters: listeners are attached before any data arrives, so the first adapter set on each
     * spinner already triggers them.
     */
    private void initialize() {
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        databaseHelper = new PasPayDatabaseHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Keeps the toolbar left-to-right whatever layout direction the device locale uses.
        toolbar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar);
        TextView title = findViewById(R.id.tvTitle);
        title.setText(R.string.merchantList);

        merchantList = findViewById(R.id.recyclerview_merchant);
        merchantList.setLayoutManager(new LinearLayoutManager(this));

        regionSpinner = findViewById(R.id.spinnerRegion_mrchnt);
        citySpinner = findViewById(R.id.spinnerCity_mrchnt);
        groupSpinner = findViewById(R.id.spinnerAccGrp_mrchnt);

        noResultLayout = findViewById(R.id.linear_NotResult);

        // This handler is what first requests regions. Setting the group adapter normally reports
        // the first item as selected, and with no regions held yet the GetRegion call goes out
        // here. The region spinner is therefore only filled after groups have been shown.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (regions.size() == 0) {
                    webServiceCaller.callWebService(Merchant_Activity.this, RequestType.GetRegion, false, "IntUsr", "IntPass");
                }
                // Always passes false as the kind flag, so a group change queries without the
                // favourites restriction even if favouritesOnly is set.
                loadMerchants(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header item, meaning "no region": the city spinner is hidden
                // and reset to its own header.
                if (position == 0) {
                    citySpinner.setVisibility(View.GONE);
                    citySpinner.setSelection(0);

                    regionId = "-1";
                    cityId = "-1";

                } else {
                    citySpinner.setVisibility(View.VISIBLE);
                    // A real region was picked, for example position 3, which looks up
                    // regions.get(3).getId(). Its cities come from the database or, failing that,
                    // from the network.
                    loadCities(getRegionId(position));
                }
                // When cities must be fetched, this query runs before they arrive and uses
                // whatever the city spinner currently holds.
                loadMerchants(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                loadMerchants(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        SearchView searchView = findViewById(R.id.searchView_merchant);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView carry out its default submit handling after
                // the query is stored. The current favouritesOnly value is passed as the kind
                // flag.
                searchText = query;
                loadMerchants(favouritesOnly);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Intermediate text changes are ignored; only submitted queries reach
                // loadMerchants.
                return false;
            }
        });

        fromPicker = findViewById(R.id.npFrom);
        // The lower bound runs from 0 to 99. The upper picker gets only a maximum here, so it
        // keeps its default minimum until the lower picker first changes.
        fromPicker.setMinValue(0);
        fromPicker.setMaxValue(99);

        toPicker = findViewById(R.id.npTo);
        toPicker.setMaxValue(99);


        fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Keeps the upper value from falling below the lower one. If the lower picker
                // moves to 30 while the upper shows 10, the upper minimum becomes 30 and its value
                // is raised to 30 before the list reloads.
                toPicker.setEnabled(true);
                toPicker.setMinValue(newVal);

                if (toPicker.getValue() < newVal) {
                    toPicker.setValue(newVal);
                }

                loadMerchants(false);
            }
        });
        toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // The upper picker only triggers a reload; its minimum is managed by the lower
                // picker's listener.
                loadMerchants(false);
            }
        });


        // Uses the cache only when the database has active acceptors and the "todayDate"
        // preference equals the current date string. Otherwise, for example on a fresh install or
        // on a new day, it requests the full acceptor list.
        if (databaseHelper.getActiveAcceptors().size() != 0 && prefs.getString("todayDate", "").equalsIgnoreCase(AppUtils.getCurrentJalaliDate())) {
            merchants = databaseHelper.getActiveAcceptors();
            showMerchants(merchants);

            // On the cache path, groups are loaded right away; on the network path this happens at
            // the end of the AcceptorList response handling.
            loadAcceptorGroups();
        } else {
            // The request argument is a fixed comma-separated prefix with the customer id appended
            // as its last field.
            webServiceCaller.callWebService(this, RequestType.AcceptorList, false, "2684,17000,-1,0,0," + getCustomerId());
        }

        expandLayout = findViewById(R.id.lytExpand);
        // Starts collapsed, which matches the toggle icon's initial rotation of 0 that
        // animateToggleIcon treats as closed.
        expandLayout.setVisibility(View.GONE);

        scrollView = findViewById(R.id.nested_scroll_view);

        ImageButton toggle = findViewById(R.id.btnToggle);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether to expand is decided by the icon's rotation, not by the layout's
                // visibility, so the two must not be changed independently.
                boolean open = animateToggleIcon(v);
                if (open) {
                    AnimationUtils.expandWithCallback(expandLayout, new AnimationUtils.AnimationCallback() {
                        @Override
                        public void onFinished() {
                            // Scrolling waits for the expand animation to finish so that the
                            // layout's full height is known when scrolling to it.
                            ScrollHelper.scrollToBottom(scrollView, expandLayout);
                        }
                    });
                } else {

                    AnimationUtils.collapse(expandLayout);
                }
            }
        });
    }

    /**
     * Stores the region first, because the GetCity response handler files the fetched cities under
     * selectedRegion. Cities are fetched only when the database has none for this region;
     * otherwise the cached list is read again and shown.
     */
    private void loadCities(String region) {
        selectedRegion = region;
        List<SpinnerItem> cities = databaseHelper.getCities(region);
        if (cities.size() == 0) {
            webServiceCaller.callWebService(Merchant_Activity.this, RequestType.GetCity, false, "IntUsr", "IntPass", "0", region);
        } else {
            showCities(databaseHelper.getCities(selectedRegion));
        }
    }

    /**
     * Refetches groups when none are stored or when the "GetAcptrGrpToday" preference differs from
     * the current date string; otherwise the stored groups are shown.
     */
    private void loadAcceptorGroups() {
        if (databaseHelper.getAcceptorGroups().size() == 0 || (!prefs.getString("GetAcptrGrpToday", "").equalsIgnoreCase(AppUtils.getCurrentJalaliDate()))) {
            webServiceCaller.callWebService(this, RequestType.GetAllAcptrGrp, false, "");
        } else {
            showGroups(databaseHelper.getAcceptorGroups());
        }

        // The progress bar is hidden as soon as the groups are requested or shown, without waiting
        // for a network reply.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Turns spinner positions into ids through the matching lists. For example, city spinner at
     * position 2 gives cities.get(2).getId(), while an empty spinner or position 0 gives "-1".
     * This relies on each list being set together with its spinner's adapter in the show methods.
     */
    private void updateSelectedIds() {
        if (regionSpinner.getCount() == 0 || regionSpinner.getSelectedItemPosition() == 0) {
            regionId = "-1";
        } else {
            regionId = regions.get(regionSpinner.getSelectedItemPosition()).getId();
        }

        if (citySpinner.getCount() == 0 || citySpinner.getSelectedItemPosition() == 0) {
            cityId = "-1";
        } else {
            cityId = cities.get(citySpinner.getSelectedItemPosition()).getId();
        }

        if (groupSpinner.getCount() == 0 || groupSpinner.getSelectedItemPosition() == 0) {
            groupId = "-1";
        } else {
            groupId = groups.get(groupSpinner.getSelectedItemPosition()).getId();
        }
    }

    /**
     * Assumes position is within regions, which holds while regions is the list behind the region
     * spinner's adapter.
     */
    private String getRegionId(int position) {
        return regions.get(position).getId();
    }

    /**
     * Recomputes the filter ids from the spinners, then queries the database. The picker values
     * are passed as strings, so a range of 5 to 20 is sent as "5" and "20". The kind flag goes
     * straight through to searchAcceptors.
     */
    private void loadMerchants(boolean kind) {

        updateSelectedIds();
        merchants = databaseHelper.searchAcceptors(searchText, String.valueOf(fromPicker.getValue()),
                String.valueOf(toPicker.getValue()), regionId, cityId, groupId, kind);
        showMerchants(merchants);
    }

    /**
     * Besides showing the spinner, the new adapter fires the selection listener from initialize,
     * which reloads merchants and may request regions.
     */
    private void showGroups(List<SpinnerItem> result) {
        groupSpinner.setVisibility(View.VISIBLE);
        groupAdapter = new SimpleTextAdapter(this, result);
        groupSpinner.setAdapter(groupAdapter);
        // Keeps a reference to the given list rather than a copy, so later clearing of groups also
        // empties what the adapter was built with.
        groups = result;
    }

    private void showCities(List<SpinnerItem> result) {
        citySpinner.setVisibility(View.VISIBLE);
        cityAdapter = new SimpleTextAdapter(this, result);
        citySpinner.setAdapter(cityAdapter);
        cities = result;
    }

    /**
     * Builds a fresh adapter over the given list, then mirrors the same elements into
     * displayedMerchants. An empty list yields an empty adapter and an empty copy.
     */
    private void showMerchants(List<TransactionRecord> merchantList) {
        merchantAdapter = new MerchantAdapter(merchantList, this);
        this.merchantList.setAdapter(merchantAdapter);
        merchantAdapter.notifyDataSetChanged();
        if (displayedMerchants.size() > 0) {
            displayedMerchants.clear();
        }
        for (int i = 0; i < merchantList.size(); i++) {
            displayedMerchants.add(merchantList.get(i));
        }
    }

    /**
     * Unlike the group and city versions, this leaves the region spinner's visibility unchanged.
     */
    private void showRegions(List<SpinnerItem> result) {
        regionAdapter = new SimpleTextAdapter(this, result);
        regionSpinner.setAdapter(regionAdapter);
        regions = result;
    }

    /**
     * Handles SOAP replies; the request type comes from apiService.getAction(). Any exception
     * while parsing, such as a missing field index, is caught and shown as the generic error
     * toast. A null result is ignored silently.
     */
    @Override
    public void onResult(Object result) {

        if (result != null) {
            try {
                SoapObject soapObject = (SoapObject) result;
                // Response parts are separated by '•', records by '$' and fields by '#'
                String[] responseArray = soapObject.getProperty("pubFunRequestResult").
                        toString().trim().split("•");

                // A reply that fails the validator ends the session through logout, and nothing
                // further is parsed.
                if (!ResponseValidator.isNot400Response(responseArray)) {
                    ResponseValidator.logout(this);
                    return;
                }
                if (apiService.getAction() == RequestType.AcceptorList) {

                    // The first '•' part is split on commas, and the fourth comma field holds the
                    // records. Records are separated by '$' and fields within a record by '#'.
                    // With fewer than four comma fields, indexing below throws and the error toast
                    // is shown.
                    String[] mainArray = responseArray[0].trim().split(",");

                    if (merchants.size() > 0) {
                        merchants.clear();
                    }

                    if (mainArray[3].length() > 0) {

                        String[] dataArray = mainArray[3].split("\\$");

                        if (dataArray.length > 0) {
                            for (int i = 0; i < dataArray.length; i++) {

                                String str = dataArray[i];

                                TransactionRecord record = new TransactionRecord();

                                String[] tempArray = str.split("#");

                                // Records with fewer than 13 '#' fields are skipped, and any
                                // fields after the thirteenth are ignored.
                                if (tempArray.length > 0 && tempArray.length >= 13) {
                                    record.setBankName(tempArray[0]);
                                    record.setAccountNo(tempArray[1]);
                                    record.setAmount(tempArray[2]);
                                    record.setTraceNo(tempArray[3]);
                                    record.setTerminal(tempArray[4]);
                                    record.setCardNo(tempArray[5]);
                                    record.setMerchantName(tempArray[6]);
                                    record.setStatusCode(tempArray[7]);
                                    record.setMessage(tempArray[8]);
                                    record.setReference(tempArray[9]);
                                    record.setBalance(tempArray[10]);
                                    record.setReceiptNo(tempArray[11]);
                                    // Only the exact text "1" (case-insensitive) marks a record
                                    // successful; any other value leaves the record's default.
                                    if (tempArray[12].equalsIgnoreCase("1")) {
                                        record.setSuccessful(true);
                                    }
                                    merchants.add(record);
                                }
                            }
                            // The stored acceptors are replaced only when at least one record
                            // parsed, so a reply with only malformed records keeps the old rows.
                            if (merchants.size() > 0) {
                                databaseHelper.replaceAcceptors(merchants);
                            }
                        }
                        // The displayed list is read back from the database rather than taken from
                        // the parsed records. The date stamp then makes later visits on the same
                        // date use the cache, even if nothing parsed.
                        merchants = databaseHelper.getActiveAcceptors();
                        showMerchants(merchants);
                        prefsEditor.putString("todayDate", AppUtils.getCurrentJalaliDate()).apply();

                    } else {
                        // An empty record field shows the stored list without stamping the date,
                        // so the next visit requests the list again.
                        merchants = databaseHelper.getActiveAcceptors();
                        showMerchants(merchants);
                    }
                    // Groups are requested after the acceptor list in both branches, which starts
                    // the group, then region, then city chain.
                    loadAcceptorGroups();

                } else if (apiService.getAction() == RequestType.GetRegion) {

                    // Requires more than one '•' part. Entries come from the first part split on
                    // '$', starting at index 2, so the first two entries are skipped. For example,
                    // 5 entries give 3 regions plus the header, 4 items in all.
                    Toast t;
                    if (responseArray.length > 1) {
                        String[] mainArray = responseArray[0].trim().split("\\$");

                        if (regions.size() > 0) {
                            regions.clear();
                        }

                        // The header has a name but no id and sits at index 0, which is why
                        // position 0 in the region spinner means "no region".
                        SpinnerItem header = new SpinnerItem();
                        header.setName(getString(R.string.pickProvince));
                        regions.add(header);
                        for (int i = 2; i < mainArray.length; i++) {
                            SpinnerItem item = new SpinnerItem();
                            String[] tempArray = mainArray[i].split("#");
                            // Region entries carry the id in field 0 and the name in field 1.
                            item.setId(tempArray[0]);
                            item.setName(tempArray[1]);
                            regions.add(item);
                        }
                        // The list stored in the database includes the header item.
                        databaseHelper.replaceRegions(regions);
                        showRegions(regions);

                    } else {
                        t = Toast.makeText(getApplicationContext(), "عدم دریافت اطلاعات از سرور", Toast.LENGTH_LONG);
                        t.show();
                    }
                } else if (apiService.getAction() == RequestType.GetCity) {

                    // Uses the same layout as regions: more than one '•' part and entries from
                    // index 2. City entries, however, take the id from field 1 and the name from
                    // field 2.
                    Toast t;
                    if (responseArray.length > 1) {
                        String[] mainArray = responseArray[0].trim().split("\\$");

                        if (cities.size() > 0) {
                            cities.clear();
                        }

                        SpinnerItem header = new SpinnerItem();
                        header.setName(this.getResources().getString(R.string.selectCity));
                        cities.add(header);
                        for (int i = 2; i < mainArray.length; i++) {
                            SpinnerItem item = new SpinnerItem();
                            String[] tempArray = mainArray[i].split("#");
                            item.setId(tempArray[1]);
                            item.setName(tempArray[2]);
                            cities.add(item);
                        }
                        // Stored under selectedRegion, the region most recently passed to
                        // loadCities.
                        databaseHelper.insertCities(cities, selectedRegion);
                        showCities(cities);
                    } else {
                        t = Toast.makeText(getApplicationContext(), "عدم دریافت اطلاعات از سرور", Toast.LENGTH_LONG);
                        t.show();
                    }
                } else if (apiService.getAction() == RequestType.GetAllAcptrGrp) {
                    // An empty first part returns without a toast, leaving the previous groups in
                    // place.
                    String allData = responseArray[0].trim();

                    if (allData.length() <= 0) {
                        return;
                    }

                    String[] mainArray = allData.split("\\$");

                    if (groups.size() > 0) {
                        groups.clear();
                    }


                    // Entries again start at index 2, but here field 0 is the name and field 1 the
                    // id, the reverse of the region layout.
                    if (mainArray.length > 0) {
                        SpinnerItem header = new SpinnerItem();
                        header.setName(this.getResources().getString(R.string.selectAcceptorGroup));
                        groups.add(header);

                        for (int i = 2; i < mainArray.length; i++) {
                            SpinnerItem item = new SpinnerItem();
                            String[] tempArray = mainArray[i].split("#");
                            item.setName(tempArray[0]);
                            item.setId(tempArray[1]);
                            groups.add(item);
                        }
                        databaseHelper.replaceAcceptorGroups(groups);
                        showGroups(groups);
                        // Stamps the date so loadAcceptorGroups serves the stored groups for the
                        // rest of the same date.
                        prefsEditor.putString("GetAcptrGrpToday", AppUtils.getCurrentJalaliDate()).apply();

                    } else {
                        Toast t;
                        t = Toast.makeText(getApplicationContext(), "عدم دریافت اطلاعات از سرور", Toast.LENGTH_LONG);
                        t.show();
                    }
                } else if (apiService.getAction() == RequestType.AcceptorList_Filter) {
                    String[] mainArray = responseArray[0].trim().split(",");

                    // A "0" there hides the list and shows the no-result layout.
                    if (!mainArray[2].split("#")[0].equalsIgnoreCase("0")) {

                        String[] dataArray = mainArray[3].split("\\$");
                        if (dataArray.length > 0) {

                            if (merchants.size() > 0) {
                                merchants.clear();
                            }
                            for (int i = 0; i < dataArray.length; i++) {
                                String str = dataArray[i];
                                TransactionRecord record = new TransactionRecord();
                                String[] tempArray = str.split("#");
                                if (tempArray.length > 0 && tempArray.length == 12) {
                                    record.setBankName(tempArray[0]);
                                    record.setAccountNo(tempArray[1]);
                                    record.setAmount(tempArray[2]);
                                    record.setTraceNo(tempArray[3]);
                                    record.setTerminal(tempArray[4]);
                                    record.setCardNo(tempArray[5]);
                                    record.setMerchantName(tempArray[6]);
                                    record.setStatusCode(tempArray[7]);
                                    record.setMessage(tempArray[8]);
                                    record.setReference(tempArray[9]);
                                    record.setBalance(tempArray[10]);
                                    record.setReceiptNo(tempArray[11]);
                                    merchants.add(record);
                                }
                            }
                        }
                    } else {
                        noResultLayout.setVisibility(View.VISIBLE);
                        merchantList.setVisibility(View.GONE);
                    }
                    // Reached in both branches; an empty merchants list also shows the no-result
                    // layout.
                    if (merchants.size() > 0) {

                        merchantAdapter = new MerchantAdapter(merchants, this);
                        merchantList.setAdapter(merchantAdapter);
                        merchantAdapter.notifyDataSetChanged();
                    } else {
                        noResultLayout.setVisibility(View.VISIBLE);
                        merchantList.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "عدم دریافت اطلاعات از سرور", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same parsing as onResult, for replies delivered as plain strings with the request type
     * passed in. Any exception shows the generic error toast, and a null response is ignored.
     */
    @Override
    public void onResponse(String response, RequestType responseType) {

        if (response != null) {
            try {
                String[] responseArray = response.trim().split("•");

                if (!ResponseValidator.isNot400Response(responseArray)) {
                    ResponseValidator.logout(this);
                    return;
                }
                if (responseType == RequestType.AcceptorList) {

                    String[] mainArray = responseArray[0].trim().split(",");

                    if (merchants.size() > 0) {
                        merchants.clear();
                    }

                    if (mainArray[3].length() > 0) {

                        String[] dataArray = mainArray[3].split("\\$");

                        if (dataArray.length > 0) {
                            for (int i = 0; i < dataArray.length; i++) {

                                String str = dataArray[i];

                                TransactionRecord record = new TransactionRecord();

                                String[] tempArray = str.split("#");

                                if (tempArray.length > 0 && tempArray.length >= 13) {
                                    record.setBankName(tempArray[0]);
                                    record.setAccountNo(tempArray[1]);
                                    record.setAmount(tempArray[2]);
                                    record.setTraceNo(tempArray[3]);
                                    record.setTerminal(tempArray[4]);
                                    record.setCardNo(tempArray[5]);
                                    record.setMerchantName(tempArray[6]);
                                    record.setStatusCode(tempArray[7]);
                                    record.setMessage(tempArray[8]);
                                    record.setReference(tempArray[9]);
                                    record.setBalance(tempArray[10]);
                                    record.setReceiptNo(tempArray[11]);
                                    if (tempArray[12].equalsIgnoreCase("1")) {
                                        record.setSuccessful(true);
                                    }
                                    merchants.add(record);
                                }
                            }
                            if (merchants.size() > 0) {
                                databaseHelper.replaceAcceptors(merchants);
                            }
                        }
                        merchants = databaseHelper.getActiveAcceptors();
                        showMerchants(merchants);
                        prefsEditor.putString("todayDate", AppUtils.getCurrentJalaliDate()).apply();

                    } else {
                        merchants = databaseHelper.getActiveAcceptors();
                        showMerchants(merchants);
                    }
                    loadAcceptorGroups();

                } else if (responseType == RequestType.GetRegion) {

                    // Logs the second '•' part, or an empty string when the reply has only one
                    // part.
                    Log.i("Merchant_Activity", "IonResponse: " + (responseArray.length > 1 ? responseArray[1] : ""));
                    Toast t;
                    if (responseArray.length > 1) {
                        String[] mainArray = responseArray[0].trim().split("\\$");

                        if (regions.size() > 0) {
                            regions.clear();
                        }

                        SpinnerItem header = new SpinnerItem();
                        header.setName(getString(R.string.pickProvince));
                        regions.add(header);
                        for (int i = 2; i < mainArray.length; i++) {
                            SpinnerItem item = new SpinnerItem();
                            String[] tempArray = mainArray[i].split("#");
                            item.setId(tempArray[0]);
                            item.setName(tempArray[1]);
                            regions.add(item);
                        }
                        databaseHelper.replaceRegions(regions);
                        showRegions(regions);

                    } else {
                        t = Toast.makeText(getApplicationContext(), "عدم دریافت اطلاعات از سرور", Toast.LENGTH_LONG);
                        t.show();
                    }
                } else if (responseType == RequestType.GetCity) {

                    Toast t;
                    if (responseArray.length > 1) {
                        String[] mainArray = responseArray[0].trim().split("\\$");

                        if (cities.size() > 0) {
                            cities.clear();
                        }

                        SpinnerItem header = new SpinnerItem();
                        header.setName(this.getResources().getString(R.string.selectCity));
                        cities.add(header);
                        for (int i = 2; i < mainArray.length; i++) {
                            SpinnerItem item = new SpinnerItem();
                            String[] tempArray = mainArray[i].split("#");
                            item.setId(tempArray[1]);
                            item.setName(tempArray[2]);
                            cities.add(item);
                        }
                        // As in onResult, cities are filed under the region last passed to
                        // loadCities, not under an id read from the reply.
                        databaseHelper.insertCities(cities, selectedRegion);
                        showCities(cities);
                    } else {
                        t = Toast.makeText(getApplicationContext(), "عدم دریافت اطلاعات از سرور", Toast.LENGTH_LONG);
                        t.show();
                    }
                } else if (responseType == RequestType.GetAllAcptrGrp) {
                    String allData = responseArray[0].trim();

                    if (allData.length() <= 0) {
                        return;
                    }

                    String[] mainArray = allData.split("\\$");

                    if (groups.size() > 0) {
                        groups.clear();
                    }


                    if (mainArray.length > 0) {
                        SpinnerItem header = new SpinnerItem();
                        header.setName(this.getResources().getString(R.string.selectAcceptorGroup));
                        groups.add(header);

                        for (int i = 2; i < mainArray.length; i++) {
                            SpinnerItem item = new SpinnerItem();
                            String[] tempArray = mainArray[i].split("#");
                            item.setName(tempArray[0]);
                            item.setId(tempArray[1]);
                            groups.add(item);
                        }
                        databaseHelper.replaceAcceptorGroups(groups);
                        showGroups(groups);
                        prefsEditor.putString("GetAcptrGrpToday", AppUtils.getCurrentJalaliDate()).apply();

                    } else {
                        Toast t;
                        t = Toast.makeText(getApplicationContext(), "عدم دریافت اطلاعات از سرور", Toast.LENGTH_LONG);
                        t.show();
                    }
                } else if (responseType == RequestType.AcceptorList_Filter) {
                    String[] mainArray = responseArray[0].trim().split(",");

                    // Same "results present" test as the SOAP path: the first '#' field of the
                    // third comma field must not be "0".
                    if (!mainArray[2].split("#")[0].equalsIgnoreCase("0")) {

                        String[] dataArray = mainArray[3].split("\\$");
                        if (dataArray.length > 0) {

                            if (merchants.size() > 0) {
                                merchants.clear();
                            }
                            for (int i = 0; i < dataArray.length; i++) {
                                String str = dataArray[i];
                                TransactionRecord record = new TransactionRecord();
                                String[] tempArray = str.split("#");
                                if (tempArray.length > 0 && tempArray.length == 12) {
                                    record.setBankName(tempArray[0]);
                                    record.setAccountNo(tempArray[1]);
                                    record.setAmount(tempArray[2]);
                                    record.setTraceNo(tempArray[3]);
                                    record.setTerminal(tempArray[4]);
                                    record.setCardNo(tempArray[5]);
                                    record.setMerchantName(tempArray[6]);
                                    record.setStatusCode(tempArray[7]);
                                    record.setMessage(tempArray[8]);
                                    record.setReference(tempArray[9]);
                                    record.setBalance(tempArray[10]);
                                    record.setReceiptNo(tempArray[11]);
                                    merchants.add(record);
                                }
                            }
                        }
                    } else {
                        noResultLayout.setVisibility(View.VISIBLE);
                        merchantList.setVisibility(View.GONE);
                    }
                    if (merchants.size() > 0) {

                        merchantAdapter = new MerchantAdapter(merchants, this);
                        merchantList.setAdapter(merchantAdapter);
                        merchantAdapter.notifyDataSetChanged();
                    } else {
                        noResultLayout.setVisibility(View.VISIBLE);
                        merchantList.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "عدم دریافت اطلاعات از سرور", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default back handling; the home menu button reaches this same
        // path.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, which finds every view by id.
        setContentView(R.layout.activity_merchant);
        initialize();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.spinner_merchant, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Collapses the filter panel, then switches modes. Turning favourites on lists kind
            // "1" acceptors matching only searchText, ignoring region, city, group and range.
            // Turning it off reruns the full filtered query.
            case R.id.favourite_merchant:

                AnimationUtils.collapse(expandLayout);

                if (!favouritesOnly) {
                    merchants = databaseHelper.getAcceptorsByKind("1", searchText);
                    showMerchants(merchants);
                    favouritesOnly = true;
                    // The icon is switched in both directions to show the current mode.
                    item.setIcon(getResources().getDrawable(R.drawable.ic_star_border_white_24dp));
                } else {
                    loadMerchants(false);
                    favouritesOnly = false;
                    item.setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Only delegates; all setup happens in onCreate.
        super.onStart();
    }

    // Rotates the toggle icon; returns true when it was turned to the expanded position
    public boolean animateToggleIcon(View toggleIcon) {

        // The decision uses the rotation at the moment of the click. A click during a running
        // animation reads a value between 0 and 180, so it counts as open, rotates back to 0 and
        // returns false.
        float currentRotation = toggleIcon.getRotation();

        ViewPropertyAnimator propertyAnimator = toggleIcon.animate().setDuration(200);
        boolean afterAnimatingToggleIcon;

        // Only an exact rotation of 0 counts as closed; any other angle is treated as open.
        if (currentRotation == 0) {
            propertyAnimator.rotation(180);
            afterAnimatingToggleIcon = true;
        } else {
            propertyAnimator.rotation(0);
            afterAnimatingToggleIcon = false;

        }
        // True tells the click handler to expand the filter panel; false tells it to collapse it.
        return afterAnimatingToggleIcon;
    }

}
