/*
 * Builds a payment-request screen where the user enters a buyer's phone number, an amount and a
 * description, then registers the request with a web service. Typing or picking an eleven-digit
 * number starts a lookup, and its reply fills the buyer label and buyerId. The amount watcher
 * keeps amountDigits as the comma-free amount, and the send button submits both through
 * submitFactor. Replies arrive through either onResult, which unwraps a SOAP property, or
 * onResponse, which gets a plain string; both split the text the same way and branch on the
 * request type. Contact picking runs through a permission check, an ACTION_PICK intent and
 * onActivityResult, which writes the chosen number back into the phone field so the normal lookup
 * path runs.
 */
package bz.itp.PasPay.ui.main.submenu.factor;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.ActivityHelper;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.Factor;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ResultCallback;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Serves both as SOAP callback and as plain response listener, so the two reply methods below hold
 * the same parsing logic and must be changed together.
 */
public class FastFactorActivity extends BaseActivity implements SoapCallback, ResponseListener {
    EditText amountInput;
    ActivityHelper activityHelper;

    TextView buyerView;

    EditText phoneInput, descriptionInput;

    Button sendButton;
    /**
     * Buyer identifier taken from the first '#' field of a successful phone lookup; it stays null
     * until a lookup succeeds and is sent as-is by submitFactor.
     */
    String buyerId;

    /**
     * True only while the amount watcher rewrites the field itself, so the nested onTextChanged
     * fired by setText does not format again.
     */
    boolean amountFormatting;

    /**
     * Amount with commas removed, as last seen by the amount watcher; submitFactor sends this
     * value rather than the displayed text.
     */
    String amountDigits;

    /**
     * Must run after setContentView, since every view is found by id here; it also creates the
     * helpers and the web service caller that the listeners and reply handlers use.
     */
    private void initialize() {
        // Both the preferences and their editor are kept; the phone watcher writes through the
        // editor.
        prefsEditor = (prefs = getSharedPreferences("OfflineData", 0)).edit();
        serviceHelper = new DialogHelper(this);
        activityHelper = new ActivityHelper(this);
        webServiceCaller = new WebServiceCaller(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.paymentreq);
        buyerView = findViewById(R.id.tvBuyer);

        phoneInput = findViewById(R.id.etPhoneNumber);
        // Reacts after each edit, and the text length decides whether to pad the number, look it
        // up, or reset the buyer label.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // A ten-digit number without the leading zero gets it prepended
                if (phoneInput.getText().toString().length() == 10
                        && !phoneInput.getText().toString().startsWith("0")) {
                    // setText fires this watcher again at once; the padded text then has 11
                    // characters, so the nested call runs the lookup branch. Example: typing
                    // 1234567890 becomes 01234567890 and is looked up immediately.
                    phoneInput.setText("0" + phoneInput.getText().toString());
                    // This stores "0" under the buyerId preference key; the buyerId field itself
                    // is left unchanged.
                    prefsEditor.putString("buyerId", "0").apply();
                } else if (phoneInput.getText().toString().length() == 11) {
                    buyerId = null;
                    // A number equal to the user's own phone number gets a message instead of a
                    // lookup.
                    if (phoneInput.getText().toString().equalsIgnoreCase(getNormalizedCellphone())) {
                        serviceHelper.showMessage(getResources().getString(R.string.message), getResources().getString(R.string.pleaseCheckPhoneNumber));
                    } else {
                        // The reply comes back to onResult or onResponse as request type
                        // GetPhoneNumberInfo, which set the buyer label and buyerId.
                        webServiceCaller.callWebService(FastFactorActivity.this, RequestType.GetPhoneNumberInfo, false, getWsUp7(), getWsPp7(), phoneInput.getText().toString());
                    }
                } else {
                    // Any other length, empty text included, shows the prompt again.
                    buyerView.setText(R.string.enterAudiencePhoneNumberForFactor);
                    buyerId = null;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        descriptionInput = findViewById(R.id.etDescription);

        ((ImageButton) findViewById(R.id.ivContacts)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestContacts();
            }
        });

