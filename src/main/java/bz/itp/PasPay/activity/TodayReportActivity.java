/*
 * Shows the current customer's card transactions as a list split into sections, with filters, and
 * shows the account's remaining balance. onCreate fills the shared `reports` list from the local
 * database or from an intent extra, builds the sections and wires the filter widgets. onStart then
 * asks the web service for today's purchases, or only for the balance. Replies arrive in onResult
 * or onResponse, which pass them to parseReportResponse; it refills `reports` and rebuilds the
 * pinned-section adapter that ReportAdapter draws from. The filter values are plain string fields
 * that buildTrnReportParams joins into one comma-separated request, and tapping a row opens a
 * detail dialog that can save itself as an image.
 */
package bz.itp.PasPay.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import bz.itp.PasPay.classes.customObject.Terminal;
import bz.itp.PasPay.classes.ScrollHelper;
import bz.itp.PasPay.classes.AnimationUtils;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.TerminalAdapter;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.adapter.spinner.TextItemAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.adapter.spinner.AcceptorSpinnerAdapter;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.responses.ServerResponse;
import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.daasuu.cat.CountAnimationTextView;
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.wang.avi.AVLoadingIndicatorView;

import dev.dworks.libs.astickyheader.SimpleSectionedListAdapter;
import dev.dworks.libs.astickyheader.ui.PinnedSectionListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class TodayReportActivity extends BaseActivity implements SoapCallback, View.OnClickListener, ResponseListener
{
    AVLoadingIndicatorView loadingIndicator;
    ProgressBar progressBar;
    private LinearLayout resultLayout;
    private View noResultLayout;
    private PinnedSectionListView listView;
    private ArrayList<SimpleSectionedListAdapter.Section> sectionItems;
    private ReportAdapter listAdapter;
    /**
     * Last list-end position that set reachedListEnd, so that scrolling around the same end of the
     * list does not trigger it again.
     */
    private int lastScrollPosition;
    /**
     * Parallel arrays filled by buildSections: sectionTitles[i] is a header's text and
     * sectionPositions[i] is the index in reports where that section starts. Both must have the
     * same length, because setupSectionAdapter pairs them by index.
     */
    private String[] sectionTitles;
    private int[] sectionPositions;
    private ImageButton shareButton,printButton;
    View expandLayout;
    NestedScrollView scrollView;
    private Dialog dialog;
    /**
     * dialogShowing stops a second detail dialog from opening. fromReportList marks a list passed
     * in by intent, so onStart does not fetch today's report. reachedListEnd is set by the scroll
     * listener and read by parseReportResponse. reportLoaded is set once sections are built, so
     * onStart does not fetch again on later starts.
     */
    private boolean dialogShowing= false, fromReportList= false, reachedListEnd= false,reportLoaded=false;

    private Spinner acceptorSpinner,terminalSpinner,trnTypeSpinner,trnStateSpinner,taStateSpinner;
    private List<TransactionRecord> accounts;
    private List<Terminal> terminals;
    /**
     * The acceptor and terminal spinners place accounts[k] and terminals[k] at position k+1, as
     * their listeners read position-1, so position 0 means no selection.
     */
    private AcceptorSpinnerAdapter accountAdapter; private TextItemAdapter trnTypeAdapter,taStateAdapter;private TerminalAdapter terminalAdapter;
    /**
     * Index in this array is the trnTypeSpinner position, which its listener maps to a code: 0
     * gives "2-103", 1 gives "2", 2 gives "103", and 3 gives "21".
     */
    private String[] trnTypeLabels= {"نوع تراکنش","خرید","پرداخت قبض و خرید شارژ","تسویه خرید"};
    private String[] trnStateLabels= {"وضعیت تراکنش","موفق","ناموفق"};
    private String[] taStateLabels= {"وضعیت تسویه","تسویه شده","تسویه نشده"};
    private Button fromDateButton,toDateButton,getReportButton;
    private CheckBox trnStateCheckBox,taStateCheckBox;
    /**
     * Filter codes placed verbatim into the request text. trnStateCode starts as "0" to match
     * trnStateCheckBox, which initialize checks. taStateCode stays empty until its checkbox is
     * toggled or onRestart restores it.
     */
    private String accountCode,terminalCode,trnTypeCode,fromDate,toDate,trnStateCode="0",taStateCode="";
    /**
     * Shared by ReportAdapter, buildSections and the row click listener. onCreate replaces it with
     * a whole new list, and parseReportResponse clears it and refills it in place.
     */
    private List<ServerResponse> reports;
    /**
     * Cleared when the screen is opened from the service extras, so the scroll listener never sets
     * reachedListEnd in that mode.
     */
    private boolean canLoadMore=true;


    /**
     * Opens a Persian date picker set to today's Persian date. On a pick it stores the zero-padded
     * "year/MM/DD" text in fromDate and re-requests the report straight away with all current
     * filters.
     */
    private void pickFromDate()
    {


        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        Log.d(LOG_PREFIX,"from date is => year: "+ year + " month: "+ Integer.parseInt(String.valueOf(monthOfYear+1))+" day: "+ dayOfMonth);
                    // monthOfYear is zero-based, so it gets +1 before padding: monthOfYear 2 and
                    // day 7 give "/03/07" after the year.
                    fromDate= year+ "/"+ padLeft(String.valueOf(monthOfYear+1),2,'0')+ "/"+ padLeft(String.valueOf(dayOfMonth),2,'0');
                    fromDateButton.setText(fromDate);

                    requestTrnReport();

                    }
                },
                datePicker.getPersianYear(),datePicker.getPersianMonth() , datePicker.getPersianDay());

        dpd.show(getFragmentManager(), "fromDateDialog");

    }

    /**
     * Same as pickFromDate, but stores toDate and updates the "to" button before re-requesting the
     * report.
     */
    private void pickToDate()
    {
        // Launch Date Picker Dialog
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        Log.d(LOG_PREFIX,"to date is => year: "+ year + " month: "+ Integer.parseInt(String.valueOf(monthOfYear+1))+" day: "+ dayOfMonth);
                    toDate= year+ "/"+ padLeft(String.valueOf(monthOfYear+1),2,'0')+ "/"+ padLeft(String.valueOf(dayOfMonth),2,'0');
                    toDateButton.setText(toDate);
                        requestTrnReport();
                    }
                },
                datePicker.getPersianYear(),datePicker.getPersianMonth() , datePicker.getPersianDay());

        dpd.show(getFragmentManager(), "toDateDialog");
    }


    /**
     * Shows the result layout when reports has any entries and the empty-state layout otherwise.
     * Exactly one of the two is visible after the call.
     */
    private void updateResultVisibility()
    {
        if (reports.size() > 0)
        {
            noResultLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
        }
        else
            {
            noResultLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Field order is fixed and the values are not escaped. A value that contains a comma would
     * therefore shift every later field of the request.
     */
    private String buildTrnReportParams()
    {
        // customer code, account, terminal, transaction type, transaction state, settlement state, from date, to date
        String params = "2684,23000,0," + getCustomerCode() + "," + accountCode + "," + terminalCode + "," + trnTypeCode + "," + trnStateCode + "," + taStateCode + "," + fromDate + "," + toDate;
        return params;
    }


    /**
     * Uses the same field layout as buildTrnReportParams, but with fixed values: no account or
     * terminal, type "2", no states, and today's date as both bounds, followed by a trailing "#".
     * The result is never empty, so onStart always takes its web-service branch.
     */
    private String buildTodayReportParams()
    {
        // today's purchase transactions of the customer
        String params = "2684,23000," + String.valueOf(0) + "," + getCustomerCode() + "," + "" + "," + "" + "," + "2" + "," + "" + "," + "" + "," + AppUtils.formatJalaliDate(System.currentTimeMillis()) + "," + AppUtils.formatJalaliDate(System.currentTimeMillis())+"#";
        return params;
    }


    /**
     * Restores the default filters. Type "2-103" matches trnTypeSpinner position 0, state "0"
     * matches the checked trnStateCheckBox, and both dates become today's on the fields and the
     * buttons. taStateCode is left unchanged.
     */
    private void resetFilters()
    {
        terminalCode = "";
        accountCode= "";
        trnTypeCode= "2-103";
        trnStateCode = "0";

        fromDate= AppUtils.getCurrentJalaliDate();toDate= AppUtils.getCurrentJalaliDate();
        fromDateButton.setText(AppUtils.getCurrentJalaliDate());
        toDateButton.setText(AppUtils.getCurrentJalaliDate());

        // With exactly one account there is nothing to choose, so its getBankName value is used as
        // the account code from the start.
        if (accounts.size() == 1) //account is only one
            {
            accountCode = accounts.get(0).getBankName();
        }
    }

    /**
     * Shows the loading indicator and then requests the balance for the customer code. The reply
     * branch for GetAccRemAmount in onResult or onResponse hides the indicator in its finally
     * block.
     */
    private void requestAccountBalance()

    {
        showLoading();
        webServiceCaller.callWebService(this, RequestType.GetAccRemAmount, false, new String[]{"user", "pass", "IntUsr", "IntPass", getCustomerCode(), ""});
    }

    /**
     * Must run after setContentView, because it looks up views. It creates the helpers
     * (apiService, webServiceCaller, databaseHelper, serviceHelper) and the empty reports list that every
     * later method relies on, and it sets up the views.
     */
    private void initialize()
    {
        apiService = new SoapTask(this);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        reports = new ArrayList<>();
        databaseHelper = new PasPayDatabaseHelper(this);
        serviceHelper=new DialogHelper(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        TextView toolbarTitle = findViewById(R.id.tvTitle);
        toolbarTitle.setText(R.string.transactions);

        progressBar = findViewById(R.id.progressBar);
        resultLayout = findViewById(R.id.layoutReportResult);
        // The result list stays hidden and the empty-state view stays shown until buildSections or
        // updateResultVisibility sees data.
        resultLayout.setVisibility(View.GONE);
        noResultLayout = findViewById(R.id.lytNoResult);
        noResultLayout.setVisibility(View.VISIBLE);
        listView = findViewById(R.id.pinnedList);
        sectionItems = new ArrayList<SimpleSectionedListAdapter.Section>();
        // Not set on the list directly; setupSectionAdapter wraps it in a
        // SimpleSectionedListAdapter each time sections are rebuilt.
        listAdapter = new ReportAdapter(this);


        findViewById(R.id.btnSyncCreditValue).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestAccountBalance();
            }
        });
        loadingIndicator = findViewById(R.id.remAmtAvi);



        acceptorSpinner= findViewById(R.id.spAcceptorCode);
        terminalSpinner= findViewById(R.id.spTerminalCode);
        trnTypeSpinner= findViewById(R.id.spTrnType);
        trnStateSpinner= findViewById(R.id.spTrnState);
        taStateSpinner= findViewById(R.id.spTaStateType);

        fromDateButton= findViewById(R.id.btnFromDate);
        fromDateButton.setTypeface(vazirBoldFont);
        // Placeholder captions are shown until a date is picked or resetFilters writes today's
        // date.
        fromDateButton.setOnClickListener(this);fromDateButton.setText("از تاریخ");
        toDateButton= findViewById(R.id.btnToDate);
        toDateButton.setTypeface(vazirBoldFont);
        toDateButton.setOnClickListener(this);toDateButton.setText("تا تاریخ");
        getReportButton= findViewById(R.id.btnGetReport);
        getReportButton.setOnClickListener(this);
        trnStateCheckBox= findViewById(R.id.chBox_TrState0);
        // Checked from the start so that the box matches the initial trnStateCode value "0".
        trnStateCheckBox.setChecked(true);
        taStateCheckBox= findViewById(R.id.chBox_TaState0);



        expandLayout = findViewById(R.id.lytExpand1);
        // The filter panel starts collapsed; the toggle button expands and collapses it.
        expandLayout.setVisibility(View.GONE);
        scrollView = findViewById(R.id.nested_scroll_view);

        // Toggle animation
        ImageButton toggleButton = findViewById(R.id.btnToggle1);
        toggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // toggleExpandRotation flips the arrow and reports the new direction. When
                // expanding, the scroll to the bottom waits for the expand animation to finish, so
                // the scroll reaches the panel's full height.
                boolean expand = toggleExpandRotation(v);
                if (expand)
                    {
                    AnimationUtils.expandWithCallback(expandLayout, new AnimationUtils.AnimationCallback()
                    {
                        @Override
                        public void onFinished()
                        {
                            ScrollHelper.scrollToBottom(scrollView, expandLayout);
                        }
                    });
                }
                else
                    {
                    AnimationUtils.collapse(expandLayout);
                }
            }
        });



    }

    /**
     * Loads the customer's accounts and terminals from the database and then builds the spinner
     * adapters. Any exception is only printed, leaving the spinners without adapters.
     */
    private void loadFilterData()
    {
        try
            {
            accounts = databaseHelper.getAcceptors(getCustomerCode());
            terminals = databaseHelper.getTerminals(getCustomerCode());
            setupFilterAdapters();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the filtered report request built from the current filter fields. Unlike
     * requestAccountBalance it does not show the loading indicator first.
     */
    private void requestTrnReport()
    {
        webServiceCaller.callWebService(TodayReportActivity.this, RequestType.GetTrnReport, false, buildTrnReportParams());
    }

    /**
     * Rebuilds the Section list from sectionPositions and sectionTitles, which buildSections must
     * have filled first. A new SimpleSectionedListAdapter wraps listAdapter on every call, and
     * reportLoaded is set so that onStart stops fetching today's report.
     */
    private void setupSectionAdapter()
    {
        // The old sections are removed so that a rebuild does not keep headers from the previous
        // data.
        if (sectionItems.size() > 0)
            sectionItems.clear();
        for (int i = 0; i < sectionPositions.length; i++)
            sectionItems.add(new SimpleSectionedListAdapter.Section(sectionPositions[i], sectionTitles[i]));

        SimpleSectionedListAdapter sectionAdapter = new SimpleSectionedListAdapter(TodayReportActivity.this, listAdapter, R.layout.list_item_report_header, R.id.tvHeaderDate);

                sectionAdapter.setSections(sectionItems.toArray(new SimpleSectionedListAdapter.Section[0]));

        listView.setAdapter(sectionAdapter);
        listAdapter.notifyDataSetChanged();
        reportLoaded= true;


    }

    /**
     * Marks the current reports as viewed in the database and reverses the list in place before
     * the sections are built. It runs once, from onCreate, after reports has been chosen.
     */
    private void refreshReportList()
    {
        databaseHelper.markReportsViewed(reports);
        Collections.reverse(reports);
        buildSections();
        updateResultVisibility();
    }

    /**
     * Uses INVISIBLE rather than GONE, so the dialog keeps its layout while the buttons are left
     * out of a saved image.
     */
    private void setShareButtonsVisible(boolean visible)
        {
        shareButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        printButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Attaches an adapter to each of the five spinners, preselects position 1 of the
     * transaction-state spinner, then applies resetFilters. Exceptions are only printed.
     */
    private void setupFilterAdapters()
    {
        try
            {
            accountAdapter = new AcceptorSpinnerAdapter(this, accounts);
            terminalAdapter = new TerminalAdapter(this, terminals);
            trnTypeAdapter = new TextItemAdapter(this, trnTypeLabels);
            TextItemAdapter trnStateAdapter = new TextItemAdapter(this, trnStateLabels);
            taStateAdapter = new TextItemAdapter(this, taStateLabels);

            acceptorSpinner.setAdapter(accountAdapter);
            terminalSpinner.setAdapter(terminalAdapter);
            trnTypeSpinner.setAdapter(trnTypeAdapter);
            trnStateSpinner.setAdapter(trnStateAdapter);
            taStateSpinner.setAdapter(taStateAdapter);
            trnStateSpinner.setSelection(1, true);

            resetFilters();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Expects comma-separated text in which field 1 is "23000" and field 3 holds the records; text
     * of 10 characters or fewer is treated as an error. Records are separated by '$' and have 13
     * '#'-separated fields each. Too few fields throw an index exception, and a non-numeric code
     * throws NumberFormatException; both are caught in the callers, leaving reports with only the
     * records parsed before the failure.
     */
    private void parseReportResponse(String response)
    {
        if (response.length() > 10)
        {
            String[] partsAll = response.split(",");
            String mvalue = partsAll[1];
            switch (mvalue)
            {
                case "23000":
                    // records are separated by '$' and their fields by '#'
                    String[] accsounts = partsAll[3].split("\\$");
                    // Cleared before parsing, so a reply replaces the current list instead of
                    // being appended to it.
                    reports.clear();

                    // An empty record field still splits into one empty string ("".split gives
                    // [""]), so this test keeps that case from being parsed as a record.
                    if (accsounts.length > 0 && !accsounts[0].isEmpty())
                        for (int i = 0; i < accsounts.length; i++)
                        {
                            String[] mPart = accsounts[i].split("#");
                            ServerResponse item = new ServerResponse();

                            item.setFullName(mPart[0]);
                            item.setAccountNumber(mPart[1]);
                            item.setTrackingCode(mPart[2]);
                            item.setDetails(mPart[3]);
                            item.setReceiptText(mPart[4]);
                            item.setAmount(mPart[5]);
                            item.setApprovedCode(Integer.parseInt(mPart[6]));
                            item.setReferenceNumber(mPart[7]);
                            item.setToken(mPart[8]);
                            item.setDateTime(mPart[9]);
                            item.setProgressCode(Integer.parseInt(mPart[10]));
                            item.setState(Integer.parseInt(mPart[11]));
                            item.setPan(mPart[12]);
                            // The bank name is not read from the reply; it is set to the customer
                            // code.
                            item.setBankName(getCustomerCode());
                            reports.add(item);

                        }

                    // buildSections only runs when there is data; the empty case is still covered
                    // by the updateResultVisibility call below.
                    if (reports.size() > 0)
                        buildSections();

                    // The end-of-report message appears only after the user has scrolled to the
                    // list's end and more than 15 records came back.
                    if (reachedListEnd && reports.size()>15)
                    {
                        serviceHelper.showMessageWithButton("اطلاعات","پایان گزارش", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                serviceHelper.dismissDialog();
                            }
                        },"بازگشت");
                    }

                    updateResultVisibility();

                    break;
                default:
                    // Any other marker in field 1 shows the error dialog, whose button leaves the
                    // screen.
                    showLoadError();
                    break;
            }
        }
        else
            {
            showLoadError();
        }
    }


    /**
     * Starts a new section each time a record's token differs, ignoring case, from the record
     * before it. Only runs of equal tokens are grouped: tokens [A, A, B, A] give titles [A, B, A]
     * at positions [0, 2, 3]. With an empty list it only shows the empty-state view.
     */
    private void buildSections()
    {
        // POPULATE THE SECTIONS FROM EACH TRANSACTION TIME OF LIST
        List<String> listTokens = new ArrayList<>();
        List<Integer> listPositions = new ArrayList<>();

        String tempToken="";
        if(reports.size() >0)
        {
            //get first token from list & show label in header of list
            tempToken= reports.get(0).getToken();
            listTokens.add(tempToken); //add first token to sections
            listPositions.add(0);//first position
            // The loop starts at index 0, which matches tempToken and so adds no extra section.
            for (int i = 0; i < reports.size(); i++)//for each item in list
                {
                ServerResponse item = reports.get(i);
                if (!tempToken.equalsIgnoreCase(item.getToken()))//compare two tokens period
                {
                    tempToken= item.getToken(); //get new section header
                    listTokens.add(tempToken);
                    listPositions.add(i);//new position
                }
            }

            sectionTitles = listTokens.toArray(new String[listTokens.size()]);
            sectionPositions = new int[listPositions.size()];
            for(int i=0;i<listPositions.size();i++)
            {
                sectionPositions[i] = listPositions.get(i);
            }

            // Both visibility changes are made here as well as in updateResultVisibility, because
            // parseReportResponse calls this method directly.
            noResultLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            setupSectionAdapter();
        }
        else {
            noResultLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Animates the counter from 0 to the amount over 1.5 seconds, with thousands separators. Any
     * text that Integer.parseInt rejects, including values above 2147483647 such as "12345678901",
     * falls back to static text from AppUtils.addThousandSeparators.
     */
    private void showRemainAmount(String remainAmount)
            {

        CountAnimationTextView tvRemain = findViewById(R.id.tvRemain);
        tvRemain.setTypeface(vazirBoldFont);
        try {
            tvRemain.setDecimalFormat(new DecimalFormat("###,###,###,###"));
            tvRemain.setAnimationDuration(1500);
            tvRemain.countAnimation(0, Integer.parseInt(remainAmount));
        } catch (Exception e) {
            e.printStackTrace();
            tvRemain.setText(AppUtils.addThousandSeparators(remainAmount));
        }

    }





    /**
     * Builds a new Dialog on every call and stores it in the dialog field, which the button
     * listeners read. The map keys are the ones filled by the row click listener. Any exception is
     * logged, and the dialog is then not shown.
     */
    private void showTrnDialog(HashMap<String, String> item, int taState, boolean showSharePrint)
            {

        try
            {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    dialogShowing= false;
                }
            });
            dialog.setContentView(R.layout.trn_diaolg);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations  = R.style.dialogAnimation;


            // The caller passes item.getSequence() as taState; the value 2 hides the settlement
            // and terminal rows. Any other value sets the settlement label and icon from the map's
            // "taState" text: "1", "2" or "0". Other text leaves the layout's default label.
            if (taState == 2)
            {
                dialog.findViewById(R.id.lytCheckout).setVisibility(View.GONE);
                dialog.findViewById(R.id.lytTerminal).setVisibility(View.GONE);
            }
            else {
                TextView tvTaState = dialog.findViewById(R.id.tvTaState);
                ((TextView) dialog.findViewById(R.id.tv_TerminalCode)).setText(item.get("tCode"));

                // Check Debt
                if ((item.get("taState")).equalsIgnoreCase("1"))
                {
                    tvTaState.setText("در حال واریز");
                    Drawable i = getResources().getDrawable(R.drawable.ic_check_circle_yellow_700_18dp);
                    tvTaState.setCompoundDrawablesWithIntrinsicBounds(i, null, null, null);
                }
                else
                    {
                    if ((item.get("taState")).equalsIgnoreCase("2"))
                    {
                        tvTaState.setText("تسویه شده");
                        Drawable i = getResources().getDrawable(R.drawable.ic_check_circle_green_800_18dp);
                        tvTaState.setCompoundDrawablesWithIntrinsicBounds(i, null, null, null);
                    }
                    else
                        {
                        if ((item.get("taState")).equalsIgnoreCase("0"))
                        {
                            tvTaState.setText("تسویه نشده");
                            Drawable i = getResources().getDrawable(R.drawable.ic_cancel_black_18dp);
                            tvTaState.setCompoundDrawablesWithIntrinsicBounds(i, null, null, null);
                        }
                    }
                }
            }

            ((TextView) dialog.findViewById(R.id.tvAmount)).setText(item.get("amt"));
            ((TextView) dialog.findViewById(R.id.tvRefNumber)).setText(item.get("refNo"));
            ((TextView) dialog.findViewById(R.id.tvTime)).setText(item.get("time"));
            ((TextView) dialog.findViewById(R.id.tvAcceptorPhone)).setText(item.get("acc_tl"));
            ((TextView) dialog.findViewById(R.id.tvAcceptorCode)).setText(item.get("aCode"));
            ((TextView) dialog.findViewById(R.id.tvAcceptorAddress)).setText(item.get("acc_add"));


            // Closing through OK, like cancelling with back or outside, clears dialogShowing, so that
            // the next row tap can open a dialog.
            Button btnOK = dialog.findViewById(R.id.btnOK);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    dialogShowing= false;
                }

            });

            // These fields are reassigned for each dialog, so setShareButtonsVisible always acts
            // on the buttons of the dialog opened most recently.
            shareButton = dialog.findViewById(R.id.btn_trnDialog_Share);
            printButton = dialog.findViewById(R.id.btnbtn_trnDialog_PrtSrc);
            if (showSharePrint)
            {
                setShareButtonsVisible(true);
                printButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Needs the external-storage write permission. Once it is granted, the
                        // buttons are hidden, the dialog's root view is saved as an image with the
                        // flag true, and finally the buttons are shown again even if saving
                        // throws.
                        Permissions.check(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                            @Override
                            public void onGranted()
                            {
                                try
                                    {
                                    setShareButtonsVisible(false);
                                    serviceHelper.saveViewAsImage(dialog.getWindow().getDecorView().getRootView(), true);
                                }
                                catch (Throwable e)
                                {
                                    e.printStackTrace();
                                }
                                finally
                                {
                                    setShareButtonsVisible(true);
                                }
                            }
                            @Override
                            public void onDenied(Context context, ArrayList<String> deniedPermissions) {

                            }
                        });
                    }
                });
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Same steps as print but with the flag false, and without a try/finally
                        // around the save.
                        Permissions.check(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                            @Override
                            public void onGranted() {
                                setShareButtonsVisible(false);
                                serviceHelper.saveViewAsImage(dialog.getWindow().getDecorView().getRootView(), false);
                                setShareButtonsVisible(true);
                            }
                            @Override
                            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            }
                        });
                    }
                });
            }
            else {
                setShareButtonsVisible(false);
            }


            dialog.show();
            // Set only after show succeeds, so a failure while building the dialog does not block
            // later taps.
            dialogShowing= true;

        }
        catch (Exception e)
            {
            Log.d(LOG_PREFIX,"error in showDialogMethod_MainActivity => "+ e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Error dialog whose only button calls onBackPressed, so a failed load leaves the screen.
     */
    private void showLoadError()
    {
        serviceHelper.showMessageWithButton("اطلاعات", "خطا در دریافت اطلاعات.", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }, "بازگشت");
    }

    /**
     * Does nothing when the indicator is already on screen or has not been looked up yet.
     */
    private void showLoading()
    {
        if(loadingIndicator != null && !loadingIndicator.isShown())
        {
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingIndicator.show();
        }
    }

    /**
     * Safe to call several times in a row; both reply callbacks call it more than once per reply.
     */
    private void hideLoading()
    {
        if(loadingIndicator != null)
        {
            loadingIndicator.hide();
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the arrow's current rotation. Exactly 0 starts a 200 ms turn to 180 and returns true
     * (expand). Any other value, including a mid-animation angle after a quick second tap, turns
     * it back to 0 and returns false (collapse).
     */
    public boolean toggleExpandRotation(View v)
    {
        float rotation = v.getRotation();
        ViewPropertyAnimator animator = v.animate().setDuration(200);
        if (rotation == 0)
            {
            animator.rotation(180);
            return true;
        }
        else
            {
            animator.rotation(0);
            return false;
        }
    }


    /**
     * SOAP callback. The request kind is read from apiService.getAction(), not passed in. Today's
     * report is parsed and then chains a balance request. A balance reply is cached and shown. A
     * filtered report is parsed and then the filter panel is collapsed. A null result only hides
     * the loading indicator.
     */
    @Override
    public void onResult(Object result)
    {
        if(result != null)
        {
            try
            {
                SoapObject response = (SoapObject) result;
                if (apiService.getAction() == RequestType.GetTodayTrnReport)//get all items of today
                {
                    String firstItemResult = response.getProperty(0).toString().trim();
                    parseReportResponse(firstItemResult);
                    requestAccountBalance();
                    progressBar.setVisibility(View.GONE);
                }
                else if (apiService.getAction() == RequestType.GetAccRemAmount)
                {
                    String mResult= response.getProperty(0).toString();
                    // A balance reply must split on "•" into at least three parts. Only the first
                    // part is used: it is cached under "ac_rm_amt", which onCreate shows before
                    // any fresh request, and then displayed.
                    String[] separated = mResult.trim().split("•");
                    if (separated.length > 2)
                    {
                        prefsEditor.putString("ac_rm_amt", separated[0]).apply();
                        showRemainAmount(separated[0]);
                    }
                }
                else if (apiService.getAction() == RequestType.GetTrnReport)
                {
                    String firstItemResult = response.getProperty(0).toString().trim();
                    parseReportResponse(firstItemResult);
                    toggleExpandRotation(findViewById(R.id.btnToggle1));
                    toggleExpandRotation(findViewById(R.id.btnToggle1));
                    AnimationUtils.collapse(expandLayout);
                }
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
                Log.d(LOG_PREFIX,"error in convert p4 to integer "+ e.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                hideLoading();
            }
        }
        hideLoading();
    }

    /**
     * String callback with the same three branches as onResult. Here the request kind comes from
     * the requestType argument.
     */
    @Override
    public void onResponse(String response, RequestType requestType)
    {
        if (response != null)
        {
            try
            {
                if (requestType == RequestType.GetTodayTrnReport)//get all items of today
                {
                    parseReportResponse(response.trim());
                    requestAccountBalance();
                    progressBar.setVisibility(View.GONE);
                }
                else if (requestType == RequestType.GetAccRemAmount)
                {
                    String[] separated = response.trim().split("•");
                    if (separated.length > 2)
                    {
                        prefsEditor.putString("ac_rm_amt", separated[0]).apply();
                        showRemainAmount(separated[0]);
                    }
                }
                else if (requestType == RequestType.GetTrnReport)
                {
                    parseReportResponse(response.trim());
                    toggleExpandRotation(findViewById(R.id.btnToggle1));
                    toggleExpandRotation(findViewById(R.id.btnToggle1));
                    AnimationUtils.collapse(expandLayout);
                }
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
                Log.d(LOG_PREFIX, "error in convert p4 to integer " + e.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                hideLoading();
            }
        }
        hideLoading();
    }


    /**
     * Date buttons open pickers, which request the report once a date is set. The report button
     * requests straight away with the current filters.
     */
    @Override
    public void onClick(View view)
        {
        switch (view.getId())
            {
            case R.id.btnFromDate:
                pickFromDate();

                break;
            case R.id.btnToDate:
                pickToDate();
                break;
            case R.id.btnGetReport:
                requestTrnReport();
                break;
        }

    }

    /**
     * setContentView must come before initialize, which looks up the views. The cached balance is
     * shown at once, before any fresh request. The reports source depends on the extras: with no
     * extras or with "fromRoot", the database for the current time; with a service extra, the same
     * source with loading more turned off; with "fromReportAct", the list passed in. Other extras
     * leave the empty list from initialize.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_report);

        initialize();
        showRemainAmount(prefs.getString("ac_rm_amt", "0"));

        Intent intent = getIntent();
        Bundle extras = getIntent().getExtras();
        if(extras != null && !intent.hasExtra("fromRoot"))
        {
            if (intent.hasExtra("fromITPService") || intent.hasExtra("fromITPServiceSingle"))
            {
                canLoadMore=false;
                if (reports.size() > 0)
                    reports.clear();
                // This list is reversed here and again in refreshReportList, so it ends up in the
                // database's order.
                reports = databaseHelper.getTrnReports(getCurrentTimeString(), getCustomerCode());
                Collections.reverse(reports);

            }
            else if (intent.hasExtra("fromReportAct"))
            {
                // Keeps onStart from replacing the passed-in list with today's report.
                fromReportList = true;
                reports = (List<ServerResponse>) intent.getSerializableExtra("rptList");
                intent.getStringExtra("request");

            }
        }
        else
            {

            reports = databaseHelper.getTrnReports(getCurrentTimeString(), getCustomerCode());

        }

        refreshReportList();

        // Uses id instead of position, because position also counts the header rows.
        // ReportAdapter.getItemId returns each row's index in reports.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ServerResponse item = reports.get((int)id);

                HashMap<String, String> itemMap = new HashMap<>();
                itemMap.put("aCode", item.getFullName());
                itemMap.put("aName", item.getAccountNumber());
                itemMap.put("tCode", item.getTrackingCode());
                itemMap.put("trnType", item.getDetails());
                itemMap.put("trnNo", item.getReceiptText());
                itemMap.put("amt", item.getFormattedAmount());
                itemMap.put("trnState", item.getApprovedText());
                itemMap.put("taState", String.valueOf(item.getState()));
                itemMap.put("refNo", item.getReferenceNumber());
                itemMap.put("time" , item.getToken() + " - " + item.formatDateTime(2));
                itemMap.put("cardNo", item.getMaskedPan());
                // phone & address of the first acceptor
                List<TransactionRecord> storedAcceptors = databaseHelper.getAcceptors(getCustomerCode());
                TransactionRecord acc= storedAcceptors.isEmpty() ? null : storedAcceptors.get(0);
                if (acc!=null)
                {
                    itemMap.put("acc_tl",acc.getAmount());
                    itemMap.put("acc_add",acc.getTerminal());
                }

                // Keeps a fast double tap from opening two dialogs.
                if (!dialogShowing)
                    showTrnDialog(itemMap, item.getSequence(), true);
            }
        });


        // Detect the user has reach bottom of list view while scroll it
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // The end is reached when the first visible index plus the visible count equals
                // the total: 0 + 10 visible of 10 gives 10 == 10. Only the flag is set; no further
                // data is loaded here.
                int lastVisiblePosition = firstVisibleItem + visibleItemCount;
                if (lastVisiblePosition == totalItemCount && lastScrollPosition != lastVisiblePosition && canLoadMore)
                {
                    lastScrollPosition = lastVisiblePosition;
                    reachedListEnd = true;

                }
            }
        });

        prefsEditor.putBoolean("backFromTodayTrcn", true).apply();


        acceptorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // With several accounts, position 0 clears the account filter and position p
                // selects accounts[p-1]. With one account, only position 0 changes anything,
                // clearing the code that resetFilters set.
                if (accounts.size() > 1) //if acceptor spinner is shown (more than one account!)
                        accountCode= (position != 0) ? accounts.get(position-1).getBankName() : "";
                else //just one acceptor
                    {
                    if (position == 0)
                        accountCode = "";
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        terminalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 clears an earlier choice, as resetFilters does.
                if(position != 0)
                {
                    terminalCode = terminals.get(position-1).getTerminalCode();
                }
                else
                    terminalCode = "";
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });


        trnTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {

                // Positions match trnTypeLabels, and the codes are the same ones resetFilters uses
                // for its default.
                switch (position)
                {
                    case 0:
                        trnTypeCode="2-103";
                        break;
                    case 1:
                        trnTypeCode="2";
                        break;
                    case 2:
                        trnTypeCode="103";
                        break;
                    case 3:
                        trnTypeCode="21";
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });


        trnStateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Checked sends "0" and unchecked sends "-1"; the boolean argument and isChecked
                // give the same value here.
                trnStateCode= compoundButton.isChecked() ? "0":"-1";
            }});

        taStateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Checked sends "1" and unchecked sends "-1".
                taStateCode= compoundButton.isChecked() ? "1":"-1";
            }});


        // load data of spinners that mean acceptors & terminals
        loadFilterData();

        // Runs after all the spinner and checkbox listeners are attached, so the adapters and
        // defaults are set on widgets that are already listening.
        prefsEditor.putBoolean("ba_fr_rep", true).apply();
    }

    /**
     * The toolbar's home arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the spinner positions, check states and dates from preferences. Missing keys give
     * index 0 and empty strings. A stored state code other than the ones tested still replaces the
     * code field but leaves its checkbox unchanged.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // restore the saved filter values
        int accItemIndex = prefs.getInt("acc_i_fltr", 0);
        acceptorSpinner.setSelection(accItemIndex,true);

        int termItemIndex = prefs.getInt("trm_i_fltr", 0);
        terminalSpinner.setSelection(termItemIndex,true);

        int trnItemIndex = prefs.getInt("trn_i_fltr", 0);
        trnTypeSpinner.setSelection(trnItemIndex,true);

        trnStateCode = prefs.getString("chk_trn_vld", "");
        // "0" checks the box, while "-1" or "1" unchecks it; the restored text goes into the
        // request as it is.
        if (trnStateCode.equalsIgnoreCase("0"))
            trnStateCheckBox.setChecked(true);
        else if (trnStateCode.equalsIgnoreCase("-1") || trnStateCode.equalsIgnoreCase("1"))
            trnStateCheckBox.setChecked(false);

        taStateCode = prefs.getString("chk_ta_vld", "");
        if (taStateCode.equalsIgnoreCase("0") || taStateCode.equalsIgnoreCase("-1"))
            taStateCheckBox.setChecked(false);
        else if (taStateCode.equalsIgnoreCase("1"))
            taStateCheckBox.setChecked(true);

        fromDate = prefs.getString("chk_fr_dt", "");
        fromDateButton.setText(fromDate);

        toDate = prefs.getString("chk_t_dt", "");
        toDateButton.setText(toDate);

    }


    /**
     * Runs on every start. Today's report is fetched only when the list did not come from the
     * report screen and no sections have been built yet; otherwise only the balance is refreshed.
     */
    @Override
    protected void onStart()
        {
        super.onStart();
        if(!fromReportList && !reportLoaded)
        {
            String params = buildTodayReportParams();
            if (!params.isEmpty())
                webServiceCaller.callWebService(TodayReportActivity.this, RequestType.GetTodayTrnReport, false, params);
            else
                requestAccountBalance();
        }
        else
            {
                requestAccountBalance();
            }
    }


    /**
     * Reads the outer reports field live, so the row count follows whichever list is current.
     * getItem returns null, and callers use the position-based id to reach a record.
     */
    private class ReportAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

        public ReportAdapter(Context context)
        {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount()
        {
            return reports.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are reused: every shown text, color and the icon for states 0, 1 and 2 is set
            // again below, so old values do not stay on a reused row.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.list_item_trn_report, parent, false);
            }

            TextView tvTrnNumber = convertView.findViewById(R.id.tvTrnNumber);
            TextView tvAmount = convertView.findViewById(R.id.tvAmount);
            TextView tvTime = convertView.findViewById(R.id.tvTime);
            AppCompatImageView tvTaState = convertView.findViewById(R.id.tvTaStateImgOfReportList);

            final ServerResponse item =  reports.get(position);

            tvTrnNumber.setText(item.getReferenceNumber());
            tvAmount.setText(item.getFormattedAmount());
            tvTime.setText(item.formatDateTime(2));
            // set state Icon in report list items
            if (item.getState()==0)
                tvTaState.setImageResource(R.drawable.icv_baseline_cancel_24);
            else if (item.getState()==2)
            {
                tvTaState.setImageResource(R.drawable.ic_baseline_check_circle_24_green);
            }
            else if (item.getState()==1)
                tvTaState.setImageResource(R.drawable.ic_baseline_check_circle_24_yellow);

            // A sequence of 2 overrides the state icon with the green one, whatever the state was.
            if(item.getSequence() == 2)
            {
                tvTaState.setImageResource(R.drawable.ic_baseline_check_circle_24_green);
            }

            // alternate text colors of the rows
            if(position%2 == 0)
                {
                    // Even positions use the dark blue text and odd positions the dark text,
                    // giving alternating rows.
                    tvAmount.setTextColor(getResources().getColor(R.color.text_blue_dark));
                    tvTime.setTextColor(getResources().getColor(R.color.text_blue_dark));
                    tvTrnNumber.setTextColor(getResources().getColor(R.color.text_blue_dark));
                }
                else
                    {
                    tvAmount.setTextColor(getResources().getColor(R.color.textColor_dark));
                    tvTime.setTextColor(getResources().getColor(R.color.textColor_dark));
                    tvTrnNumber.setTextColor(getResources().getColor(R.color.textColor_dark));
                }

            return convertView;
        }

    }
}
