/*
 * Lists the customer's factors fetched with a GetFactors request, looks up a buyer from an
 * 11-digit phone number that is typed or picked from contacts, and registers the selected factor
 * for that buyer with a RegFactor request. Server replies arrive either as a SOAP object in
 * onResult or as a plain string in onResponse. Both parse the same layout, split on '•', then '$',
 * then '#', and branch on the request type. The factors list, selectedIndex (set from outside
 * through setSelectedIndex) and buyerId (filled only by a successful phone lookup) are the state
 * shared between these steps. A send needs both a selection and a looked-up buyer, and they can
 * come in either order.
 */
package bz.itp.PasPay.ui.main.submenu.factor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.Factor;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResultCallback;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.adapter2.FactorAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Implements both callback interfaces, so any of the three request types can be answered through
 * onResult or onResponse with the same outcome.
 */
public class SendFactorListActivity extends BaseActivity implements SoapCallback, ResponseListener {
    TextView descriptionView;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    EditText phoneEdit;
    Button sendButton;
    /**
     * Starts empty and is only appended to by GetFactors replies. It is shrunk by one entry after
     * each confirmed RegFactor, so positions here match the adapter's rows.
     */
    private List<Factor> factors = new ArrayList<>();
    FactorAdapter adapter;
    /**
     * Holds the id from the phone lookup reply. It is reset to null on every edit of the phone
     * field, so a stale buyer cannot be used with a changed number.
     */
    String buyerId;
    /**
     * A value of -1 means no factor is chosen. Any other value is used directly as an index into
     * factors by sendFactor and by the success handlers.
     */
    int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_factor_list);
        initialize();
        // Requests the factor list as soon as the views exist. The progress bar stays visible
        // until a reply reaches setupAdapter.
        webServiceCaller.callWebService(this, RequestType.GetFactors, false,
                getWsUp7(), getWsPp7(), getCustomerId(), "0", "-1", "");
    }

    /**
     * Must run before any request or callback, because it creates webServiceCaller, serviceHelper
     * and databaseHelper, which onCreate and the reply handlers use.
     */
    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        serviceHelper = new DialogHelper(this);
        databaseHelper = new PasPayDatabaseHelper(this);
        TextView title = findViewById(R.id.tvTitle);
        title.setText(R.string.sendFactor);
        descriptionView = findViewById(R.id.tvDescription);
        descriptionView.setText(R.string.enterAudiencePhoneNumberForFactor);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        phoneEdit = findViewById(R.id.etPhoneNumber);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A 10-digit number without the leading zero gets it prepended
                if (phoneEdit.getText().toString().length() == 10 && !phoneEdit.getText().toString().startsWith("0")) {
                    // setText re-enters afterTextChanged with the 11-digit value, and that nested
                    // call does the lookup. The return stops this outer call from clearing state
                    // or looking up the old 10-digit text again.
                    phoneEdit.setText("0" + phoneEdit.getText().toString());
                    prefsEditor.putString("buyerId", "0").apply();
                    return;
                }
               // Every other edit invalidates the previous lookup and disables sending until a new
               // GetPhoneNumberInfo reply sets buyerId.
               buyerId = null;
               sendButton.setEnabled(false);
               if (phoneEdit.getText().toString().length() == 11) {

                   // The user's own number, as given by getNormalizedCellphone, is not looked up.
                   // A prompt to check the number is shown instead.
                   if (!phoneEdit.getText().toString().equalsIgnoreCase(getNormalizedCellphone()))
                       webServiceCaller.callWebService(SendFactorListActivity.this, RequestType.GetPhoneNumberInfo, false,
                                getWsUp7(), getWsPp7(), phoneEdit.getText().toString());
                    else serviceHelper.showMessage(getResources().getString(R.string.message),
                               getResources().getString(R.string.pleaseCheckPhoneNumber));
                } else descriptionView.setText(R.string.enterAudiencePhoneNumberForFactor);

            }
        });


        sendButton = findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the selection is checked here. buyerId is guaranteed only because the
                // button stays disabled until a phone lookup succeeds.
                if (selectedIndex != -1)
                    sendFactor();
                else serviceHelper.showMessageWithListener(getString(R.string.message),
                        getString(R.string.selectFactor), null);
            }
        });
        ImageButton contactButton = findViewById(R.id.ivContacts);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickContact();
            }
        });
    }

    private void pickContact() {
        try {
            // Opens the contact picker only after READ_CONTACTS is granted. Request code 100 is
            // what onActivityResult matches on.
            checkRuntimePermission(this, new String[]{Manifest.permission.READ_CONTACTS}, new ResultCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, 100);
                    }
                }
            });
        } catch (Exception e) {

        }
    }


    private void sendFactor() {
        // Sends the selected factor's id together with the customer id, the looked-up buyerId and
        // the credit number. The remaining literal arguments are passed unchanged.
        webServiceCaller.callWebService(this, RequestType.RegFactor, true,
                getWsUp7(), getWsPp7(), factors.get(selectedIndex).getId(), "0", "0", getCustomerId(), buyerId, "0", "0", "0", "0",
                "0", "0", "", getCreditNo(), "1", "5");

    }

    private void setupAdapter() {
        if (factors == null)
            return;
        // Builds a fresh adapter each time and hides the progress bar, even when the reply
        // produced no rows.
        adapter = new FactorAdapter(factors,this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResult(Object result) {
        if (result != null) {
            try {
                // The SOAP reply carries its text in the pubFunRequestResult property. The text is
                // trimmed before it is split into '•' parts.
                String str = ((SoapObject) result).getProperty("pubFunRequestResult").toString().trim();
                String[] response = str.split("•");
                // A reply that ResponseValidator rejects ends the session through logout, and no
                // further parsing is done.
                if (!ResponseValidator.isNot400Response(response)) {
                    ResponseValidator.logout(this);
                    return;
                }
                if (apiService.getAction() == RequestType.GetFactors) {
                    // Rows are read only when there are more than two '•' parts and the first part
                    // contains '#'. For a first part "A$B$r1$r2", splitting on '$' gives four
                    // segments, and the loop parses only r1 and r2, so the first two segments are
                    // skipped. Each row must split into at least 14 '#' fields, with fields 9 and
                    // 10 parseable as short. Otherwise an exception jumps to the catch and the
                    // adapter is not set up.
                    if (response.length > 2 && response[0].contains("#")) {
                        String[] values = response[0].trim().split("\\$");
                        if (values.length > 0) {
                            List<Factor> basketFactors = new ArrayList<>();
                            for (int i = 2; i < values.length; i++) {
                                String[] params = values[i].split("#");
                                Short status = Short.parseShort(params[9]);
                                Short addressCode = Short.parseShort(params[10]);
                                String number = params[8];
                                Factor factor = new Factor(params[0], params[3], params[2], params[1],
                                        params[5], params[4], params[6], params[7],
                                        number, params[13], params[12] ,params[11] , status, addressCode);
                                factors.add(factor);
                                // Factors that carry items are also saved through
                                // insertFactorItems in one batch after the loop.
                                if (!factor.getItems().isEmpty())
                                    basketFactors.add(factor);
                            }
                            if (basketFactors.size() > 0)
                                databaseHelper.insertFactorItems(basketFactors);
                        }
                    }
                    setupAdapter();
                } else if (apiService.getAction() == RequestType.GetPhoneNumberInfo) {
                    String info = response[0];
                    // A first part longer than two characters is treated as data. When it contains
                    // '#' and splits into more than two '$' segments, the third segment gives the
                    // buyer: field 0 becomes buyerId and field 2 is shown after the buyer label.
                    // With fewer segments the number is treated as unknown and an invite message
                    // is shown.
                    if (info.length() > 2) {
                        if (info.contains("#")) {
                            String[] values = info.trim().split("\\$");
                            if (values.length > 2) {
                                String[] params = values[2].split("#");
                                descriptionView.setText(getString(R.string.buyer) + params[2]);
                                buyerId = params[0];
                                sendButton.setEnabled(true);
                            } else {
                                descriptionView.setText(R.string.enterAudiencePhoneNumberForFactor);
                                serviceHelper.showMessageWithListener(getString(R.string.message),
                                        getResources().getString(R.string.inviteToPASPay), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                serviceHelper.dismissDialog();
                                            }
                                        });
                            }
                        }
                    } else {
                        // A first part of two characters or fewer is treated as an error code. It
                        // is shown with the second part, so the reply must have at least two '•'
                        // parts or the catch handles it.
                        String message = getResources().getString(R.string.errorNumber) + response[0] + " \n " + response[1];
                        serviceHelper.showMessageWithListener(getString(R.string.message), message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                } else if (apiService.getAction() == RequestType.RegFactor){
                    String action = response[0];
                    if (action.equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getString(R.string.message),
                                getString(R.string.successAction),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The factor is removed only when the user dismisses the
                                        // success dialog. Resetting selectedIndex to -1 makes the
                                        // next send require a new selection.
                                        factors.remove(selectedIndex);
                                        selectedIndex = -1;
                                        adapter.notifyDataSetChanged();
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    } else {
                        // On failure the last '•' part of the reply is shown as the error text.
                        serviceHelper.showMessageWithListener(appContext.getString(R.string.error), response[response.length - 1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                }
            } catch (Exception e) {
                // Any parsing or index error from the branches above ends here with a generic
                // system error dialog.
                e.printStackTrace();
                serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
            }

        }

    }

    /**
     * Follows the same rules as onResult, but the reply comes in as a raw string and the request
     * type is given by the caller rather than read from apiService.
     */
    @Override
    public void onResponse(String response, RequestType requestType) {
        if (response != null) {
            try {
                String str = response.trim();
                String[] values = str.split("•");
                if (!ResponseValidator.isNot400Response(values)) {
                    ResponseValidator.logout(this);
                    return;
                }
                if (requestType == RequestType.GetFactors) {
                    // Same row layout as in onResult: segments from index 2 on, with 14 '#' fields
                    // per row.
                    if (values.length > 2 && values[0].contains("#")) {
                        String[] transactions = values[0].trim().split("\\$");
                        if (transactions.length > 0) {
                            List<Factor> basketFactors = new ArrayList<>();
                            for (int i = 2; i < transactions.length; i++) {
                                String[] params = transactions[i].split("#");
                                Short status = Short.parseShort(params[9]);
                                Short addressCode = Short.parseShort(params[10]);
                                String number = params[8];
                                Factor factor = new Factor(params[0], params[3], params[2], params[1],
                                        params[5], params[4], params[6], params[7],
                                        number, params[13], params[12] ,params[11] , status, addressCode);
                                factors.add(factor);
                                if (!factor.getItems().isEmpty())
                                    basketFactors.add(factor);
                            }
                            if (basketFactors.size() > 0)
                                databaseHelper.insertFactorItems(basketFactors);
                        }
                    }
                    setupAdapter();
                }
                else if (requestType == RequestType.GetPhoneNumberInfo) {
                    String info = values[0];
                    if (info.length() > 2) {
                        if (info.contains("#")) {
                            String[] transactions = info.trim().split("\\$");
                            // The third '$' segment supplies buyerId from field 0 and the display
                            // name from field 2. Fewer segments lead to the invite message.
                            if (transactions.length > 2) {
                                String[] params = transactions[2].split("#");
                                descriptionView.setText(getString(R.string.buyer) + params[2]);
                                buyerId = params[0];
                                sendButton.setEnabled(true);
                            } else {
                                descriptionView.setText(R.string.enterAudiencePhoneNumberForFactor);
                                serviceHelper.showMessageWithListener(getString(R.string.message),
                                        getResources().getString(R.string.inviteToPASPay), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                serviceHelper.dismissDialog();
                                            }
                                        });
                            }
                        }
                    } else {
                        // A short first part is shown as an error code together with the second
                        // part.
                        String message = getResources().getString(R.string.errorNumber) + values[0] + " \n " + values[1];
                        serviceHelper.showMessageWithListener(getString(R.string.message), message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                } else if (requestType == RequestType.RegFactor){
                    String action = values[0];
                    if (action.equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getString(R.string.message),
                                getString(R.string.successAction),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Removal and selection reset wait for the dialog to be
                                        // dismissed, as in onResult.
                                        factors.remove(selectedIndex);
                                        selectedIndex = -1;
                                        adapter.notifyDataSetChanged();
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    } else {
                        serviceHelper.showMessageWithListener(appContext.getString(R.string.error), values[values.length - 1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
            }

        }
    }

    public void setSelectedIndex(String index){
        // Integer.valueOf throws NumberFormatException on non-numeric text. No range check is done
        // here, so the index must be a valid position in factors when sendFactor runs.
        selectedIndex = Integer.valueOf(index);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.with_start_contact_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
                break;
            case R.id.start:
                // The start menu item opens FactorActivity. Control then falls through to the
                // superclass handler.
                Intent startIntent = new Intent(this, FactorActivity.class);
                startActivity(startIntent);

                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the contact picker result started by pickContact. A cancelled pick leaves
        // the phone field untouched.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Uri contactData = data.getData();
            // Reads the picked contact's row to get its id and whether it has a phone number.
            Cursor c = managedQuery(contactData, null, null, null, null);
            if (c.moveToFirst())
            {
                String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String hasCommunicationInfo = c.getString(c.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // HAS_PHONE_NUMBER is read as a string, and only "1" leads to the phone query.
                if ( hasCommunicationInfo.equalsIgnoreCase("1"))
                {
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    // Takes only the contact's first phone row. Spaces are removed from the number
                    // before the prefix check.
                    phones.moveToFirst();

                    String phone_number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim().replace(" ", "");
                    phones.close();
                    // Strip the international country prefix
                    if (phone_number.startsWith("0098"))
                        phone_number = phone_number.substring(4, phone_number.length());
                    else if (phone_number.startsWith("+98")) {
                        // For example, "+98 900 000 0001" becomes "+989000000001" after spaces are
                        // removed, and then "9000000001" after the "+98" prefix is stripped.
                        phone_number = phone_number.substring(3, phone_number.length());
                    }
                    // Setting the text fires the phone watcher. The 10-digit example above gets a
                    // leading "0" added, becoming "09000000001", which then triggers the buyer
                    // lookup.
                    phoneEdit.setText(phone_number);
                }
                String name =c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // The display name is only printed to standard output and is not used anywhere
                // else.
                System.out.println(name);
            }
        }

    }
}