        sendButton = findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFactor();
            }
        });

        amountInput = findViewById(R.id.etAmount);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reformat with thousand separators; the flag stops re-entry from setText
                if (!s.toString().isEmpty() && s.toString().length() > 3 &&
                        !amountFormatting) {
                    // Set before setText so the nested onTextChanged it triggers skips both
                    // branches and only refreshes the button.
                    amountFormatting = true;
                    // The length test counts commas too, so "1,234" (5 characters) is reformatted;
                    // stripping gives "1234" before separators are added again.
                    amountDigits = s.toString().replaceAll(",", "");
                    String formatted = AppUtils.addThousandSeparators(amountDigits);
                    amountInput.setText(formatted);
                    // Replacing the text resets the cursor, so it is moved to the end to let
                    // typing continue on the right.
                    amountInput.setSelection(amountInput.length());
                    amountFormatting = false;
                } else if (!amountFormatting) {
                    // Text of three characters or fewer is kept as typed minus any commas; for
                    // example "500" stays "500".
                    amountDigits = s.toString().replaceAll(",", "");
                }
                // Runs on every change, nested ones included.
                updateSendButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    private void updateSendButtonState() {
        // The button is enabled whenever both the phone and amount fields hold text; the check
        // also runs again after a successful buyer lookup.
        boolean isValid = !phoneInput.getText().toString().isEmpty()
                && !amountInput.getText().toString().isEmpty();
        sendButton.setEnabled(isValid);
    }

    private void requestContacts() {
        try {
            // The picker starts only if READ_CONTACTS is granted; a refusal does nothing, and any
            // exception from the check is swallowed.
            checkRuntimePermission(this, new String[]{"android.permission.READ_CONTACTS"}, new ResultCallback() {
                @Override
                public void onResult(boolean isGranted) {
                    if (isGranted) {
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        // Request code 100 is the one onActivityResult checks for.
                        startActivityForResult(intent, 100);
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void submitFactor() {
        // Sends the description, customer id, buyerId, amountDigits twice and the credit number
        // along with fixed values; the reply returns as request type RegFactor.
        webServiceCaller.callWebService(this, RequestType.RegFactor, true, getWsUp7(), getWsPp7(), "0", "0", descriptionInput.getText().toString()
                , getCustomerId(), buyerId, "0", "0", "0", String.valueOf(amountDigits), String.valueOf(amountDigits)
                , "0", "", getCreditNo(), "1", "6");
    }

    /**
     * Handles replies delivered as a SOAP object; a null result is ignored.
     */
    @Override
    public void onResult(Object result) {
        if (result != null) {
            try {
                String[] response = ((SoapObject) result).getProperty("pubFunRequestResult").toString().trim().split("\u2022");
                // When validation fails, logout is requested and the reply isn't handled further.
                boolean validated = ResponseValidator.isNot400Response(response);
                if (!validated) {
                    ResponseValidator.logout(this);
                    return;
                }

                // The request type is read from apiService, so it reflects the call most recently
                // made through it.
                if (apiService.getAction() == RequestType.GetFactors) {
                    // response[0] holds records separated by '$', each made of fields separated by
                    // '#'; the first two records are skipped and parsing starts at index 2.
                    if (response.length > 2 && response[0].contains("#")) {
                        String[] users = response[0].trim().split("\\$");
                        if (users.length > 0) {
                            List<Factor> factorModels = new ArrayList<>();
                            for (int i = 2; i < users.length; i++) {
                                String[] factorDetails = users[i].split("#");
                                // Each record needs at least 14 '#' fields; a shorter record or a
                                // non-numeric field 9 or 10 throws, and the catch below shows the
                                // exception message.
                                Short counter = Short.parseShort(factorDetails[9]);
                                Short personType = Short.parseShort(factorDetails[10]);
                                String currencyId = factorDetails[8];
                                Factor factorModel = new Factor(factorDetails[0], factorDetails[3], factorDetails[2], factorDetails[1],
                                        factorDetails[5], factorDetails[4], factorDetails[6], factorDetails[7], currencyId,
                                        factorDetails[13], factorDetails[12], factorDetails[11], counter.shortValue(), personType.shortValue());
                                // Records with an empty country are dropped, and the stored list
                                // is replaced only if at least one record remains.
                                if (!factorModel.getCountry().isEmpty())
                                    factorModels.add(factorModel);
                            }
                            if (factorModels.size() > 0)
                                databaseHelper.insertFactorItems(factorModels);
                        }
                    }
                } else if (apiService.getAction() == RequestType.GetPhoneNumberInfo) {
                    // A first field of two characters or fewer is treated as an error code and
                    // shown with the second field; a longer first field without '#' changes
                    // nothing.
                    if (response[0].length() > 2) {
                        if (response[0].contains("#")) {
                            String[] users = response[0].trim().split("\\$");
                            // Example: response[0] = "a$b$id#x#name" splits into three records,
                            // and the third gives buyerId "id" and shows "name" after the buyer
                            // label. With fewer than three records, the prompt is reset and an
                            // invite message is shown.
                            if (users.length > 2) {
                                String[] factorDetails = users[2].split("#");
                                buyerView.setText(getString(R.string.buyer) + factorDetails[2]);
                                buyerId = factorDetails[0];
                                updateSendButtonState();
                            } else {
                                buyerView.setText(R.string.enterAudiencePhoneNumberForFactor);
                                serviceHelper.showMessageWithListener(getString(R.string.message),
                                        getResources().getString(R.string.inviteToPASPay),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                serviceHelper.dismissDialog();
                                            }
                                        });
                            }
                        }
                    } else {
                        // If the reply has only one field, response[1] throws and the catch shows
                        // the exception instead.
                        String responseStr = getResources().getString(R.string.errorNumber) + response[0] + " \n " + response[1];
                        serviceHelper.showMessageWithListener(getString(R.string.message),
                                responseStr,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                } else if (apiService.getAction() == RequestType.RegFactor) {
                    // A first field of "1" means success; the dialog's button then closes this
                    // screen.
                    if (response[0].equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getString(R.string.message),
                                getString(R.string.successAction),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    } else {
                        // On failure the last field of the reply is shown as the error text.
                        serviceHelper.showMessageWithListener(appContext.getString(R.string.error),
                                response[response.length - 1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                }
            } catch (
                    Exception e) {
                e.printStackTrace();
                // Any parsing or index error lands here and is shown with "onPostResult" as the
                // title.
                serviceHelper.showMessage("onPostResult", e.getMessage());
            }
        }
    }

    /**
     * Handles replies like onResult, but for a plain string whose request type is passed in
     * directly instead of read from apiService.
     */
    @Override
    public void onResponse(String result, RequestType typeOfService) {
        if (result != null) {
            try {
                String[] response = result.trim().split("\u2022");
                boolean validated = ResponseValidator.isNot400Response(response);
                if (!validated) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (typeOfService == RequestType.GetFactors) {
                    if (response.length > 2 && response[0].contains("#")) {
                        String[] users = response[0].trim().split("\\$");
                        if (users.length > 0) {
                            List<Factor> factorModels = new ArrayList<>();
                            for (int i = 2; i < users.length; i++) {
                                String[] factorDetails = users[i].split("#");
                                Short counter = Short.parseShort(factorDetails[9]);
                                Short personType = Short.parseShort(factorDetails[10]);
                                String currencyId = factorDetails[8];
                                Factor factorModel = new Factor(factorDetails[0], factorDetails[3], factorDetails[2], factorDetails[1],
                                        factorDetails[5], factorDetails[4], factorDetails[6], factorDetails[7], currencyId,
                                        factorDetails[13], factorDetails[12], factorDetails[11], counter.shortValue(), personType.shortValue());
                                if (!factorModel.getCountry().isEmpty())
                                    factorModels.add(factorModel);
                            }
                            if (factorModels.size() > 0)
                                databaseHelper.insertFactorItems(factorModels);
                        }
                    }
                } else if (typeOfService == RequestType.GetPhoneNumberInfo) {
                    if (response[0].length() > 2) {
                        if (response[0].contains("#")) {
                            String[] users = response[0].trim().split("\\$");
                            if (users.length > 2) {
                                String[] factorDetails = users[2].split("#");
                                buyerView.setText(getString(R.string.buyer) + factorDetails[2]);
                                buyerId = factorDetails[0];
                                updateSendButtonState();
                            } else {
                                buyerView.setText(R.string.enterAudiencePhoneNumberForFactor);
                                serviceHelper.showMessageWithListener(getString(R.string.message),
                                        getResources().getString(R.string.inviteToPASPay),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                serviceHelper.dismissDialog();
                                            }
                                        });
                            }
                        }
                    } else {
                        String responseStr = getResources().getString(R.string.errorNumber) + response[0] + " \n " + response[1];
                        serviceHelper.showMessageWithListener(getString(R.string.message),
                                responseStr,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                } else if (typeOfService == RequestType.RegFactor) {
                    if (response[0].equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getString(R.string.message),
                                getString(R.string.successAction),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    } else {
                        serviceHelper.showMessageWithListener(appContext.getString(R.string.error),
                                response[response.length - 1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                    }
                }
            } catch (
                    Exception e) {
                e.printStackTrace();
                serviceHelper.showMessage("onPostResult", e.getMessage());
            }
        }
    }

    /**
     * Handles the contact picker started by requestContacts; other request codes and cancelled
     * picks are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Uri contactData = data.getData();

            // The picked contact's URI gives one row with its id and a flag for whether it has a
            // phone number.
            Cursor c = managedQuery(contactData, null, null, null, null);
            if (c.moveToFirst()) {
                String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (hasNumber.equalsIgnoreCase("1")) {
                    // Only the first phone row for that contact id is used.
                    Cursor hasPhones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    hasPhones.moveToFirst();
                    // Spaces are removed first, so "+98 123 456 7890" becomes "+981234567890"
                    // before the prefix test.
                    String number = hasPhones.getString(hasPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim().replace(" ", "");
                    hasPhones.close();

                    // Strip the international country code prefix
                    if (number.startsWith("0098")) {
                        // Example: "00981234567890" and "+981234567890" both become "1234567890".
                        number = number.substring(4, number.length());
                    } else if (number.startsWith("+98")) {
                        number = number.substring(3, number.length());
                    }
                    // setText triggers the phone watcher, so a ten-digit result gets a leading
                    // zero and is looked up just like typed input.
                    phoneInput.setText(number);
                }
                // The display name is only printed to standard output.
                String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                System.out.println(name);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fast_factor);

        // initialize needs the layout set above, since it finds all views by id.
        initialize();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in initialize, and it acts like the back button.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

}
