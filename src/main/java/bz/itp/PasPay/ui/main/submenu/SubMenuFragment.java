/*
 * Builds a home submenu of several horizontal rows of items (merchant management, account options,
 * services, invoices and one extra row), each of which opens an activity or starts a web-service
 * request when tapped. Shared preferences ("OfflineData"), the local database helper and the
 * web-service caller are set up in onCreateView through initViews and must exist before any
 * request is made. Responses come back through onResponse (raw strings) or onResult (SOAP
 * objects), which route them by request type. A merchant-info reply can mark the user as a
 * merchant, rebuild the merchant row and start a chain of GetData requests. Those requests page
 * acceptor and terminal rows into the database through parseDataResponse.
 */
package bz.itp.PasPay.ui.main.submenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.PointActivity;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.activity.AcceptorDetailActivity;
import bz.itp.PasPay.activity.AcceptorListActivity;
import bz.itp.PasPay.activity.AccountsListActivity;
import bz.itp.PasPay.activity.CashDesksActivity;
import bz.itp.PasPay.activity.CharityActivity;
import bz.itp.PasPay.activity.FundTransferActivity;
import bz.itp.PasPay.activity.Merchant_Activity;
import bz.itp.PasPay.activity.MrchQrActivity;
import bz.itp.PasPay.activity.ShabaActivity;
import bz.itp.PasPay.activity.Return_Transfered_Activity;
import bz.itp.PasPay.activity.TodayReportActivity;
import bz.itp.PasPay.activity.TransactionsReportActivity;
import bz.itp.PasPay.activity.TransferPassActivity;
import bz.itp.PasPay.activity.Transfer_Cost_Activity;
import bz.itp.PasPay.activity.UploadActivity;
import bz.itp.PasPay.adapter2.SubMenuAdapter;
import bz.itp.PasPay.classes.BaseFragment;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ItemClickTouchListener;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.SubMenuItem;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.customObject.Terminal;
import bz.itp.PasPay.classes.model.MenuItem2;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.ui.hafez.HafezActivity;
import bz.itp.PasPay.ui.main.submenu.bill.BillActivity;
import bz.itp.PasPay.ui.main.submenu.bill.BillAutoActivity;
import bz.itp.PasPay.ui.main.submenu.factor.FactorActivity;
import bz.itp.PasPay.ui.main.submenu.factor.FactorListActivity;
import bz.itp.PasPay.ui.main.submenu.factor.FastFactorActivity;
import bz.itp.PasPay.ui.main.submenu.factor.SendFactorListActivity;
import bz.itp.PasPay.ui.main.submenu.sizpaymanage.SizPayActivity;
import bz.itp.PasPay.ui.reagent.ReagentActivity;
import bz.itp.PasPay_ITP.R;

import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Implements two response callbacks: ResponseListener delivers plain strings tagged with a
 * RequestType, and SoapCallback delivers a raw result object. Both branch on the same three
 * request types with the same parsing rules.
 */
public class SubMenuFragment extends BaseFragment implements ResponseListener, SoapCallback {

    /**
     * Row for merchant management; its adapter is replaced once the user is confirmed as a
     * merchant.
     */
    private RecyclerView merchantRecycler;
    private RecyclerView pasPayOptionRecycler;
    private RecyclerView settingRecycler;
    /**
     * Built first in setupMenus, then rebuilt by setupAcceptorMenu once a merchant-info response
     * confirms the user, so it can hold either the single-item list or the full list.
     */
    private SubMenuAdapter acceptorAdapter;
    private SubMenuAdapter pasPayOptionAdapter;
    private SubMenuAdapter serviceAdapter;
    /**
     * Only onResult reads this, to learn which request a SOAP result answers; onResponse gets the
     * type as a parameter instead.
     */
    private SoapTask requestTracker;

    /**
     * Number of locally stored rows for data set "17000". requestByStatus treats zero as "not
     * downloaded yet", and buildRequestParams sends it as the row offset for the next page.
     */
    private int status17Count = 0;
    /**
     * Same role as status17Count, for data set "18000" (terminals).
     */
    private int status18Count = 0;
    /**
     * Same role for data set "19000"; requestByStatus fills it from the Sheba count.
     */
    private int status19Count = 0;
    /**
     * Reset to 0 before each card-data request; while it is 0, a transfer-user flag of "0" shows a
     * notice instead of opening the cost-transfer screen.
     */
    private int costTransStage = 0;
    private RecyclerView rowTwoRecycler;
    private SubMenuAdapter hobbyAdapter;
    private SubMenuAdapter factorAdapter;

    public SubMenuFragment() {
        // Required empty public constructor
    }


    /**
     * Starts the card-data request behind the cost-transfer menu item; the reply is handled by the
     * GetCardDataWithPrg branch of onResponse or onResult.
     */
    private void requestCardData() {
        // Must be reset here so the response handler takes the "feature not enabled" path when the
        // server reports transfer user "0".
        costTransStage = 0;
        String transUser = preferences.getString("TransUser", "0");
        // Sends the short cellphone and the stored IPGSrvcType value, which defaults to "0" when
        // nothing has been saved.
        webServiceCaller.callWebService(this,
                RequestType.GetCardDataWithPrg, false, getShortCellphone(), preferences.getString("IPGSrvcType", "0"));

    }

