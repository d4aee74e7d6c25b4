/*
 * Lets the user choose report filters (acceptor, terminal, transaction type, two state flags and a
 * date range), packs them into one comma-separated request string, sends it through
 * webServiceCaller.callWebService and turns the SOAP reply into ServerResponse records that are passed
 * to TodayReportActivity. onCreate runs initialize to find views and create helpers, then attaches
 * spinner and checkbox listeners that write the filter fields, and finally calls loadData, which
 * binds the spinners and sets default filters. The filter fields are shared state: listeners, date
 * pickers, resetFilters and onRestart write them, and buildRequest reads them. After a non-empty
 * report, saveFilters stores the choices in preferences so onRestart can restore them when the
 * user returns.
 */
package bz.itp.PasPay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import bz.itp.PasPay.TerminalAdapter;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.adapter.spinner.AcceptorSpinnerAdapter;
import bz.itp.PasPay.adapter.spinner.TextItemAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.AnimationUtils;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ScrollHelper;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.customObject.Terminal;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.classes.responses.ServerResponse;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class TransactionsReportActivity extends BaseActivity implements View.OnClickListener, ResponseListener, SoapCallback {

    private Spinner acceptorSpinner;
    private Spinner terminalSpinner;
    private Spinner trnTypeSpinner;
    private Spinner trnStateSpinner;
    private Spinner taStateSpinner;
    private Button fromDateButton;
    private Button toDateButton;
    private Button getReportButton;

    /**
     * Acceptors of the current customer, read in loadData; with more than one, spinner position p
     * above 0 maps to index p - 1.
     */
    private List<TransactionRecord> acceptors;

    /**
     * Terminals of the current customer; spinner position p above 0 always maps to index p - 1.
     */
    private List<Terminal> terminals;

    /**
     * Rebuilt from scratch on every successful reply and sent to the report screen as a
     * Serializable extra.
     */
    private List<ServerResponse> transactions;

    private AcceptorSpinnerAdapter acceptorAdapter;
    private TerminalAdapter terminalAdapter;
    private TextItemAdapter trnTypeAdapter;
    private TextItemAdapter taStateAdapter;

    /**
     * Empty when spinner position 0 is selected, which puts an empty field into the request.
     */
    private String acceptorCode;
    private String terminalCode;

    private String fromDate;
    private String toDate;
    /**
     * One of "2-103", "2", "103" or "21", picked by trnTypeSpinner position.
     */
    private String trnType;

    /**
     * Last request built; handleResponse forwards it to the report screen together with the
     * records.
     */
    private String request;

    private CheckBox trnSuccessCheckBox;
    private CheckBox trnFailCheckBox;
    private CheckBox taSuccessCheckBox;
    private CheckBox taFailCheckBox;

    View expandView;
    NestedScrollView scrollView;

    /**
     * Index 0 of each array is the header label, so positions 1 to 3 line up with the cases in the
     * selection listeners.
     */
    private String[] trnTypeItems = new String[]{"نوع تراکنش", "خرید", "پرداخت قبض و خرید شارژ", "تسویه خرید"};
    private String[] trnStateItems = new String[]{"وضعیت تراکنش", "موفق", "ناموفق"};
    private String[] taStateItems = new String[]{"وضعیت تسویه", "تسویه شده", "تسویه نشده"};

    /**
     * Both flags take "0", "1" or "-1" from their checkbox pairs, but the mapping differs: for
     * trnValidFlag success gives "0" and fail gives "1", while for taValidFlag success gives "1"
     * and fail gives "0". Neither box checked gives "-1".
     */
    private String trnValidFlag = "0";
    private String taValidFlag = "-1";

    /**
     * Opens the date picker at the date held in datePicker and stores the choice as toDate in
     * year/MM/dd form.
     */
    private void showToDatePicker() {
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                Log.d(BaseActivity.LOG_PREFIX, "to date is => year: " + year + " month: " + Integer.parseInt(String.valueOf(monthOfYear + 1)) + " day: " + dayOfMonth);
                // save to date
                toDate = year + "/" + padLeft(String.valueOf(monthOfYear + 1), 2, '0') + "/" + padLeft(String.valueOf(dayOfMonth), 2, '0');

                // show the picked date on the button
                toDateButton.setText(toDate);
            }

        }, datePicker.getPersianYear(), datePicker.getPersianMonth(), datePicker.getPersianDay());
        datePickerDialog.show(getFragmentManager(), "toDateDialog");
    }

    /**
     * Eleven comma-separated fields in fixed order: the literals "2684", "23000" and 0, then
     * customer code, acceptor, terminal, trnType, trnValidFlag, taValidFlag, fromDate and toDate.
     * An empty code leaves two adjacent commas.
     */
    private String buildRequest() {
        StringBuilder sb = new StringBuilder();
        // 2684,23000,p2,p3,p4,p5,p6,p7,p8,p9,p10
        sb.append("2684").append(",").append("23000")
                .append(",").append(0).append(",").append(getCustomerCode()).append(",").append(acceptorCode)
                .append(",").append(terminalCode).append(",").append(trnType).append(",").append(trnValidFlag)
                .append(",").append(taValidFlag).append(",").append(fromDate).append(",").append(toDate);

        request = sb.toString();
        return request;
    }

    /**
     * Puts the filter fields back in line with freshly bound spinners: trnType "2-103" matches
     * trnType position 0, and trnValidFlag "0" matches the success checkbox that initialize leaves
     * checked. Both dates become today's Jalali date.
     */
    private void resetFilters() {
        terminalCode = "";
        acceptorCode = "";
        trnType = "2-103";
        trnValidFlag = "0";
        fromDate = AppUtils.getCurrentJalaliDate();
        toDate = AppUtils.getCurrentJalaliDate();
        fromDateButton.setText(AppUtils.getCurrentJalaliDate());
        toDateButton.setText(AppUtils.getCurrentJalaliDate());
        // With a single acceptor its code is set here, because the single-acceptor branch of the
        // spinner listener never assigns one and only clears it at position 0.
        if (acceptors.size() == 1) {
            acceptorCode = acceptors.get(0).getBankName();
        }
    }

    /**
     * Reads acceptors and terminals from PasPayDatabaseHelper and binds them. Any exception is
     * only printed, which leaves the spinners without adapters.
     */
    private void loadData() {
        try {
            acceptors = databaseHelper.getAcceptors(getCustomerCode());
            terminals = databaseHelper.getTerminals(getCustomerCode());
            bindAdapters();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Success needs a reply longer than 10 characters whose second comma field is "23000". The
     * records sit in the fourth field, split on '$', and each record has 13 '#'-separated fields
     * in fixed order. For example "x,23000,y,A$B" yields two records, A and B.
     */
    private void handleResponse(String response) {
        boolean receivedSuccess = false;

        // The length check stops arr[1] from being read on empty or very short replies. A longer
        // reply with no comma still throws, and onResult's generic catch absorbs that.
        if (response.length() > 10) {
            String[] arr = response.split(",");
            String code = arr[1];

            switch (code) {
                case "23000":
                    receivedSuccess = true;
                    break;
            }
        }

        if (receivedSuccess) {
            String p4 = response.split(",")[3];
            // '$' is a regex metacharacter, so it must be escaped for split.
            String[] records = p4.split("\\$");

            transactions = new ArrayList<>();

            // Splitting an empty fourth field gives one empty string, so this check turns it into
            // zero records and the "no transactions" dialog.
            if (records.length > 0 && !records[0].equalsIgnoreCase("")) {

                for (int i = 0; i < records.length; i++) {
                    String[] parts = records[i].split("#");

                    ServerResponse serverResponse = new ServerResponse();

                    serverResponse.setFullName(parts[0]);
                    serverResponse.setAccountNumber(parts[1]);
                    serverResponse.setTrackingCode(parts[2]);
                    serverResponse.setDetails(parts[3]);
                    serverResponse.setReceiptText(parts[4]);
                    serverResponse.setAmount(parts[5]);
                    // Fields 6, 10 and 11 must be integers. A non-numeric value throws
                    // NumberFormatException, which onResult catches, so the whole reply is dropped
                    // with no dialog.
                    serverResponse.setApprovedCode(Integer.parseInt(parts[6]));
                    serverResponse.setReferenceNumber(parts[7]);
                    serverResponse.setToken(parts[8]);
                    serverResponse.setDateTime(parts[9]);
                    serverResponse.setProgressCode(Integer.parseInt(parts[10]));
                    serverResponse.setState(Integer.parseInt(parts[11]));
                    serverResponse.setPan(parts[12]);
                    // The bank name comes from the customer code, not from the reply.
                    serverResponse.setBankName(getCustomerCode());

                    transactions.add(serverResponse);
                }
            }

            // Filters are saved only when a report actually opens, so onRestart brings back the
            // filters that produced it.
            if (transactions.size() > 0) {
                // update shared preferences
                saveFilters();
                Intent intent = new Intent(TransactionsReportActivity.this, TodayReportActivity.class);
                intent.putExtra("fromReportAct", "1");
                // Passing the list as a Serializable extra works because ArrayList implements
                // Serializable.
                intent.putExtra("rptList", (Serializable) transactions);
                intent.putExtra("request", request);
                startActivity(intent);
            } else {
                serviceHelper.showMessageWithButton("اطلاعات", "تراکنشی ثبت نشده است.",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        }, "بازگشت");
            }
        } else {
            // A wrong code or a short reply shows an error dialog whose button leaves this screen.
            showLoadError();
        }
    }

    /**
     * Binds all five spinners, then calls resetFilters so the filter fields match the new
     * adapters.
     */
    private void bindAdapters() {
        try {
            acceptorAdapter = new AcceptorSpinnerAdapter(this, acceptors);
            terminalAdapter = new TerminalAdapter(this, terminals);
            trnTypeAdapter = new TextItemAdapter(this, trnTypeItems);
            TextItemAdapter trnStateAdapter = new TextItemAdapter(this, trnStateItems);
            taStateAdapter = new TextItemAdapter(this, taStateItems);

            acceptorSpinner.setAdapter(acceptorAdapter);
            terminalSpinner.setAdapter(terminalAdapter);
            trnTypeSpinner.setAdapter(trnTypeAdapter);
            trnStateSpinner.setAdapter(trnStateAdapter);
            taStateSpinner.setAdapter(taStateAdapter);

            // trnStateSpinner has no selection listener, so this selection only changes what is
            // shown. The request takes the transaction state from the checkboxes.
            trnStateSpinner.setSelection(1, true);

            resetFilters();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoadError() {
        serviceHelper.showMessageWithButton("اطلاعات", "خطا در دریافت اطلاعات.",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }, "بازگشت");
    }

    /**
     * Creates the helpers that later steps depend on: databaseHelper is needed by loadData and
     * serviceHelper by the response dialogs. It must run before any listener is attached because
     * it assigns every view field.
     */
    private void initialize() {
        apiService = new SoapTask(this);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        databaseHelper = new PasPayDatabaseHelper(this);
        serviceHelper = new DialogHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        acceptorSpinner = findViewById(R.id.spAcceptorCode);
        terminalSpinner = findViewById(R.id.spTerminalCode);
        trnTypeSpinner = findViewById(R.id.spTrnType);
        trnStateSpinner = findViewById(R.id.spTrnState);
        taStateSpinner = findViewById(R.id.spTaStateType);

        fromDateButton = findViewById(R.id.btnFromDate);
        fromDateButton.setTypeface(vazirBoldFont);
        fromDateButton.setOnClickListener(this);
        // The placeholder text stays only if loadData fails. Otherwise resetFilters replaces it
        // with today's date.
        fromDateButton.setText("از تاریخ");

        toDateButton = findViewById(R.id.btnToDate);
        toDateButton.setTypeface(vazirBoldFont);
        toDateButton.setOnClickListener(this);
        toDateButton.setText("تا تاریخ");

        getReportButton = findViewById(R.id.btnGetReport);
        getReportButton.setTypeface(vazirBoldFont);
        getReportButton.setOnClickListener(this);

        LinearLayout linearTaState = findViewById(R.id.Linear_TaStateType);

        RelativeLayout linearTerm = findViewById(R.id.Relative_Terminal);
        LinearLayout linearTrnState = findViewById(R.id.Linear_TrnState);
        RelativeLayout linearTrnType = findViewById(R.id.Relative_TrnType);
        RelativeLayout rootLayout = findViewById(R.id.acceptors_list);

        // check boxes
        trnSuccessCheckBox = findViewById(R.id.chBox_TrState0);
        // Checked to match trnValidFlag's initial "0". The listeners are attached later in
        // onCreate, so this call fires none of them.
        trnSuccessCheckBox.setChecked(true);
        trnFailCheckBox = findViewById(R.id.chBox_TrState1);

        taSuccessCheckBox = findViewById(R.id.chBox_TaState0);
        taFailCheckBox = findViewById(R.id.chBox_TaState1);

        // expander
        ImageButton btnToggle1 = findViewById(R.id.btnToggle1);

        expandView = findViewById(R.id.lytExpand1);

        // The expandable section starts hidden; btnToggle1 shows and hides it.
        expandView.setVisibility(View.GONE);

        scrollView = findViewById(R.id.nested_scroll_view);

        btnToggle1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleRotation returns true when the arrow turns to 180, which means expand. The
                // scroll waits for the expand animation to finish so the section's final height is
                // known.
                if (toggleRotation(v)) {
                    AnimationUtils.expandWithCallback(expandView, new AnimationUtils.AnimationCallback() {
                        @Override
                        public void onFinished() {
                            ScrollHelper.scrollToBottom(scrollView, expandView);
                        }
                    });
                } else {
                    AnimationUtils.collapse(expandView);
                }
            }
        });
    }

    /**
     * Right-justifies inputString to the given width with spaces, then replaces every space with
     * c. "7", 2, '0' becomes " 7" and then "07". Spaces inside the input are replaced too, and
     * longer input is not cut.
     */
    public static String padLeft(String inputString, int length, char c) {
        return String.format("%1$" + length + "s", inputString).replace(' ', c);
    }

    /**
     * Stores spinner positions, not codes. On restore, setSelection fires the spinner listeners,
     * which work the codes out again from the positions. All puts share prefsEditor, so the final
     * apply commits the int values as well.
     */
    private void saveFilters() {
        prefsEditor.putInt("acc_i_fltr", acceptorSpinner.getSelectedItemPosition());
        prefsEditor.putInt("trm_i_fltr", terminalSpinner.getSelectedItemPosition());
        prefsEditor.putInt("trn_i_fltr", trnTypeSpinner.getSelectedItemPosition());

        prefsEditor.putString("chk_trn_vld", trnValidFlag).putString("chk_ta_vld", taValidFlag)
                .putString("chk_fr_dt", fromDate).putString("chk_t_dt", toDate).
                apply();
    }

    /**
     * Same flow as showToDatePicker, but it writes fromDate and fromDateButton.
     */
    private void showFromDatePicker() {
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                Log.d(BaseActivity.LOG_PREFIX, "from date is => year: " + year + " month: " + Integer.parseInt(String.valueOf(monthOfYear + 1)) + " day: " + dayOfMonth);

                // save from date
                fromDate = year + "/" + padLeft(String.valueOf(monthOfYear + 1), 2, '0') + "/" + padLeft(String.valueOf(dayOfMonth), 2, '0');

                // show the picked date on the button
                fromDateButton.setText(fromDate);
            }

        }, datePicker.getPersianYear(), datePicker.getPersianMonth(), datePicker.getPersianDay());
        datePickerDialog.show(getFragmentManager(), "fromDateDialog");
    }

    /**
     * Rotates the view over 200 ms between 0 and 180 degrees and reports the direction. A tap
     * during an animation reads an angle between the two, which is not 0, so it always turns back
     * to 0 and returns false.
     */
    public boolean toggleRotation(View v) {
        float rotation = v.getRotation();
        ViewPropertyAnimator animator = v.animate().setDuration(200);
        if (rotation == 0) {
            animator.rotation(180);
            return true;
        }
        animator.rotation(0);
        return false;
    }

    @Override
    public void onResult(Object result) {
        // Only a SoapObject with exactly one property is processed; that property's trimmed text
        // is the comma-separated reply. A null result or any other property count does nothing.
        if (result != null) {
            try {
                SoapObject object = (SoapObject) result;
                for (int i = 0; i < object.getPropertyCount(); i++) {
                    Log.i(BaseActivity.LOG_PREFIX, "Property ==>> " + i + "  ; value is ===>>> " + object.getProperty(i));
                }

                if (object.getPropertyCount() == 1) {
                    String jsonFile = object.getProperty(0).toString().trim();
                    handleResponse(jsonFile);
                }

            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                Log.d(BaseActivity.LOG_PREFIX, "error in convert p4 to integer " + ex.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onResponse(String responseBody, RequestType requestType) {
        if (responseBody != null) {
            try {
                handleResponse(responseBody.trim());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFromDate:
                showFromDatePicker();
                break;
            case R.id.btnToDate:
                showToDatePicker();
                break;
            case R.id.btnGetReport:

                // This local shadows the field, but buildRequest has already stored the same
                // string in the field for handleResponse.
                String request = buildRequest();

                // This activity is passed as the callback object for the call.
                webServiceCaller.callWebService(this, RequestType.GetTrnReport, false, request);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so views inflated afterwards use it.
        setTheme(R.style.accSystemTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions_report);

        initialize();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The listeners are attached before loadData binds the adapters, so the first selection
        // callbacks after binding already update the filter fields.
        acceptorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With more than one acceptor, position 0 is the header and position 2 maps to
                // acceptors.get(1). With one acceptor, positions other than 0 keep the code set in
                // resetFilters.
                if (acceptors.size() > 1) {
                    if (position != 0) {
                        acceptorCode = acceptors.get(position - 1).getBankName();
                    } else {
                        acceptorCode = "";
                    }
                } else {
                    if (position == 0) {
                        acceptorCode = "";
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        terminalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 clears the terminal code; any other position p uses terminals.get(p -
                // 1).getTerminalCode().
                if (position != 0) {
                    terminalCode = terminals.get(position - 1).getTerminalCode();
                } else {
                    terminalCode = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        trnTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0, the header, sends "2-103", the same value resetFilters sets.
                switch (position) {
                    case 0:
                        trnType = "2-103";
                        break;
                    case 1:
                        trnType = "2";
                        break;
                    case 2:
                        trnType = "103";
                        break;
                    case 3:
                        trnType = "21";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The two boxes of each pair exclude each other. Checking success while fail is checked
        // first unchecks fail, whose listener sets "-1", and then this line sets "0", so "0" wins.
        // If fail was already unchecked, setChecked(false) fires nothing.
        trnSuccessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    trnFailCheckBox.setChecked(false);
                    trnValidFlag = "0";
                } else {
                    trnValidFlag = "-1";
                }
            }
        });

        trnFailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    trnSuccessCheckBox.setChecked(false);
                    trnValidFlag = "1";
                } else {
                    trnValidFlag = "-1";
                }
            }
        });

        // For this pair success sets "1", the opposite of the transaction pair.
        taSuccessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    taFailCheckBox.setChecked(false);
                    taValidFlag = "1";
                } else {
                    taValidFlag = "-1";
                }
            }
        });

        taFailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    taSuccessCheckBox.setChecked(false);
                    taValidFlag = "0";
                } else {
                    taValidFlag = "-1";
                }
            }
        });

        loadData();

        // Sets the "ba_fr_rep" preference to true each time the screen is created.
        prefsEditor.putBoolean("ba_fr_rep", true).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the state saved by saveFilters. Each setSelection and setChecked call here fires
     * the matching listener, so the code fields and flags are written again from the restored
     * controls.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        int accIndex = prefs.getInt("acc_i_fltr", 0);
        acceptorSpinner.setSelection(accIndex, true);

        int trmIndex = prefs.getInt("trm_i_fltr", 0);
        terminalSpinner.setSelection(trmIndex, true);

        int trIndex = prefs.getInt("trn_i_fltr", 0);
        trnTypeSpinner.setSelection(trIndex, true);

        // For a saved "1", success is unchecked first (its listener sets "-1" if it was checked),
        // then checking fail sets "1", so the stored value ends up in place. A value matching none
        // of the branches leaves both checkboxes as they are.
        trnValidFlag = prefs.getString("chk_trn_vld", trnValidFlag);
        if (trnValidFlag.equalsIgnoreCase("0")) {
            trnSuccessCheckBox.setChecked(true);
            trnFailCheckBox.setChecked(false);
        } else if (trnValidFlag.equalsIgnoreCase("-1")) {
            trnSuccessCheckBox.setChecked(false);
            trnFailCheckBox.setChecked(false);
        } else if (trnValidFlag.equalsIgnoreCase("1")) {
            trnSuccessCheckBox.setChecked(false);
            trnFailCheckBox.setChecked(true);
        }

        // Reversed mapping from the transaction pair: "0" checks the fail box and "1" checks the
        // success box.
        taValidFlag = prefs.getString("chk_ta_vld", taValidFlag);
        if (taValidFlag.equalsIgnoreCase("0")) {
            taSuccessCheckBox.setChecked(false);
            taFailCheckBox.setChecked(true);
        } else if (taValidFlag.equalsIgnoreCase("-1")) {
            taSuccessCheckBox.setChecked(false);
            taFailCheckBox.setChecked(false);
        } else if (taValidFlag.equalsIgnoreCase("1")) {
            taSuccessCheckBox.setChecked(true);
            taFailCheckBox.setChecked(false);
        }

        // The saved date strings are restored and shown as they are, with no re-parsing.
        fromDate = prefs.getString("chk_fr_dt", fromDate);
        fromDateButton.setText(fromDate);

        toDate = prefs.getString("chk_t_dt", toDate);
        toDateButton.setText(toDate);
    }
}
