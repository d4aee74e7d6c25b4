/*
 * Lists the customer's accounts and lets the user request settlement of one account to a chosen
 * Sheba entry through SOAP web-service calls. Startup fetches the Sheba list first, and handling
 * that result sends the account-list request, so accountList is filled before the account adapter
 * is built. The checkout button opens a dialog of Sheba entries. Continuing sends a settlement
 * request; its success sends a RegFactor request, and that success reloads the accounts. Every
 * response arrives in onResult, which branches on the request type of the latest call stored in
 * apiService.
 */
package bz.itp.PasPay.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.customObject.AccountObject;
import bz.itp.PasPay.classes.customObject.Sheba;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.adapter2.AccountsAdapter;
import bz.itp.PasPay.adapter2.ShabaAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class AccountsListActivity extends BaseActivity implements SoapCallback {
    Button checkoutButton;
    CheckBox settlementTypeCheck;
    ProgressBar progressBar;

    /**
     * Filled in onResult from GetAccountsList rows and stays null until that response is parsed.
     */
    List<AccountObject> accounts;
    /**
     * Holds the Sheba entries from the GetShaba response and is given both to the account adapter
     * and to the settlement dialog adapter.
     */
    List<Sheba> accountList;
    /**
     * Stays -1 until selectItem receives a position while the dialog is closed; that call also
     * enables checkoutButton, and the continue button reads accounts at this index.
     */
    int selectedAccountIndex = -1;
    /**
     * Starts at 0, so the first Sheba entry is sent when the user continues without picking one.
     */
    int selectedShabaIndex = 0;

    /**
     * Tells selectItem whether a position refers to a Sheba entry or an account; it is true only
     * while the settlement dialog is showing.
     */
    Boolean settlementDialogOpen = false;

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        serviceCaller = new ServiceCaller(this);
        databaseHelper = new PasPayDatabaseHelper(this);
        serviceHelper = new DialogHelper(this);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.accounts);

        progressBar = findViewById(R.id.progressBar);

        checkoutButton = findViewById(R.id.btnCheckout);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettlementDialog();
            }
        });

        settlementTypeCheck = findViewById(R.id.chkSettlementType);
        settlementTypeCheck.setTypeface(iranSansBoldFont);

        // Only the Sheba request is sent here; the account list is requested from onResult once
        // the Sheba response has been handled.
        apiService = serviceCaller.callWebService(this, RequestType.GetShaba, false,
                getCustomerCode(), getCustomerId(), getReturnPage());
    }

    private void loadAccounts() {
        apiService = serviceCaller.callWebService(this, RequestType.GetAccountsList, false,
                getCustomerCode(), getCustomerId(), getReturnPage());
    }

    private void showSettlementDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.shaba_dialog);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
            // Cancelling with the back key or an outside touch must clear the flag, or later
            // account taps would be routed to selectedShabaIndex.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    settlementDialogOpen = false;
                }
            });

            RecyclerView recyclerView = dialog.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(appContext));

            RecyclerView.Adapter<ShabaAdapter.ShabaViewHolder> adapter = new ShabaAdapter(accountList, this, true);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            Button continueButton = dialog.findViewById(R.id.btnContinue);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The checkbox state is sent as "1" when checked and "0" otherwise.
                    String isSum = settlementTypeCheck.isChecked() ? "1" : "0";
                    // Sends the code of the selected account and the rank of the selected Sheba
                    // entry; the reply is handled by the SettlementRequest branch of onResult.
                    apiService = serviceCaller.callWebService(AccountsListActivity.this, RequestType.SettlementRequest, true,
                            getCustomerCode(), getCustomerId(), getCreditNo(), accounts.get(selectedAccountIndex).getCode(),
                            String.valueOf(accountList.get(selectedShabaIndex).getRank()), isSum, "");

                    settlementDialogOpen = false;
                    dialog.dismiss();
                }
            });

            ImageButton backButton = dialog.findViewById(R.id.btnBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    settlementDialogOpen = false;
                    dialog.dismiss();
                }
            });

            // Set before show so that selections made in the dialog go to selectedShabaIndex; the
            // catch resets it if building the dialog fails.
            settlementDialogOpen = true;
            dialog.show();
        } catch (Exception exception) {
            exception.printStackTrace();
            settlementDialogOpen = false;
        }
    }

    @Override
    public void onResult(Object o) {
        // A null result is ignored, which leaves the progress bar and the lists as they were.
        if (o != null) {
            try {
                SoapObject response = (SoapObject) o;
                String result = response.getProperty("pubFunRequestResult").toString();

                // response sections are separated by a bullet character
                String[] controlList = result.trim().split("\u2022");
                // When the validator reports a 400-type response the user is logged out and the
                // branches below don't run.
                if (!ResponseValidator.isNot400Response(controlList)) {
                    ResponseValidator.logout(this);
                    return;
                }

                // apiService holds only the latest call, so the branch follows whichever request
                // was sent last.
                if (apiService.getAction() == RequestType.GetAccountsList) {
                    // Account rows are in the third section, which must contain "#" separators;
                    // otherwise the list is left unchanged and only the progress bar is hidden.
                    if (controlList.length > 2 && controlList[2].contains("#")) {
                        String[] accountsList = controlList[2].trim().split("\\$");

                        String[] fields;
                        if (accountsList.length > 0) {
                            accounts = new ArrayList<>();

                            // rows start at index 2; only rows with state "202" are listed
                            for (int i = 2; i < accountsList.length; i++) {
                                fields = accountsList[i].split("#");
                                // Example: the row "a#b#c#d#e#f#g#202" becomes AccountObject("b",
                                // "a", "c", "d", "e", "g"), and field 5 is not used. A row with
                                // fewer than eight fields throws, and the catch below reports it.
                                if (fields[7].equalsIgnoreCase("202"))
                                    accounts.add(new AccountObject(fields[1], fields[0],
                                            fields[2], fields[3], fields[4], fields[6]));
                            }

                            RecyclerView recyclerView = findViewById(R.id.recyclerView);
                            recyclerView.setLayoutManager(new LinearLayoutManager(this));

                            RecyclerView.Adapter<AccountsAdapter.AccountViewHolder> adapter = new AccountsAdapter(accounts, this, accountList);
                            recyclerView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    progressBar.setVisibility(View.GONE);
                } else if (apiService.getAction() == RequestType.GetShaba) {
                    // Sheba rows come from the first section, and as with account rows the first
                    // two "$" pieces are skipped.
                    if (controlList.length > 1 && controlList[0].contains("#")) {
                        String[] shabaList = controlList[0].trim().split("\\$");

                        String[] fields;
                        if (shabaList.length > 0) {
                            accountList = new ArrayList<>();

                            for (int i = 2; i < shabaList.length; i++) {
                                fields = shabaList[i].split("#");
                                // Each row overwrites the stored value, so the preference ends
                                // with field 0 of the last row; with no rows it keeps whatever was
                                // stored before.
                                prefsEditor.putString("haveShaba", fields[0]).apply();
                                // Sheba is built from fields 5, 0, 4, 3 and 6, in that order.
                                accountList.add(new Sheba(fields[5], fields[0], fields[4], fields[3], fields[6]));
                            }
                        }
                    }

                    // Requested even when the Sheba section could not be parsed, so the account
                    // list always follows the Sheba response.
                    loadAccounts();

                    String haveShaba = prefs.getString("haveShaba", "");
                    // The description text is shown only when the stored haveShaba value is empty.
                    if (haveShaba.isEmpty())
                        findViewById(R.id.tvDescription).setVisibility(View.VISIBLE);
                } else if (apiService.getAction() == RequestType.SettlementRequest) {
                    // "1" in the first section means success and is followed by a RegFactor
                    // request; any other value shows the first two sections as title and message.
                    if (controlList[0].equalsIgnoreCase("1"))
                        apiService = serviceCaller.callWebService(this, RequestType.RegFactor, true, getCustomerCode(),
                                getCustomerId(), "0", "0", "0", getCreditNo(), "0", "0", "0",
                                "0", "0", "0", "0", "0",
                                "0", "1", "3");
                    else
                        serviceHelper.showMessageWithListener(controlList[0], controlList[1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                } else if (apiService.getAction() == RequestType.RegFactor) {
                    // On a RegFactor response, "1" in the first section shows a success message whose
                    // button reloads the accounts; any other value shows the last section as the error
                    // text.
                    if (controlList[0].equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getString(R.string.message),
                                this.getString(R.string.successAction), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.closeDialog();
                                        loadAccounts();
                                    }
                                });
                    } else {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error),
                                controlList[controlList.length - 1], new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                }
            } catch (Exception exception) {
                // Any failure while casting or indexing the response, such as a short row, ends
                // here and is shown under the title "onPostResult".
                exception.printStackTrace();
                serviceHelper.showMessage("onPostResult", exception.getMessage());
            }
        }
    }

    // while the settlement dialog is open the position refers to a Sheba entry, otherwise to an account
    public void selectItem(String selectedPosition) {
        // Positions arrive as strings and are parsed with Integer.valueOf, so a non-numeric value
        // throws NumberFormatException.
        if (settlementDialogOpen)
            selectedShabaIndex = Integer.valueOf(selectedPosition);
        else {
            selectedAccountIndex = Integer.valueOf(selectedPosition);

            // Selecting an account enables checkout and the settlement-type checkbox; nothing in
            // this class disables them again.
            checkoutButton.setEnabled(true);
            settlementTypeCheck.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts_list);

        initialize();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button acts as back, and the return value still comes from the
            // superclass.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