    /**
     * Needs context to be set already, because preferences, the database helper and the
     * web-service caller are all built from it; onCreateView sets context first.
     */
    private void initViews(View v) {
        // Every preference read and write in this class goes through this "OfflineData" file,
        // including isMerchant, AccCode and TransUser.
        preferences = context.getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        sharedEditor = preferences.edit();

        ProgressBar progressBar = v.findViewById(R.id.progressBar_subMenuFragment_progresspar);

        // tagPrefix takes the short cellphone and is not read again in this class.
        tagPrefix = getShortCellphone();
        databaseHelper = new PasPayDatabaseHelper(context);
        new ServiceCaller(context);
        // The only caller used for requests here: requestCardData, requestMerchantInfo and
        // requestData all go through it.
        webServiceCaller = new WebServiceCaller(context);

        // Runs last because setupMenus reads the isMerchant preference and uses context to load
        // drawables.
        setupMenus(v);

    }

    /**
     * Counts the stored acceptor, terminal and Sheba rows for the current customer and requests
     * the first data set that is still empty. The check order is 17000, then 18000, then 19000.
     */
    private void requestByStatus() {
        status17Count = databaseHelper.countAcceptors(getCustomerCode());
        status18Count = databaseHelper.countTerminals(getCustomerCode());
        status19Count = databaseHelper.countShebas(getCustomerCode());


        // Request the first data set that has no stored rows yet
        String requestType = null;
        // Only one request is sent per call. For example, with counts 5, 0 and 0 it requests
        // "18000". Further pages and sets come from parseDataResponse, not from this method.
        if (status17Count == 0) {
            requestType = "17000";
        } else if (status18Count == 0) {
            requestType = "18000";
        } else if (status19Count == 0) {
            requestType = "19000";
        }

        // When all three counts are non-zero, no request is sent.
        if (requestType != null) requestData(requestType);
    }

    /**
     * Builds the comma-separated GetData argument string. The row offset is the stored count for
     * the requested set.
     */
    private String buildRequestParams(String requestType) {

        // Stays "0" for any request type other than the three handled below.
        String rowCount = "0";
        switch (requestType) {
            case "17000":
                rowCount = String.valueOf(status17Count);
                break;
            case "18000":
                rowCount = String.valueOf(status18Count);
                break;
            case "19000":
                rowCount = String.valueOf(status19Count);
                break;
        }
        // Example: customer code "C7", type "17000" and status17Count 40 give
        // "2684,17000,C7,40,0,C7". The customer code appears twice, in the third and last fields.
        return "2684," + requestType + "," + getCustomerCode() + "," + rowCount + ",0," + getCustomerCode();
    }

    /**
     * Creates the fragment with its arguments. onCreate reads getArguments() without a null check,
     * so the fragment has to be created this way.
     */
    public static SubMenuFragment newInstance(int someInt, String someTitle) {

        // Sets a static log tag, so every instance logs with the same prefix once this factory has
        // run.
        logPrefix = "devlog_PASPay => ";


        SubMenuFragment myFragment = new SubMenuFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);

