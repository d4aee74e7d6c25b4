/*
 * Shows the signed-in customer's transaction history as a date-grouped list that is stored in a
 * local database and refreshed from a web service. onCreateView sets the context and calls
 * initViews, which wires the list and pull-to-refresh and then calls loadTransactions.
 * loadTransactions reads the stored rows, rebuilds the grouped list and sends one report request.
 * Replies come back through onResponse or onResult; parseTransactionResponse stores the new rows,
 * reloads the list and, when no active acceptors are stored, also requests the acceptor list.
 * Tapping a row opens a receipt dialog that can be saved or shared as a JPEG, while the fields
 * requestPending, reportRequested, dialogShowing and requestType carry state between these
 * callbacks.
 */
package bz.itp.PasPay.ui.main.history;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.adapter2.ReportAdapter;
import bz.itp.PasPay.classes.BaseFragment;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.classes.responses.ServerResponse;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay.utils.OfflineDataStore;
import bz.itp.PasPay_ITP.R;

import com.baoyz.widget.PullRefreshLayout;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class HistoryFragment extends BaseFragment implements SoapCallback, ResponseListener {
    /**
     * Receipt dialog rebuilt on each tap by showTransactionDialog; the save and share handlers
     * capture its window's decor view.
     */
    Dialog historyDialog;
    /**
     * Set from the tapped item's message in showTransactionDialog just before getIcon reads it, so
     * a bill icon always reflects the current dialog's item.
     */
    public String extraInfo;
    /**
     * Rows shown in the list, reloaded from the database by loadTransactions; requestReport uses
     * its size as the paging offset.
     */
    private List<ServerResponse> transactions;
    /**
     * Records parsed from a follow-up page (requestType 2), all of which are inserted into the
     * database.
     */
    private List<ServerResponse> otherTransactions;
    /**
     * First-page records (requestType 1) that hasTransaction reports as not yet stored; only these
     * are inserted.
     */
    private List<ServerResponse> pendingTransactions;
    /**
     * Adapter data: the transactions with a header item inserted wherever the token changes.
     */
    private List<ServerResponse> displayItems;
    private List<ServerResponse> filteredTransactions;
    /**
     * True while a receipt dialog is open, so extra taps do not stack dialogs; cleared on cancel,
     * on OK and when building the dialog throws.
     */
    private boolean dialogShowing = false;
    private ReportAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout reportResultLayout;
    private ConstraintLayout noResultLayout;

    private PullRefreshLayout refreshLayout;
    private SoapTask requestHandler;
    /**
     * Adapter position of the last tapped row.
     */
    long selectedPosition;
    /**
     * True from sending a report request until parseTransactionResponse finishes; pull-to-refresh
     * sends nothing while it is set.
     */
    private boolean requestPending = false;
    /**
     * 0 before any request, 1 when the report was requested from offset 0, 2 when it continued
     * from the current row count; parseTransactionResponse uses it to choose the target list and
     * the insert rule.
     */
    private int requestType = 0;
    /**
     * JPEG target path, timestamped when the dialog is built, so saving and sharing from the same
     * dialog write the same file.
     */
    private File imageFile;

    /**
     * Set by the first requestReport so that later reloads through loadTransactions do not send
     * another request on their own.
     */
    private boolean reportRequested = false;

    /**
     * Renders the view with captureView, writes it as a JPEG at quality 100 to imageFile, then
     * either shows a snackbar or opens a share chooser. Any Throwable, including a failed capture
     * or write, ends in the system error message.
     */
    private void saveOrShareImage(View view, boolean saveOnly) {
        try {

            Bitmap bitmap = captureView(view);

            // The folder is created first because FileOutputStream does not create missing parent
            // directories, and imageFile lies inside this folder.
            File mainFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/PasPay");
            if (!mainFolder.exists()) {
                mainFolder.mkdirs();
            }

            FileOutputStream outStream = new FileOutputStream(imageFile);
            // Closing in finally releases the file even when compress or flush throws.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }

            if (saveOnly) {
                Snackbar t = Snackbar.make(view, "در مسیر sdcard/pictures/PasPay ذخیره شد.", Snackbar.LENGTH_LONG);
                t.setAction("Action", null);
                t.show();
            } else {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                // The share intent carries a FileProvider content URI; the authority built here
                // must match a provider declared for this package.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", imageFile));
                context.startActivity(Intent.createChooser(share, "Share Image"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            dialogs.showMessage("createImage", getString(R.string.systemError));
        }
    }

    /**
     * Needs the context set by onCreateView. It creates the database helper, opens the
     * "OfflineData" preferences and stores their editor in the static BaseFragment.sharedEditor.
     * It then sets up the list and refresh gesture and finally loads data.
     */
    private void initViews(View messageView) {
        databaseHelper = new PasPayDatabaseHelper(context);
        BaseFragment.sharedEditor = (preferences = context.getSharedPreferences("OfflineData", 0)).edit();
        new ServiceCaller(context);
        webServiceCaller = new WebServiceCaller(context);
        recyclerView = messageView.findViewById(R.id.recyclerReport);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        reportResultLayout = messageView.findViewById(R.id.layoutReportResult);
        // Both result layouts start hidden; buildTransactionList shows exactly one of them.
        reportResultLayout.setVisibility(View.GONE);
        noResultLayout = messageView.findViewById(R.id.layoutNoReportResult);
        noResultLayout.setVisibility(View.GONE);
        refreshLayout = messageView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh while a request is pending only spins; the spinner is hidden after a
                // fixed 1500 ms whether or not a reply has arrived.
                if (!requestPending) requestReport();
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 1500);
            }
        });
        loadTransactions();
    }

    /**
     * Builds a comma-separated parameter string whose third field is the paging offset, covering
     * dates from the stored "regSolarDate" to today's Jalali date. With no rows the offset is 0
     * and requestType becomes 1; with 30 stored rows the offset is "30" and requestType becomes 2.
     */
    private void requestReport() {
        reportRequested = true;
        String cd = OfflineDataStore.getString2("regSolarDate");
        int reqType;
        int itemCount = transactions.size();
        requestPending = true;
        if (itemCount == 0) {
            reqType = 1;
            // The second field, 25000, is the same code parseTransactionResponse expects in the
            // second field of the reply.
            String parameters = "26845," + "25000" + ",0," +
                    getCreditNo() + ",2-1-51-724-726-731-801,,," + cd + "," + AppUtils.getCurrentJalaliDate() + ",0,0";
            webServiceCaller.callWebService(HistoryFragment.this, RequestType.GetTrnReport, false, parameters);

        } else {
            reqType = 2;
            String parameters = "26845," + "25000," + itemCount + "," +
                    getCreditNo() + ",2-1-51-724-726-731-801,,," + cd + "," + AppUtils.getCurrentJalaliDate() + ",0,0";
            webServiceCaller.callWebService(HistoryFragment.this, RequestType.GetTrnReport, false, parameters);
        }
        // Recorded after the call is issued; parseTransactionResponse reads it when the reply is
        // handled.
        requestType = reqType;
    }

    /**
     * Replaces transactions with every stored row for the current customer code, reversed from the
     * order the helper returns, then rebuilds the list. Only the first call sends a report
     * request. Exceptions are only logged.
     */
    private void loadTransactions() {
        try {
            transactions = new ArrayList<>();
            if (transactions.size() > 0) {
                transactions.clear();
            }
            transactions = databaseHelper.getAllTransactions(getCustomerCode());
            Collections.reverse(transactions);
            buildTransactionList();
            if (!reportRequested) {
                requestReport();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Rebuilds displayItems and a new adapter from transactions. A header is a ServerResponse
     * built from a token with true, added whenever the token differs, ignoring case, from the last
     * added item. Tokens A, A, B give [header A, A, A, header B, B]. An empty list shows the
     * no-result layout.
     */
    private void buildTransactionList() {
        try {

            // a header item is inserted before each new date
            displayItems = new ArrayList<>();
            if (transactions.size() > 0) {
                ServerResponse tempDate = new ServerResponse(transactions.get(0).getToken(), true);
                displayItems.add(tempDate);
            }

            for (int i = 0; i < transactions.size(); i++) {
                // The last display item is either the group header or a row under it, and both
                // carry the group's token, so consecutive equal tokens share one header.
                if (!displayItems.get(displayItems.size() - 1).getToken().equalsIgnoreCase(transactions.get(i).getToken())) {
                    ServerResponse tempDate = new ServerResponse(transactions.get(i).getToken(), true);
                    displayItems.add(tempDate);
                }
                displayItems.add(transactions.get(i));
            }

            adapter = new ReportAdapter(getContext(), displayItems);
            recyclerView.setAdapter(adapter);

            if (displayItems.size() > 0) {
                noResultLayout.setVisibility(View.GONE);
                reportResultLayout.setVisibility(View.VISIBLE);
            } else {
                noResultLayout.setVisibility(View.VISIBLE);
                reportResultLayout.setVisibility(View.GONE);
            }

            // Copies the tapped item into a map under the keys showTransactionDialog reads. Key
            // names differ from the getter names (aCode comes from getFullName, aName from
            // getAccountNumber), so both sides must change together.
            adapter.setItemClickListener(new ReportAdapter.ItemClickListener() {
                @Override
                public void onItemClick(ReportAdapter.ResultViewHolder holder, ServerResponse item, int position) {
                    selectedPosition = position;
                    try {
                        // Ignores taps while a dialog is already open.
                        if (dialogShowing) {
                            return;
                        } else {
                            dialogShowing = true;
                        }
                        HashMap<String, String> map = new HashMap<>();
                        map.put("aCode", item.getFullName());
                        map.put("aName", item.getAccountNumber());
                        map.put("tCode", item.getTrackingCode());
                        map.put("trnType", item.getDetails());
                        map.put("trnNo", item.getReceiptText());
                        map.put("amt", item.getFormattedAmount());
                        map.put("type", item.getExtraInfo());
                        map.put("exteraInf", item.getMessage());
                        map.put("refNo", item.getReferenceNumber());
                        map.put("cstmrCode", item.getBankName());

                        // A null aCode marks a row with no acceptor. Time and acceptor details are
                        // added only when aCode is present, and the dialog hides those fields
                        // otherwise.
                        if (map.get("aCode") != null) {
                            String time = item.getToken() + " - " + item.formatDateTime(2);
                            map.put("time", time);

                            // The acceptor is looked up by the same value stored under aCode; if
                            // none is found the phone and address keys stay absent and their views
                            // get null text.
                            TransactionRecord acceptor = databaseHelper.getAcceptor(item.getFullName());
                            if (acceptor != null) {
                                map.put("acceptorPhone", acceptor.getAmount());
                                map.put("acceptorAddress", acceptor.getTerminal());
                            }
                        }
                        map.put("cardNo", item.getMaskedPan());
                        showTransactionDialog(map);
                    } catch (Exception ex) {

                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the fragment with its two arguments in a Bundle and sets the static logPrefix used by
     * the log calls here.
     */
    public static HistoryFragment newInstance(int someInt, String someTitle) {
        logPrefix = "warlock_PASPay => ";
        HistoryFragment myFragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        myFragment.setArguments(args);
        Log.d(logPrefix, "History_Fragment_00  :: History Fragment");
        return myFragment;
    }

    /**
     * Handles a comma-separated report reply. Field 1 must be "25000". Field 4 holds '$'-separated
     * records, each made of '#'-separated fields. Replies of 10 characters or fewer show an error
     * toast. In every case requestPending is cleared, the list is reloaded from the database, and
     * the acceptor list is requested when none are active.
     */
    private void parseTransactionResponse(String result) {
        try {
            if (result.length() > 10) {
                // Any other value in the second field falls through the switch and stores nothing.
                String p4 = result.split(",")[1];
                switch (p4) {
                    case "25000":
                        String[] trnArray = result.split(",")[4].split("\\$");
                        if (requestType == 1) {
                            transactions = new ArrayList<ServerResponse>();
                        } else {
                            otherTransactions = new ArrayList<ServerResponse>();
                        }

                        // Splitting an empty records field yields one empty string, so this check
                        // makes an empty report add nothing.
                        if (trnArray.length > 0 && !(trnArray[0].isEmpty())) {
                            for (int j = 0; j < trnArray.length; j++) {
                                String[] data4Trn = trnArray[j].split("#");
                                ServerResponse trn = new ServerResponse();
                                // An empty first field marks a record without an acceptor, and
                                // fields 1, 2 and 9 are then not read.
                                if (!data4Trn[0].isEmpty()) {
                                    trn.setAcceptorCode(data4Trn[0]);
                                    trn.setAcceptorName(data4Trn[1]);
                                    trn.setTerminalCode(data4Trn[2]);
                                    trn.setAcceptorExtra(data4Trn[9]);
                                } else {
                                    trn.setNoAcceptor(true);
                                }
                                trn.setTrnTypeName(data4Trn[3]);
                                trn.setTrnNumber(data4Trn[4]);
                                trn.setAmount(data4Trn[5]);
                                // parseInt on fields 6, 10 and 11 throws on non-numeric text.
                                // Because inserts happen only after the loop, one bad record drops
                                // the whole batch.
                                trn.setTrnTypeCode(Integer.parseInt(data4Trn[6]));
                                trn.setDescription(data4Trn[7]);
                                trn.setRefNumber(data4Trn[8]);
                                trn.setStatusCode(Integer.parseInt(data4Trn[10]));
                                trn.setResultCode(Integer.parseInt(data4Trn[11]));
                                trn.setDateTime(data4Trn[12]);
                                // Defaults to the current customer code and is overwritten by
                                // field 17 when present; fields 13 and 14 are not read.
                                trn.setCustomerCode(getCustomerCode());
                                trn.setCreditNo(data4Trn[15]);
                                if (data4Trn.length > 16) {
                                    trn.setCardNumber(data4Trn[16]);
                                }
                                if (data4Trn.length > 17) {
                                    trn.setCustomerCode(data4Trn[17]);
                                }
                                if (requestType == 1)
                                    transactions.add(trn);
                                else
                                    otherTransactions.add(trn);
                            }
                            // On the first page, only records that hasTransaction does not report
                            // as stored are inserted, so a refresh does not store the same rows
                            // twice.
                            if (requestType == 1) {
                                pendingTransactions = new ArrayList<ServerResponse>();
                                for (int i = 0; i < transactions.size(); i++) {
                                    if (!databaseHelper.hasTransaction(transactions.get(i))) {
                                        pendingTransactions.add(transactions.get(i));
                                    }
                                }
                                databaseHelper.insertTransactions(pendingTransactions);
                            } else {
                                // Follow-up pages are copied and inserted without the
                                // hasTransaction check.
                                filteredTransactions = new ArrayList<ServerResponse>();
                                for (int i = 0; i < otherTransactions.size(); i++) {
                                    filteredTransactions.add(otherTransactions.get(i));
                                }
                                databaseHelper.insertTransactions(filteredTransactions);
                            }
                        }
                        break;
                }
            } else {
                Toast.makeText(context, "خطا در دریافت اطلاعات ! ", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Cleared in finally so that a failed parse still lets pull-to-refresh send a new
            // request.
            requestPending = false;
        }
        // Runs after success or failure, so the list always reflects what is stored.
        loadTransactions();
        // The acceptor list is fetched only while no active acceptor is stored, using the stored
        // "cstmrCode" (default "0") as the last parameter.
        if (databaseHelper.getActiveAcceptors().size() == 0) {
            String customerId = preferences.getString("cstmrCode", "0");
            String params = "2684,17000,-1,0,0," + customerId;
            webServiceCaller.callWebService(HistoryFragment.this, RequestType.AcceptorList, false, params);
        }
    }

    /**
     * Reads the extraInfo field, so it must run after showTransactionDialog has set extraInfo for
     * the current item.
     */
    private Drawable getIcon(String trnType) {
        return getIconForType(trnType, extraInfo);
    }

    /**
     * Maps a transaction type code to an icon, with the avatar as fallback. For 726 it takes the
     * second '-' part of the message, trims it and reads the character at index 11. For "X -
     * 123456789012345" that character is '2', which picks the Tavanir icon.
     */
    private Drawable getIconForType(String type, String message) {
        if (type.equalsIgnoreCase("1")) {
            return getResources().getDrawable(R.mipmap.bwallet);
        } else if (type.equalsIgnoreCase("724")) {
            return getResources().getDrawable(R.mipmap.simcard);
        } else if (type.equalsIgnoreCase("725")) {
            return getResources().getDrawable(R.mipmap.card_to_card);
        } else if (type.equalsIgnoreCase("726")) {
            // the bill kind is the 12th character of the second part of the extra info
            String billType = message.split("-")[1].trim().substring(11, 12);
            if (billType.equalsIgnoreCase("1")) { // Apb
                return getResources().getDrawable(R.mipmap.ic_bill_ab_00);
            } else if (billType.equalsIgnoreCase("2")) { // Tavanir
                return getResources().getDrawable(R.mipmap.ic_bill_tavanir_00);
            } else if (billType.equalsIgnoreCase("3")) { // Gaz
                return getResources().getDrawable(R.mipmap.ic_bill_gaz_00);
            } else if (billType.equalsIgnoreCase("4")) { // Tel
                return getResources().getDrawable(R.mipmap.ic_bill_tel_00);
            } else if (billType.equalsIgnoreCase("5")) { // Havaleh
                return getResources().getDrawable(R.drawable.ic_haval);
            } else if (billType.equalsIgnoreCase("6")) { // Shahrdari
                return getResources().getDrawable(R.mipmap.ic_bill_shahrdari_00);
            } else { // Other Bills
                return getResources().getDrawable(R.drawable.ic_flat_avatar);
            }
        } else {
            return getResources().getDrawable(R.drawable.ic_flat_avatar);
        }
    }

    /**
     * Builds a new receipt dialog from the map and shows it. It fills the views by key, stamps
     * imageFile, signs the receipt values and picks an icon. Cancel and OK both clear
     * dialogShowing.
     */
    private void showTransactionDialog(HashMap<String, String> map) {
        try {
            historyDialog = new Dialog(context);
            historyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            historyDialog.setCancelable(true);
            historyDialog.setContentView(R.layout.test_layout_00);
            historyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            historyDialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
            historyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            TextView lblTerminalCode = historyDialog.findViewById(R.id.lblTerminalCode);
            RelativeLayout prlAcceptorAddress = historyDialog.findViewById(R.id.prlAcceptorAddress);
            RelativeLayout prlAcceptorPhone = historyDialog.findViewById(R.id.prlAcceptorPhone);

            MyTextView tvTitle = historyDialog.findViewById(R.id.tvTitle);
            TextView tvAcceptorCode = historyDialog.findViewById(R.id.tvAcceptorCode);
            TextView tvAcceptorName = historyDialog.findViewById(R.id.tvAcceptorName);
            TextView tvTerminalCode = historyDialog.findViewById(R.id.tvTerminalCode);
            TextView tvTrnNumber = historyDialog.findViewById(R.id.tvTrnNumber);
            TextView tvAmount = historyDialog.findViewById(R.id.tvAmount);
            MyTextView tvRefNumber = historyDialog.findViewById(R.id.tvRefNumber);
            TextView tvTrnTime = historyDialog.findViewById(R.id.tvTime);
            TextView tvCardNumber = historyDialog.findViewById(R.id.tvCardNumber);
            TextView tvCode = historyDialog.findViewById(R.id.tvCode);

            TextView tvAcceptorAddress = historyDialog.findViewById(R.id.tvAcceptorAddress);
            TextView tvAcceptorPhone = historyDialog.findViewById(R.id.tvAcceptorPhone);

            CircularImageView ivIcon = historyDialog.findViewById(R.id.ivIcon);

            ImageButton btnOk = historyDialog.findViewById(R.id.btnOk);
            ImageButton btnPrtSrc = historyDialog.findViewById(R.id.btnPrtSrc);
            ImageButton btnShare = historyDialog.findViewById(R.id.btnShare);

            Date now = new Date();
            // The stamp has one-second resolution with a 12-hour "hh" hour, and it is taken when
            // the dialog is built, not when the image is saved.
            CharSequence stamp = android.text.format.DateFormat.format("yyyy-MM-dd_hh-mm-ss", now);
            imageFile = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/PasPay/" + stamp + ".jpg");

            // Saving needs the write-storage permission; when it is denied, nothing happens.
            historyDialog.findViewById(R.id.btnPrtSrc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Permissions.check(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, null,
                            new PermissionHandler() {
                                @Override
                                public void onGranted() {
                                    View content;

                                    // The buttons are hidden during capture so the image shows
                                    // only the receipt, and finally restores them even if the
                                    // capture fails.
                                    try {
                                        btnPrtSrc.setVisibility(View.GONE);
                                        btnShare.setVisibility(View.GONE);
                                        btnOk.setVisibility(View.GONE);
                                        content = historyDialog.getWindow().getDecorView().getRootView();
                                        saveOrShareImage(content, true);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    } finally {
                                        btnPrtSrc.setVisibility(View.VISIBLE);
                                        btnShare.setVisibility(View.VISIBLE);
                                        btnOk.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onDenied(Context context, ArrayList<String> deniedCount) {
                                }
                            });
                }
            });

            historyDialog.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Permissions.check(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, null,
                            new PermissionHandler() {
                                @Override
                                public void onGranted() {
                                    View content;
                                    // No finally is needed here for the buttons, since
                                    // saveOrShareImage catches its own Throwables.
                                    btnPrtSrc.setVisibility(View.GONE);
                                    btnShare.setVisibility(View.GONE);
                                    btnOk.setVisibility(View.GONE);
                                    content = historyDialog.getWindow().getDecorView().getRootView();
                                    saveOrShareImage(content, false);
                                    btnPrtSrc.setVisibility(View.VISIBLE);
                                    btnShare.setVisibility(View.VISIBLE);
                                    btnOk.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onDenied(Context context, ArrayList<String> deniedCount) {
                                }
                            });
                }
            });

            tvTitle.setText(R.string.trnBill);
            // Title is the trnBill string followed by a space and the item's trnType text.
            String tSd = tvTitle.getText().toString() + " " + (String) map.get("trnType");
            tvTitle.setText(tSd);

            // Rows without an acceptor hide the acceptor, terminal, time, icon, address and phone
            // views.
            if (map.get("aCode") == null) {
                lblTerminalCode.setVisibility(View.GONE);
                tvAcceptorCode.setVisibility(View.GONE);
                tvAcceptorName.setVisibility(View.GONE);
                tvTerminalCode.setVisibility(View.GONE);
                tvTrnTime.setVisibility(View.GONE);
                ivIcon.setVisibility(View.GONE);
                prlAcceptorAddress.setVisibility(View.GONE);
                prlAcceptorPhone.setVisibility(View.GONE);
            } else {
                tvAcceptorCode.setText(map.get("aCode"));
                tvAcceptorName.setText(map.get("aName"));
                tvTerminalCode.setText(map.get("tCode"));
                tvTrnTime.setText(map.get("time"));
                tvAcceptorAddress.setText(map.get("acceptorAddress"));
                tvAcceptorPhone.setText(map.get("acceptorPhone"));
            }

            tvTrnNumber.setText(map.get("trnNo"));
            tvAmount.setText(map.get("amt"));
            tvRefNumber.setText(map.get("refNo"));
            tvCardNumber.setText(map.get("cardNo"));

            // A null type throws here; the catch below clears dialogShowing so later taps still
            // open dialogs.
            String type = map.get("type");
            extraInfo = map.get("exteraInf");
            if (type.equalsIgnoreCase("726")) {
                // For type 726 the reference line gets the part of the extra info before its first
                // '-'.
                tvRefNumber.setText(tvRefNumber.getText() + " - " + extraInfo.split("-")[0]);
            }

            String HmString;
            String trnNo;
            trnNo = (String) map.get("trnNo");
            String refNo = (String) map.get("refNo");
            String uTime = (String) map.get("time");
            String amt = (String) map.get("amt");
            // The signed text is trnNo, refNo, time and amt concatenated in that order. Absent
            // values become "null", and time is absent for rows without an acceptor.
            HmString = trnNo + refNo + uTime + amt;

            // Any check of the shown code must rebuild the same string in the same order.
            String bcode = RequestEncoder.signWithStoredKey(context, HmString);
            tvCode.setText(bcode);
            // Type "2" loads a remote image keyed by the cstmrCode value; every other type uses a
            // local icon.
            if (type.equalsIgnoreCase("2")) {
                loadAcceptorImage(ivIcon, map.get("cstmrCode"));
            } else {
                ivIcon.setImageDrawable(getIcon(type));
            }

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogShowing = false;
                    historyDialog.dismiss();
                }
            });

            historyDialog.show();
        } catch (Exception ex) {
            Log.d(logPrefix, "error in showDialogMethod_MainActivity => " + ex.toString());
            ex.printStackTrace();
            dialogShowing = false;
        }
    }

    /**
     * Builds the path as stored "downloadImagePath" + code + "/" + code + "_p.jpg". For a base of
     * "img/" and code 42 this gives "img/42/42_p.jpg". The avatar is shown while loading and on
     * error, and the image is resized to 80×80.
     */
    private void loadAcceptorImage(final CircularImageView imageView, String customerCode) {
        String path = preferences.getString("downloadImagePath", "") + customerCode + "/" + customerCode + "_p" + ".jpg";

        RequestCreator requestCreator = Picasso.get().load(path);
        requestCreator.placeholder(R.drawable.ic_flat_avatar);
        requestCreator.error(R.drawable.ic_flat_avatar);
        requestCreator.resize(80, 80);
        requestCreator.into(imageView);
    }

    /**
     * Measures the root with UNSPECIFIED specs so it takes its natural size and lays it out at
     * that size. It then copies the drawing cache into a new bitmap before disabling the cache,
     * because disabling the cache destroys the cache bitmap.
     */
    public Bitmap captureView(View view) {
        View root = view.findViewById(android.R.id.content).getRootView();
        root.setDrawingCacheEnabled(true);
        root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        root.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(root.getDrawingCache());
        root.setDrawingCacheEnabled(false);
        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts every new instance with no request type recorded.
        requestType = 0;
    }

    @Override
    public void onResult(Object result) {
        try {
            Log.i("Result", result.toString());
            if (result != null) {
                SoapObject response = (SoapObject) result;
                String str = response.getProperty(preferences.getString("prm_so_r_p", "")).toString().trim();

                String[] sa = str.split("•");
                if (!ResponseValidator.isNot400Response(sa)) {
                    ResponseValidator.logout(context);
                    return;
                }

                if (requestHandler.getAction() == RequestType.AcceptorList) {
                    String[] a1 = sa[0].trim().split(",");
                    List<TransactionRecord> tempAcceptors = new ArrayList<TransactionRecord>();
                    // Field 3 holds '$'-separated acceptor records. Records with fewer than 13 '#'
                    // fields are skipped, and field 12 equal to "1" marks the record successful.
                    if (a1[3].length() > 0) {
                        String[] acpList = a1[3].split("\\$");
                        if (acpList.length > 0) {
                            for (int i = 0; i < acpList.length; i++) {
                                String s = acpList[i];
                                TransactionRecord ta = new TransactionRecord();
                                String[] sa1 = s.split("#");
                                if (sa1.length > 0 && sa1.length >= 13) {
                                    ta.setBankName(sa1[0]);
                                    ta.setAccountNo(sa1[1]);
                                    ta.setAmount(sa1[2]);
                                    ta.setTraceNo(sa1[3]);
                                    ta.setTerminal(sa1[4]);
                                    ta.setCardNo(sa1[5]);
                                    ta.setMerchantName(sa1[6]);
                                    ta.setStatusCode(sa1[7]);
                                    ta.setMessage(sa1[8]);
                                    ta.setReference(sa1[9]);
                                    ta.setBalance(sa1[10]);
                                    ta.setReceiptNo(sa1[11]);
                                    if (sa1[12].equalsIgnoreCase("1")) {
                                        ta.setSuccessful(true);
                                    }
                                    tempAcceptors.add(ta);
                                }
                            }

                            // Stored acceptors are replaced only when at least one record was
                            // parsed, so an empty reply keeps the old ones.
                            if (tempAcceptors.size() > 0) {
                                databaseHelper.replaceAcceptors(tempAcceptors);
                            }
                        }
                    }
                    // Records today's Jalali date through the shared editor after an acceptor-list
                    // reply, even when nothing was stored.
                    BaseFragment.sharedEditor.putString("todayDate", AppUtils.getCurrentJalaliDate()).apply();

                } else {
                    if (response.getPropertyCount() == 1) {
                        String res = response.getProperty(0).toString().trim();
                        parseTransactionResponse(res);
                    }
                }

            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Log.d(logPrefix, "error in convert p4 to integer " + nfe.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // The context is taken from the parent before initViews runs, because initViews and the
        // dialog helper depend on it.
        View messageView = layoutInflater.inflate(R.layout.layout_history_fragment_00, parent, false);
        context = parent.getContext();
        dialogs = new DialogHelper(context);

        initViews(messageView);
        return messageView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResponse(String result, RequestType type) {
        try {
            Log.i("Result", result);
            if (result != null) {
                String[] sa = result.trim().split("•");
                if (!ResponseValidator.isNot400Response(sa)) {
                    ResponseValidator.logout(context);
                    return;
                }

                if (type == RequestType.AcceptorList) {
                    String[] a1 = sa[0].trim().split(",");
                    List<TransactionRecord> tempAcceptors = new ArrayList<TransactionRecord>();
                    // The field-count guard avoids an index error on a short acceptor reply;
                    // onResult reads field 3 without this guard.
                    if (a1.length > 3) {
                        if (a1[3].length() > 0) {
                            String[] acpList = a1[3].split("\\$");
                            if (acpList.length > 0) {
                                for (int i = 0; i < acpList.length; i++) {
                                    String s = acpList[i];
                                    TransactionRecord ta = new TransactionRecord();
                                    String[] sa1 = s.split("#");
                                    if (sa1.length > 0 && sa1.length >= 13) {
                                        ta.setBankName(sa1[0]);
                                        ta.setAccountNo(sa1[1]);
                                        ta.setAmount(sa1[2]);
                                        ta.setTraceNo(sa1[3]);
                                        ta.setTerminal(sa1[4]);
                                        ta.setCardNo(sa1[5]);
                                        ta.setMerchantName(sa1[6]);
                                        ta.setStatusCode(sa1[7]);
                                        ta.setMessage(sa1[8]);
                                        ta.setReference(sa1[9]);
                                        ta.setBalance(sa1[10]);
                                        ta.setReceiptNo(sa1[11]);
                                        if (sa1[12].equalsIgnoreCase("1")) {
                                            ta.setSuccessful(true);
                                        }
                                        tempAcceptors.add(ta);
                                    }
                                }

                                if (tempAcceptors.size() > 0) {
                                    databaseHelper.replaceAcceptors(tempAcceptors);
                                }
                            }
                        }
                        BaseFragment.sharedEditor.putString("todayDate", AppUtils.getCurrentJalaliDate()).apply();
                    } else {
                        dialogs.showMessage(getString(R.string.error), getString(R.string.systemError));
                    }
                } else {
                    parseTransactionResponse(sa[0]);
                }
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Log.d(logPrefix, "error in convert p4 to integer " + nfe.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(logPrefix, "onDestroyView  :: History Fragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
