/*
 * Drives a screen that looks up people by phone number through a web service, registers a typed
 * number against the user's customer code, and lists customers returned by a second request. On
 * create it sends a Reagent request for the user's own mobile in mode "0". When that answer
 * arrives while the mode is still "0", it chains an Introduce request that fills the list. Typing
 * or picking a 10- or 11-character number switches the mode to "1" for a name lookup, and the
 * register button switches it to "2". Both callback methods read the shared mode to decide how to
 * show each answer.
 */
package bz.itp.PasPay.ui.reagent;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.adapter2.ReagentAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.ContactItem;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay_ITP.R;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Answers can come back through either callback, onResult with a SoapObject or onResponse with a
 * plain string, and both run the same parsing logic.
 */
public class ReagentActivity extends BaseActivity implements SoapCallback, ResponseListener {
    // "0": load own reagent, "1": look up typed number, "2": register reagent
    String mode;
    /**
     * Shows the name found by a mode "1" lookup of the typed number.
     */
    TextView mobileView;
    EditText phoneEditText;
    Button registerButton;
    RecyclerView contactList;

    /**
     * The request code that pickContact sends and onActivityResult matches to route the picked row
     * to handleContactPicked.
     */
    private static int contactRequestCode = 1001;

    /**
     * Must run after setContentView, because every view lookup here depends on the layout. It also
     * creates the service and dialog helpers that onCreate and the callbacks use straight away.
     */
    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        serviceHelper = new DialogHelper(this);

        TextView title = findViewById(R.id.tvTitle);
        title.setText(R.string.registerReagent);