        // Arguments go through setArguments so the framework can restore them when it recreates
        // the fragment.
        myFragment.setArguments(args);
        Log.d(logPrefix, "SubMenu_Fragment_00  :: SubMenu Fragment");
        return myFragment;
    }


    /**
     * Parses one GetData reply, split on commas: field 1 names the data set, field 2 carries a
     * '#'-separated status, and field 3 holds the records. Each record is '$'-separated, with its
     * fields '#'-separated. Acceptor replies are saved and then trigger the next request; terminal
     * replies are saved only.
     */
    private void parseDataResponse(String result12) {
        String data = result12;

        // A reply with fewer than three comma fields throws here or on the next lines; both
        // callers catch that inside their GetData branch.
        String[] parts1 = data.split(",");
        String requestName = parts1[1];
        String succeed = parts1[2];

        switch (requestName) {
            case "17000":
                // Record text of 10 characters or fewer is treated as "no records" and skipped,
                // but the paging check below still runs.
                if (parts1[3].length() > 10) {
                    // The "\\$" regex is needed because a bare "$" means end-of-input in
                    // String.split.
                    String[] mainPart = parts1[3].split("\\$");

                    if (mainPart.length > 0) {

                        for (int i = 0; i < mainPart.length; i++) {
                            String part = mainPart[i];
                            TransactionRecord acceptor = new TransactionRecord();
                            // Each record needs at least eight '#' fields. A shorter one throws on
                            // the first missing index and stops the rest of the loop.
                            String[] atomPart = part.split("#");
                            if (atomPart.length > 0) {

                                acceptor.setBankName(atomPart[0]);
                                acceptor.setAccountNo(atomPart[1]);
                                acceptor.setAmount(atomPart[2]);
                                acceptor.setTraceNo(atomPart[3]);
                                acceptor.setTerminal(atomPart[4]);
                                acceptor.setCardNo(atomPart[5]);
                                acceptor.setMerchantName(atomPart[6]);
                                acceptor.setStatusCode(atomPart[7]);
                                // Stores the customer code in the record's date-time field; that
                                // is the value saveAcceptor receives for it.
                                acceptor.setDateTime(getCustomerCode());

                                // One database insert per record; this method does not check for
                                // duplicates.
                                databaseHelper.saveAcceptor(acceptor);

                                // Every record writes the same three keys, so after the loop they
                                // hold the fields of the last record. With records "A#B#C…" then
                                // "D#E#F…", AccCode ends as "D".
                                sharedEditor
                                        .putString("AccCode", atomPart[0])
                                        .putString("ShopName", atomPart[1])
                                        .putString("acc_t", atomPart[2])
                                        .apply();
                            }
                        }
                    }
                }

                // Reads the second '#' field of the status. For example, "ok#True" means the
                // acceptor set is complete. The status needs a '#' or this line throws.
                String rowCountpart = succeed.split("#")[1];
                // When the set is complete, the chain moves on to terminals ("18000").
                if (rowCountpart.equalsIgnoreCase("True"))
                    requestData("18000");
                else {
                    // Otherwise the count is refreshed first, so the next "17000" request uses the
                    // new total as its offset and fetches the following page.
                    status17Count = databaseHelper.countAcceptors(getCustomerCode());
                    requestData("17000");
                }

                break;
            case "18000":

                // Same length test and record splitting as the acceptor case. Terminal records
                // also need at least eight '#' fields.
                if (parts1[3].length() > 10) {
                    String[] sub18 = parts1[3].split("\\$");
                    if (sub18.length > 0) {

                        for (int i = 0; i < sub18.length; i++) {
                            String part = sub18[i];
                            Terminal terminal = new Terminal();
                            String[] atomPart = part.split("#");
                            if (atomPart.length > 0) {

                                terminal.setId(atomPart[0]);
                                // Links every terminal to the AccCode preference, which the
                                // merchant-info handler or the acceptor case above last wrote.
                                terminal.setAcceptorCode(preferences.getString("AccCode", "")); // the shop code the merchant check stored
                                terminal.setCode(atomPart[1]); //TrmnlCode
                                terminal.setName(atomPart[2]);  //TrmnlName
                                terminal.setAddress(atomPart[3]);
                                terminal.setPhone(atomPart[4]);
                                terminal.setRegion(atomPart[5]);
                                terminal.setCity(atomPart[6]);
                                terminal.setStatus(atomPart[7]);
                                terminal.setCustomerCode(getCustomerCode());

                                // Once terminals are stored, this branch sends no further request,
                                // and requestByStatus is not called again from here.
                                databaseHelper.addTerminal(terminal);
                                // As with acceptors, these keys end up holding the last terminal
                                // in the reply.
                                sharedEditor
                                        .putString("TrmnlCode", atomPart[1])
                                        .putString("TrmnlName", atomPart[2])
                                        .apply();

                            }
                        }
                    }
                }
                break;


        }
    }

    /**
     * Builds the item list for one menu row. Each branch creates items with ids that the row's
     * click listener switches on. Items are loaded with the context's drawables and the fragment's
     * strings, so it needs both an attached fragment and a set context.
     */
    private List<SubMenuItem> buildMenuItems(MenuItem2 menuItemType) {
        List<SubMenuItem> items = new ArrayList<>();
        SubMenuItem item = null;
        // The non-merchant row holds just one item, id 0, and tapping it sends the merchant-info
        // request.
        if (menuItemType == MenuItem2.AcceptorManagerActive) {
            item = new SubMenuItem(0, context.getResources().getDrawable(R.drawable.ic_flat_merchant_management), getResources().getString(R.string.manage_mrchnt_content));

        } else if (menuItemType == MenuItem2.AcceptorManagerItems) {

            // Each branch adds every item except its last one immediately. The last one stays in
            // item and is added by the shared add after the if-chain.
            item = new SubMenuItem(1, context.getResources().getDrawable(R.drawable.ic_flat_profile), getResources().getString(R.string.profile));
            items.add(item);

            item = new SubMenuItem(2, context.getResources().getDrawable(R.drawable.ic_flat_today_transaction), getResources().getString(R.string.transactions));
            items.add(item);

            item = new SubMenuItem(3, context.getResources().getDrawable(R.drawable.ic_flat_merchents), getResources().getString(R.string.acceptor_content));
            items.add(item);

            item = new SubMenuItem(4, context.getResources().getDrawable(R.drawable.ic_barcode_white), getResources().getString(R.string.createQR));
            items.add(item);

            item = new SubMenuItem(5, context.getResources().getDrawable(R.drawable.ic_flat_today_transaction), getResources().getString(R.string.transactionsReport));
            items.add(item);

            item = new SubMenuItem(6, context.getResources().getDrawable(R.drawable.ic_flat_merchents), getResources().getString(R.string.acceptorList));
            items.add(item);

            item = new SubMenuItem(7, context.getResources().getDrawable(R.drawable.ic_flat_transfer), getResources().getString(R.string.bankInfo));
            items.add(item);

            // Id 8 is added by the shared add after the chain, so this row ends with 9 items, ids
            // 0 to 8.
            item = new SubMenuItem(8, context.getResources().getDrawable(R.drawable.ic_flat_transfer), getResources().getString(R.string.accounts));

        } else if (menuItemType == MenuItem2.PasPayOption) {
            item = new SubMenuItem(0, context.getResources().getDrawable(R.drawable.ic_flat_transfer), getResources().getString(R.string.costTransfer));
            items.add(item);

            item = new SubMenuItem(1, context.getResources().getDrawable(R.drawable.ic_flat_password_change), getResources().getString(R.string.transferPass));
            items.add(item);

            item = new SubMenuItem(2, context.getResources().getDrawable(R.drawable.ic_flat_merchents), getResources().getString(R.string.merchantList));
            items.add(item);

            item = new SubMenuItem(3, context.getResources().getDrawable(R.drawable.ic_flat_reagent), getResources().getString(R.string.registerReagent));
            items.add(item);
            item = new SubMenuItem(4, context.getResources().getDrawable(R.drawable.ic_flat_point), getResources().getString(R.string.point));
            items.add(item);

            // Added after the chain, giving six items, ids 0 to 5.
            item = new SubMenuItem(5, context.getResources().getDrawable(R.drawable.ic_flat_transfer), getResources().getString(R.string.returnCredit));

        } else if (menuItemType == MenuItem2.Service) {

            item = new SubMenuItem(0, context.getResources().getDrawable(R.drawable.ic_flat_transfer), getResources().getString(R.string.fundTransfer));
            items.add(item);

            item = new SubMenuItem(1, context.getResources().getDrawable(R.mipmap.simcard), getResources().getString(R.string.chargeSimCard));
            items.add(item);

            item = new SubMenuItem(2, context.getResources().getDrawable(R.drawable.bill_ic), getResources().getString(R.string.billPay));
            items.add(item);

            item = new SubMenuItem(3, context.getResources().getDrawable(R.drawable.ic_flat_charity), getResources().getString(R.string.charity));
            items.add(item);

            item = new SubMenuItem(4, context.getResources().getDrawable(R.drawable.ic_flat_today_transaction), getResources().getString(R.string.sizPay));
            items.add(item);

            item = new SubMenuItem(5, context.getResources().getDrawable(R.drawable.ic_flat_reagent), getResources().getString(R.string.cashDesks));
            items.add(item);

            // Added after the chain, giving seven service items, ids 0 to 6.
            item = new SubMenuItem(6, context.getResources().getDrawable(R.drawable.bill_ic), getResources().getString(R.string.billPayByCard));

        } else if (menuItemType == MenuItem2.Hobby) {
            // This row has only one item.
            item = new SubMenuItem(0, context.getResources().getDrawable(R.drawable.ic_flat_hafez), getResources().getString(R.string.hafez));
        } else {
            // An unknown type returns an empty list here; without this early return the shared add
            // below would add a null item.
            return items;
        }
        // Shared add for the last item built in whichever branch ran.
        items.add(item);

        return items;
    }

    /**
     * Rebuilds the merchant row with the full merchant item list once the server confirms the
     * user, replacing the one-item list set in setupMenus. A new listener is needed because it
     * belongs to the new adapter.
     */
    private void setupAcceptorMenu() {

        // Uses getContext(), unlike setupMenus, which uses the view's context.
        acceptorAdapter = new SubMenuAdapter(buildMenuItems(MenuItem2.AcceptorManagerItems), getContext());
        merchantRecycler.setAdapter(acceptorAdapter);
        acceptorAdapter.notifyDataSetChanged();
        // Same id-to-screen mapping as the merchant listener in setupMenus. The full list has no
        // id 0, so case 0 only runs for the single-item list.
        acceptorAdapter.setOnSubMenuClickListener(new SubMenuAdapter.OnSubMenuClickListener() {
            @Override
            public void onSubMenuClick(SubMenuAdapter.SubMenuViewHolder holder, SubMenuItem item, int position) {
                int id = item.getId();
                Intent intent = null;
                switch (id) {
                    case 0:

                        // Id 0 only exists in the non-merchant list. Its request can lead back to
                        // setupAcceptorMenu when the reply confirms a merchant.
                        requestMerchantInfo();
                        break;

                    case 1:
                        intent = new Intent(getContext(), UploadActivity.class);
                        startActivity(intent);
                        break;

                    case 2:
                        intent = new Intent(getContext(), TodayReportActivity.class);
                        startActivity(intent);
                        break;

                    case 3:
                        intent = new Intent(getContext(), AcceptorDetailActivity.class);
                        startActivity(intent);
                        break;

                    case 4:
                        intent = new Intent(getContext(), MrchQrActivity.class);
                        startActivity(intent);
                        break;

                    case 5:
                        intent = new Intent(getContext(), TransactionsReportActivity.class);
                        startActivity(intent);
                        break;

                    case 6:
                        intent = new Intent(getContext(), AcceptorListActivity.class);
                        startActivity(intent);
                        break;

                    case 7:
                        intent = new Intent(getContext(), ShabaActivity.class);
                        startActivity(intent);
                        break;

                    case 8:
                        intent = new Intent(getContext(), AccountsListActivity.class);
                        startActivity(intent);
                        break;
                }

            }
        });
    }

    /**
     * The reply arrives at the GetCustomerMerchantInfo branch of onResponse or onResult, which may
     * set isMerchant, rebuild the merchant row and start the GetData chain.
     */
    private void requestMerchantInfo() {
        webServiceCaller.callWebService(this, RequestType.GetCustomerMerchantInfo, true, getWsUp7(), getWsPp7(), getShortCellphone(), getCustomerCode());

    }

    /**
     * Sends one GetData page for the given set; its argument string depends on the current status
     * count fields.
     */
    private void requestData(String requestType) {
        String requestString = buildRequestParams(requestType);
        webServiceCaller.callWebService(this, RequestType.GetData, true, requestString);
    }

    /**
     * Sets up the five rows. The merchant, option, service and last rows dispatch on item id; the
     * invoice row dispatches on list position.
     */
    private void setupMenus(View v) {
        merchantRecycler = v.findViewById(R.id.rvPaspayManagement);
        LinearLayoutManager horizontal = new LinearLayoutManager(v.getContext());
        horizontal.setOrientation(LinearLayoutManager.HORIZONTAL);
        merchantRecycler.setLayoutManager(horizontal);
        // Before any merchant check, isMerchant defaults to false, which gives the one-item row.
        if (preferences.getBoolean("isMerchant", false)) {
            acceptorAdapter = new SubMenuAdapter(buildMenuItems(MenuItem2.AcceptorManagerItems), v.getContext());
        } else {
            acceptorAdapter = new SubMenuAdapter(buildMenuItems(MenuItem2.AcceptorManagerActive), v.getContext());

        }
        merchantRecycler.setAdapter(acceptorAdapter);
        acceptorAdapter.notifyDataSetChanged();

        // Ids come from buildMenuItems, so cases 1 to 8 only fire for the full merchant list and
        // case 0 only for the single item.
        acceptorAdapter.setOnSubMenuClickListener(new SubMenuAdapter.OnSubMenuClickListener() {
            @Override
            public void onSubMenuClick(SubMenuAdapter.SubMenuViewHolder holder, SubMenuItem item, int position) {

                int id = item.getId();
                Intent intent = null;
                switch (id) {
                    case 0:

                        requestMerchantInfo();
                        break;

                    case 1:
                        intent = new Intent(getContext(), UploadActivity.class);
                        startActivity(intent);
                        break;

                    case 2:
                        intent = new Intent(getContext(), TodayReportActivity.class);
                        startActivity(intent);
                        break;

                    case 3:
                        intent = new Intent(getContext(), AcceptorDetailActivity.class);
                        startActivity(intent);
                        break;


                    case 4:
                        intent = new Intent(getContext(), MrchQrActivity.class);
                        startActivity(intent);
                        break;

                    case 5:
                        intent = new Intent(getContext(), TransactionsReportActivity.class);
                        startActivity(intent);
                        break;

                    case 6:
                        intent = new Intent(getContext(), AcceptorListActivity.class);
                        startActivity(intent);
                        break;

                    case 7:
                        intent = new Intent(getContext(), ShabaActivity.class);
                        startActivity(intent);
                        break;

                    case 8:
                        intent = new Intent(getContext(), AccountsListActivity.class);
                        startActivity(intent);
                        break;
                }

            }
        });

        // The option row's list and ids are the same whatever the merchant flag says.
        pasPayOptionRecycler = v.findViewById(R.id.rvRowOne);
        LinearLayoutManager pasPayHorizontal = new LinearLayoutManager(v.getContext());
        pasPayHorizontal.setOrientation(LinearLayoutManager.HORIZONTAL);
        pasPayOptionRecycler.setLayoutManager(pasPayHorizontal);

        pasPayOptionAdapter = new SubMenuAdapter(buildMenuItems(MenuItem2.PasPayOption), v.getContext());
        pasPayOptionRecycler.setAdapter(pasPayOptionAdapter);
        pasPayOptionAdapter.notifyDataSetChanged();

        pasPayOptionAdapter.setOnSubMenuClickListener(new SubMenuAdapter.OnSubMenuClickListener() {
            @Override
            public void onSubMenuClick(SubMenuAdapter.SubMenuViewHolder holder, SubMenuItem item, int position) {

                int id = item.getId();
                Intent intent = null;
                switch (id) {
                    case 0:

                        // Id 0 does not open a screen directly; the card-data reply decides
                        // between a notice and Transfer_Cost_Activity.
                        requestCardData();
                        break;

                    case 1:
                        intent = new Intent(getContext(), TransferPassActivity.class);
                        startActivity(intent);
                        break;

                    case 2:
                        intent = new Intent(getContext(), Merchant_Activity.class);
                        startActivity(intent);
                        break;


                    case 3:
                        intent = new Intent(getContext(), ReagentActivity.class);
                        startActivity(intent);
                        break;

                    case 4:
                        intent = new Intent(getContext(), PointActivity.class);
                        startActivity(intent);
                        break;

                    case 5:
                        intent = new Intent(getContext(), Return_Transfered_Activity.class);
                        startActivity(intent);
                        break;
                }

            }
        });


        // The service row lists payment and transfer services; each id opens its own activity.
        settingRecycler = v.findViewById(R.id.rvSetting);
        LinearLayoutManager horizontalSetting = new LinearLayoutManager(v.getContext());
        horizontalSetting.setOrientation(LinearLayoutManager.HORIZONTAL);
        settingRecycler.setLayoutManager(horizontalSetting);

        serviceAdapter = new SubMenuAdapter(buildMenuItems(MenuItem2.Service), v.getContext());
        settingRecycler.setAdapter(serviceAdapter);
        serviceAdapter.notifyDataSetChanged();

        serviceAdapter.setOnSubMenuClickListener(new SubMenuAdapter.OnSubMenuClickListener() {
            @Override
            public void onSubMenuClick(SubMenuAdapter.SubMenuViewHolder holder, SubMenuItem item, int position) {
                int id = item.getId();
                Intent intent = null;
                switch (id) {
                    case 0:
                        intent = new Intent(getContext(), FundTransferActivity.class);
                        startActivity(intent);
                        break;

                    case 1:
                        intent = new Intent(getContext(), SimCardChargeActivity.class);
                        startActivity(intent);
                        break;

                    case 2:
                        intent = new Intent(getContext(), BillAutoActivity.class);
                        startActivity(intent);
                        break;


                    case 3:
                        intent = new Intent(getContext(), CharityActivity.class);
                        startActivity(intent);
                        break;

                    case 4:
                        intent = new Intent(getContext(), SizPayActivity.class);
                        startActivity(intent);
                        break;

                    case 5:
                        intent = new Intent(getContext(), CashDesksActivity.class);
                        startActivity(intent);
                        break;

                    case 6:
                        intent = new Intent(getContext(), BillActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

        // These item ids are not read, because the touch listener below switches on position. The
        // order of this list therefore decides which screen each item opens.
        List<SubMenuItem> factorItemList = new ArrayList<>();
        factorItemList.add(new SubMenuItem(4, context.getResources().getDrawable(R.drawable.ic_factor), getString(R.string.createFactor)));
        factorItemList.add(new SubMenuItem(2, context.getResources().getDrawable(R.drawable.ic_sendfactor), getString(R.string.send)));
        factorItemList.add(new SubMenuItem(3, context.getResources().getDrawable(R.drawable.ic_sends_factor), getString(R.string.factorSentList)));
        factorItemList.add(new SubMenuItem(3, context.getResources().getDrawable(R.drawable.ic_received_factor), getString(R.string.receiveFactorList)));
        factorItemList.add(new SubMenuItem(1, context.getResources().getDrawable(R.drawable.ic_sendfactor), getString(R.string.paymentreq)));


        RecyclerView factorRecycler = v.findViewById(R.id.rvFactor);
        LinearLayoutManager horizontalFactor = new LinearLayoutManager(v.getContext());
        horizontalFactor.setOrientation(LinearLayoutManager.HORIZONTAL);
        factorRecycler.setLayoutManager(horizontalFactor);

        factorAdapter = new SubMenuAdapter(factorItemList, v.getContext());
        factorRecycler.setAdapter(factorAdapter);
        factorAdapter.notifyDataSetChanged();

        // Factor items are dispatched by list position, not by item id
        factorRecycler.addOnItemTouchListener(new ItemClickTouchListener(context, new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent;
                // Positions match the add order above: 0 create, 1 send, 2 sent list, 3 received
                // list, 4 payment request.
                switch (position) {
                    case 0:
                        intent = new Intent(getContext(), FactorActivity.class);
                        startActivity(intent);
                        break;

                    case 1:
                        intent = new Intent(getContext(), SendFactorListActivity.class);
                        startActivity(intent);
                        break;

                    case 2:
                        intent = new Intent(getContext(), FactorListActivity.class);
                        // The same list activity serves two lists; the "mode" extra "1" here and
                        // "2" below tells it which one to show.
                        intent.putExtra("mode", "1");
                        startActivity(intent);
                        break;

                    case 3:
                        intent = new Intent(getContext(), FactorListActivity.class);
                        intent.putExtra("mode", "2");
                        startActivity(intent);
                        break;

                    case 4:
                        intent = new Intent(getContext(), FastFactorActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        }));

        // This row uses a FlexboxLayoutManager, configured through integer constants, where the
        // other rows use a horizontal LinearLayoutManager.
        rowTwoRecycler = v.findViewById(R.id.rvRowTwo);
        FlexboxLayoutManager horizontalHobby = new FlexboxLayoutManager(context);
        horizontalHobby.setFlexDirection(3);
        horizontalHobby.setJustifyContent(3);
        rowTwoRecycler.setLayoutManager(horizontalHobby);

        // The list has one item, id 0, which opens HafezActivity.
        hobbyAdapter = new SubMenuAdapter(buildMenuItems(MenuItem2.Hobby), v.getContext());
        rowTwoRecycler.setAdapter(hobbyAdapter);
        hobbyAdapter.notifyDataSetChanged();

        hobbyAdapter.setOnSubMenuClickListener(new SubMenuAdapter.OnSubMenuClickListener() {
            @Override
            public void onSubMenuClick(SubMenuAdapter.SubMenuViewHolder holder, SubMenuItem item, int position) {
                int id = item.getId();
                Intent intent = null;
                switch (id) {
                    case 0:
                        intent = new Intent(getContext(), HafezActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

    }

    /**
     * Opens the cost-transfer screen. Only the card-data response handlers call it, after the
     * transfer-user check passes.
     */
    private void openCostTransfer() {

        Intent intent = new Intent(getContext(), Transfer_Cost_Activity.class);
        startActivity(intent);
    }

    /**
     * Reads the arguments set by newInstance and only logs them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() has no null check, so a fragment built without newInstance fails here.
        int mInt = getArguments().getInt("someInt", 0);
        String mTitle = getArguments().getString("someTitle");
        Log.d(logPrefix, "onCreate  :: SubMenu Fragment");
    }


    /**
     * SOAP-object version of the response handler. It reads the "pubFunRequestResult" property,
     * splits it on "•", logs the user out on a failed ResponseValidator check, and then branches
     * on requestTracker's recorded action.
     */
    @Override
    public void onResult(Object result) {
        if (result != null) {
            try {
                // Any non-SoapObject result throws ClassCastException, which the outer catch turns
                // into a system-error dialog.
                SoapObject jsonOutputStr = (SoapObject) result;

                String serviceResult = jsonOutputStr.getProperty("pubFunRequestResult").toString().trim();
                // Fields are separated by the "•" character; the same separator is used in
                // onResponse.
                String[] parts = serviceResult.split("•");
                // ResponseValidator decides whether the reply counts as valid; when it doesn't,
                // the user is logged out and nothing else runs.
                if (!ResponseValidator.isNot400Response(parts)) {
                    ResponseValidator.logout(getContext());
                    return;
                }
                if (requestTracker.getAction() == RequestType.GetCardDataWithPrg) {

                    // Success means more than two fields with "1" second from the end. For
                    // example, nine fields with index 7 equal to "1" pass. Fields 0 to 4 and 6 are
                    // read, so a success reply needs at least seven fields.
                    if (parts.length > 2 && parts[parts.length - 2].equalsIgnoreCase("1")) {
                        String accCode = parts[0];
                        String firstName = parts[1];
                        String lastName = parts[2];
                        String creditNo = parts[3];
                        String transUser = parts[4];
                        sharedEditor.putString("TransUser", transUser)
                                .putString("cstmrCode", accCode)
                                .putString("fnm", firstName)
                                .putString("lnm", lastName)
                                .putString("creditNo", creditNo)
                                .putString("customerId", parts[6])
                                .apply();

                        // costTransStage is always 0 after requestCardData, so transfer user "0"
                        // shows the enable notice and any other value opens the cost-transfer
                        // screen.
                        if (costTransStage == 0 && transUser.equalsIgnoreCase("0")) {

                            dialogs.showMessage(getString(R.string.message), getString(R.string.enableCostTrans));
                        } else {
                            openCostTransfer();
                        }

                    } else {
                        // On failure, the last field is shown to the user as the error text.
                        String errorMsg = parts[parts.length - 1];
                        dialogs.showMessageWithListener(getResources().getString(R.string.error), errorMsg, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.dismissDialog();
                            }
                        });
                    }
                } else if (requestTracker.getAction() == RequestType.GetCustomerMerchantInfo) {

                    // Merchant data sits in the first field as '$'-separated segments; the
                    // acceptor code is '#' field 1 of the third segment.
                    if (parts.length > 2) {
                        String response = parts[0].trim();


                        // A first field without '#' is ignored and no dialog is shown.
                        if (response.contains("#")) {
                            // Example: "x$y$P#K9#..." gives third segment "P#K9#...", so AccCode
                            // becomes "K9".
                            String[] parts2 = response.split("\\$");

                            if (parts2.length > 2) {
                                String subResult = parts2[2];
                                String[] parts3 = subResult.split("#");
                                sharedEditor.putString("AccCode", parts3[1]);
                                sharedEditor.putBoolean("isMerchant", true).apply();
                                // The menu is rebuilt after isMerchant is saved, then the first
                                // missing data set is requested, which starts the GetData paging
                                // chain.
                                setupAcceptorMenu();
                                requestByStatus();
                            } else {
                                // Shown when there are fewer than three '$' segments; the dialog
                                // text is fixed in Persian.
                                dialogs.showMessageWithListener("مدیریت پذیرندگی", "پذیرنده ای برای شماره موبایل شما ثبت نشده است.", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogs.dismissDialog();
                                    }
                                });
                            }
                        }
                    }

                } else if (requestTracker.getAction() == RequestType.GetData) {
                    // Exceptions here are only printed, so a malformed GetData page stops the
                    // chain without showing anything to the user.
                    try {
                        Log.i("SubMenu_Fragment_00", "onPostResult: " + jsonOutputStr.getProperty(0).toString().trim());
                        // Unlike the other branches, GetData parses property 0 of the SOAP object
                        // instead of pubFunRequestResult.
                        parseDataResponse(jsonOutputStr.getProperty(0).toString().trim());

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Log.d(logPrefix, getString(R.string.systemError));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                dialogs.showMessage("onPostResult", getString(R.string.systemError));

            }
        }
    }


    /**
     * Sets context and dialogs before initViews, because everything initViews and the menus build
     * depends on them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(logPrefix, "onCreateView  :: SubMenu Fragment");
        // Takes the context from the container, so the fragment must be inflated into a parent
        // view here.
        context = container.getContext();
        // dialogs is used by the response handlers, so it is created here before any request can
        // be sent.
        dialogs = new DialogHelper(context);

        View rootView = inflater.inflate(R.layout.layout_sub_menu_fragment_00, container, false);

        // Preferences, database, web-service caller and all menu rows are set up here, before the
        // view is returned.
        initViews(rootView);

        return rootView;
    }




    /**
     * String version of the response handler, used by WebServiceCaller requests. It uses the same
     * parsing rules as onResult but gets the request type as a parameter.
     */
    @Override
    public void onResponse(String response, RequestType type) {
        if (response != null) {
            try {
                // The whole trimmed string is split on "•", with no SOAP property lookup.
                String serviceResult = response.trim();
                String[] parts = serviceResult.split("•");
                if (!ResponseValidator.isNot400Response(parts)) {
                    ResponseValidator.logout(getContext());
                    return;
                }
                // Handled like the card-data branch of onResult: the same success test, preference
                // keys and notice or screen choice.
                if (type == RequestType.GetCardDataWithPrg) {

                    // A success reply needs at least seven fields, because index 6 is read for
                    // customerId.
                    if (parts.length > 2 && parts[parts.length - 2].equalsIgnoreCase("1")) {
                        String accCode = parts[0];
                        String firstName = parts[1];
                        String lastName = parts[2];
                        String creditNo = parts[3];
                        String transUser = parts[4];
                        sharedEditor.putString("TransUser", transUser)
                                .putString("cstmrCode", accCode)
                                .putString("fnm", firstName)
                                .putString("lnm", lastName)
                                .putString("creditNo", creditNo)
                                .putString("customerId", parts[6])
                                .apply();

                        // Takes the same path as in onResult: transfer user "0" shows the notice
                        // while costTransStage is still 0.
                        if (costTransStage == 0 && transUser.equalsIgnoreCase("0")) {

                            dialogs.showMessage(getString(R.string.message), getString(R.string.enableCostTrans));
                        } else {
                            openCostTransfer();
                        }

                    } else {
                        String errorMsg = parts[parts.length - 1];
                        dialogs.showMessageWithListener(getResources().getString(R.string.error), errorMsg, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.dismissDialog();
                            }
                        });
                    }
                } else if (type == RequestType.GetCustomerMerchantInfo) {

                    // Merchant confirmation works as in onResult: the acceptor code is taken from
                    // the third '$' segment, then the menu is rebuilt and the data chain starts.
                    if (parts.length > 2) {
                        String response0 = parts[0].trim();


                        if (response0.contains("#")) {
                            String[] parts2 = response0.split("\\$");

                            if (parts2.length > 2) {
                                String subResult = parts2[2];
                                String[] parts3 = subResult.split("#");
                                sharedEditor.putString("AccCode", parts3[1]);
                                sharedEditor.putBoolean("isMerchant", true).apply();
                                setupAcceptorMenu();
                                requestByStatus();
                            } else {
                                dialogs.showMessageWithListener("مدیریت پذیرندگی", "پذیرنده ای برای شماره موبایل شما ثبت نشده است.", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogs.dismissDialog();
                                    }
                                });
                            }
                        }
                    }

                } else if (type == RequestType.GetData) {
                    // Parse failures are printed only and not shown to the user, so the paging
                    // chain just stops.
                    try {
                        // The whole trimmed reply is passed on, so its comma fields must follow
                        // the layout parseDataResponse expects.
                        parseDataResponse(response.trim());

                        Log.i("SubMenu_Fragment_00", "IonResponse GetData : " + response);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Log.d(logPrefix, getString(R.string.systemError));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                dialogs.showMessage("onPostResult", getString(R.string.systemError));

            }
        }
    }
}