        registerButton = findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is set before the request is sent, so the reply is read as a
                // registration result.
                mode = "2";
                String mobile = phoneEditText.getText().toString();
                // Registering the user's own mobile is refused locally with an error message, and
                // no request is sent. The comparison ignores case and does not trim or normalise
                // the number.
                if (mobile.equalsIgnoreCase(getNormalizedCellphone())) {
                    serviceHelper.showMessage(getResources().getString(R.string.message), getResources().getString(R.string.registerReagentError));
                } else {
                    // Only this request sends the customer code. The lookup request in mode "1"
                    // passes an empty string in that place.
                    webServiceCaller.callWebService(ReagentActivity.this, RequestType.Reagent, false
                            , getWsUp7(), getWsPp7(), mobile, getCustomerCode(), mode);
                }
            }
        });

        mobileView = findViewById(R.id.tvMobile);
        phoneEditText = findViewById(R.id.etPhoneNumber);
        phoneEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Lookups fire only at exactly 10 or 11 characters. For example, typing
                // "09120000000" sends one request when the eleventh digit goes in. Deleting a
                // character from 11 back to 10 sends another.
                if (s.length() == 10 || s.length() == 11) {
                    // A lookup overwrites the shared mode. If the user types before the first mode
                    // "0" reply arrives, that reply is then handled as a lookup, and the Introduce
                    // request is not chained.
                    mode = "1";
                    String mobile = phoneEditText.getText().toString();
                    webServiceCaller.callWebService(ReagentActivity.this, RequestType.Reagent, false
                            , getWsUp7(), getWsPp7(), mobile, "", mode);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The adapter is attached later, only when an Introduce answer contains customer entries.
        contactList = findViewById(R.id.recyclerView);
        contactList.setLayoutManager(new LinearLayoutManager(this));

        ImageButton contactBtn = findViewById(R.id.ivContacts);
        contactBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("ReagentActivity", "onClick: cliccck on select contact button");
                pickContact();
            }
        });
    }

    /**
     * Opens the phone-number picker rather than the contact picker, so the returned URI points at
     * a single number row.
     */
    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, contactRequestCode);
    }

    /**
     * Reads the NUMBER column of the picked row, normalises it, and puts it in the edit text. A
     * missing or empty cursor throws, and the catch block only logs it, so the field stays
     * unchanged.
     */
    private void handleContactPicked(Intent intent) {
        try {
            String phoneNo = null;
            Uri uri = intent.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor cursor = getContentResolver().query(uri, projection,
                    null, null, null);
            // The result of moveToFirst is not checked. An empty cursor makes getString throw, and
            // that exception lands in the catch block below.
            cursor.moveToFirst();
            int column = cursor.getColumnIndex(projection[0]);
            phoneNo = cursor.getString(column);
            cursor.close();

            Log.i("ReagentActivity", "onActivityResult:  ok  " + phoneNo);

            // Convert international Iranian prefixes to the local "0" form
            phoneNo = phoneNo.trim().replace(" ", "");
            // Worked example: "+989120000000" drops three characters to give "9120000000", and
            // adding "0" gives "09120000000". A number starting with "0098" drops four characters
            // instead.
            if (phoneNo.startsWith("0098")) {
                String temp = phoneNo.substring(4, phoneNo.length());
                phoneNo = "0" + temp;
            } else if (phoneNo.startsWith("+98")) {
                String temp = phoneNo.substring(3, phoneNo.length());
                phoneNo = "0" + temp;
            }

            // Setting the text fires the TextWatcher, so a normalised number of 10 or 11
            // characters immediately starts a mode "1" lookup.
            phoneEditText.setText(phoneNo);
        } catch (Exception e) {
            Log.i("ReagentActivity", "exception: " + e.getMessage());
        }
    }

    /**
     * Builds the image URL as base plus code, "/", code and "_p.jpg". With base "B" and code "123"
     * this gives "B123/123_p.jpg". The image is loaded into the circular view at 80 by 80 pixels.
     */
    private void loadAvatar(String customerCode) {
        CircularImageView avatarView = findViewById(R.id.civPic);
        // The base path comes from stored preferences under the key "downloadImagePath".
        String base = prefs.getString("downloadImagePath", "");
        String customUrl = customerCode + "/" + customerCode + "_p.jpg";
        String downloadUrl = base + customUrl;
        RequestCreator requestCreator = Picasso.get().load(downloadUrl);
        requestCreator.placeholder(R.drawable.ic_flat_avatar);
        requestCreator.error(R.drawable.ic_flat_avatar);
        requestCreator.resize(80, 80);
        requestCreator.into(avatarView);
    }

    /**
     * Handles answers from the SoapCallback path. It takes the "pubFunRequestResult" property as
     * text and asks apiService which request type is pending. It must stay in step with
     * onResponse, which parses the same format.
     */
    @Override
    public void onResult(Object result) {
        if (result != null) {
            try {
                // Answers are fields separated by "•". The number of fields decides success (more
                // than two) or failure.
                String[] parseResult = (((SoapObject) result).getProperty("pubFunRequestResult")).toString().trim().split("•");
                // After calling logout, the rest of the method doesn't run.
                if (!ResponseValidator.isNot400Response(parseResult)) {
                    ResponseValidator.logout(ReagentActivity.this);
                    return;
                }
                if (apiService.getAction() == RequestType.Reagent) {
                    if (parseResult.length > 2) {
                        // In mode "0", field 0 is treated as a customer code. The info card is
                        // shown only when that code is neither empty nor "0". Fields 1 and 2 are
                        // joined into the displayed name, and the code names the avatar image.
                        if (mode.equalsIgnoreCase("0")) {
                            if (!parseResult[0].equalsIgnoreCase("0") && (!parseResult[0].isEmpty())) {
                                LinearLayout layout = findViewById(R.id.lytContactInfo);
                                layout.setVisibility(View.GONE);
                                layout = findViewById(R.id.lytTop);
                                layout.setVisibility(View.VISIBLE);
                                CardView cardView = findViewById(R.id.cv);
                                cardView.setVisibility(View.VISIBLE);
                                String fullName = parseResult[1] + " " + parseResult[2];
                                TextView name = findViewById(R.id.tvName);
                                name.setText(fullName);
                                loadAvatar(parseResult[0]);
                            }
                        } else if (mode.equalsIgnoreCase("1")) {
                            String fullName = parseResult[1] + " " + parseResult[2];
                            mobileView.setText(fullName);
                        } else {
                            this.serviceHelper.showMessageWithListener(getResources().getString(R.string.message), getResources().getString(R.string.successAction), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ReagentActivity.this.serviceHelper.dismissDialog();
                                    ReagentActivity.this.finish();
                                }
                            });
                        }
                    } else {
                        // A short answer in mode "0" shows nothing. The Introduce request below is
                        // still sent.
                        if (mode.equalsIgnoreCase("2")) {
                            this.serviceHelper.showMessage(getResources().getString(R.string.message), getResources().getString(R.string.errorInActionPleaseTryAgain));
                        } else if (mode.equalsIgnoreCase("1")) {
                            this.serviceHelper.showMessage(getResources().getString(R.string.message), getResources().getString(R.string.customerNotFound));
                        }
                    }
                    // The Introduce request is chained whenever the mode is still "0", whether the
                    // reagent lookup found anyone or not.
                    if (mode.equalsIgnoreCase("0")) {
                        webServiceCaller.callWebService(ReagentActivity.this, RequestType.Introduce, false
                                , getWsUp7(), getWsPp7(), getCustomerCode());
                    }
                } else if (apiService.getAction() == RequestType.Introduce) {
                    // An Introduce answer is used only if field 0 contains "#". Field 0 holds
                    // entries separated by "$", and each entry holds fields separated by "#".
                    if (parseResult.length > 2 && parseResult[0].contains("#")) {
                        String[] customers = parseResult[0].trim().split("\\$");
                        if (customers.length > 0) {
                            List<ContactItem> contactItems = new ArrayList<>();
                            // The first two "$" entries are skipped. For example,
                            // "h1$h2$x#7#Ali#Rezaei" yields one item built from "7" and "Ali
                            // Rezaei". An entry with fewer than four "#" fields throws, and the
                            // catch block reports it.
                            for (int i = 2; i < customers.length; i++) {
                                String[] contactInfo = customers[i].split("#");
                                ContactItem contact = new ContactItem(contactInfo[1], contactInfo[2] + " " + contactInfo[3]);
                                contactItems.add(contact);
                            }
                            // The empty placeholder stays visible when no entries follow the first
                            // two. An adapter is still set in that case, with an empty list.
                            if (contactItems.size() > 0) {
                                LinearLayout layout = findViewById(R.id.lytEmptyList);
                                layout.setVisibility(View.GONE);
                                layout = findViewById(R.id.lytList);
                                layout.setVisibility(View.VISIBLE);
                            }
                            ReagentAdapter contactAdapter = new ReagentAdapter(contactItems, ReagentActivity.this);
                            contactList.setAdapter(contactAdapter);
                            contactAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.serviceHelper.showMessage("onPostResult", e.getMessage());
            }
        }
    }

    /**
     * Handles answers from the ResponseListener path. The request type arrives as a parameter here
     * instead of coming from apiService, and the rest of the logic matches onResult.
     */
    @Override
    public void onResponse(String result, RequestType type) {
        if (result != null) {
            try {
                // The same "•"-separated format as onResult, except the string arrives directly
                // rather than inside a SoapObject property.
                String[] parseResult = result.trim().split("•");
                if (!ResponseValidator.isNot400Response(parseResult)) {
                    ResponseValidator.logout(ReagentActivity.this);
                    return;
                }
                if (type == RequestType.Reagent) {
                    if (parseResult.length > 2) {
                        if (mode.equalsIgnoreCase("0")) {
                            if (!parseResult[0].equalsIgnoreCase("0") && (!parseResult[0].isEmpty())) {
                                LinearLayout layout = findViewById(R.id.lytContactInfo);
                                layout.setVisibility(View.GONE);
                                layout = findViewById(R.id.lytTop);
                                layout.setVisibility(View.VISIBLE);
                                CardView cardView = findViewById(R.id.cv);
                                cardView.setVisibility(View.VISIBLE);
                                String fullName = parseResult[1] + " " + parseResult[2];
                                TextView name = findViewById(R.id.tvName);
                                name.setText(fullName);
                                loadAvatar(parseResult[0]);
                            }
                        } else if (mode.equalsIgnoreCase("1")) {
                            String fullName = parseResult[1] + " " + parseResult[2];
                            mobileView.setText(fullName);
                        } else {
                            this.serviceHelper.showMessageWithListener(getResources().getString(R.string.message), getResources().getString(R.string.successAction), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ReagentActivity.this.serviceHelper.dismissDialog();
                                    ReagentActivity.this.finish();
                                }
                            });
                        }
                    } else {
                        if (mode.equalsIgnoreCase("2")) {
                            this.serviceHelper.showMessage(getResources().getString(R.string.message), getResources().getString(R.string.errorInActionPleaseTryAgain));
                        } else if (mode.equalsIgnoreCase("1")) {
                            this.serviceHelper.showMessage(getResources().getString(R.string.message), getResources().getString(R.string.customerNotFound));
                        }
                    }
                    // As in onResult, mode "0" chains the Introduce request for the user's
                    // customer code.
                    if (mode.equalsIgnoreCase("0")) {
                        webServiceCaller.callWebService(ReagentActivity.this, RequestType.Introduce, false
                                , getWsUp7(), getWsPp7(), getCustomerCode());
                    }
                } else if (type == RequestType.Introduce) {
                    // As in onResult, entries are separated by "$" and fields by "#". Items start
                    // at the third entry and use fields 1, 2 and 3.
                    if (parseResult.length > 2 && parseResult[0].contains("#")) {
                        String[] customers = parseResult[0].trim().split("\\$");
                        if (customers.length > 0) {
                            List<ContactItem> contactItems = new ArrayList<>();
                            for (int i = 2; i < customers.length; i++) {
                                String[] contactInfo = customers[i].split("#");
                                ContactItem contact = new ContactItem(contactInfo[1], contactInfo[2] + " " + contactInfo[3]);
                                contactItems.add(contact);
                            }
                            if (contactItems.size() > 0) {
                                LinearLayout layout = findViewById(R.id.lytEmptyList);
                                layout.setVisibility(View.GONE);
                                layout = findViewById(R.id.lytList);
                                layout.setVisibility(View.VISIBLE);
                            }
                            ReagentAdapter contactAdapter = new ReagentAdapter(contactItems, ReagentActivity.this);
                            contactList.setAdapter(contactAdapter);
                            contactAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.serviceHelper.showMessage("onPostResult", e.getMessage());
            }
        }
    }

    /**
     * Calls the superclass first, then checks the request code and result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                Cursor cur = managedQuery(contactData, null, null, null, null);
                if (cur.moveToFirst()) {
                    String id = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String hasPhone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if (hasPhone.equalsIgnoreCase("1")) {
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        phones.moveToFirst();
                        String cNumber = phones.getString(phones.getColumnIndex("data1"));
                        cNumber = cNumber.trim().replace(" ", "");
                        if (cNumber.startsWith("0098")) {
                            cNumber = cNumber.substring(4, cNumber.length());
                        } else if (cNumber.startsWith("+98")) {
                            cNumber = cNumber.substring(3, cNumber.length());
                        }
                        phoneEditText.setText(cNumber);
                    }
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    System.out.println(name);
                }
            }
        }

        // Only a successful result for contactRequestCode reaches handleContactPicked. A cancelled
        // picker gives a result other than RESULT_OK and is ignored.
        if (requestCode == contactRequestCode && resultCode == RESULT_OK) {
            handleContactPicked(data);
        }
    }

    /**
     * The order matters: the layout is set first, initialize creates the helpers, and the mode is
     * set to "0" before the first request. The reply is therefore read as the user's own reagent
     * record.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reagent);
        initialize();
        mode = "0";
        // The lookup uses the stored mobile number with an empty customer code, the same form as a
        // mode "1" lookup.
        webServiceCaller.callWebService(ReagentActivity.this, RequestType.Reagent, false
                , getWsUp7(), getWsPp7(), getNormalizedCellphone(), "", mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow, which initialize enables, behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
