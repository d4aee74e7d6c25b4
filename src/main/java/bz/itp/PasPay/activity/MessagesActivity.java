/*
 * Shows the user's chat contacts and lets them open a chat by typing or picking a phone number.
 * The list is requested over SOAP with GetChatList on every resume and whenever a local broadcast
 * arrives whose action is this class's simple name. onResult parses the reply, stores the contacts
 * and the unread total, then redraws the list from the database. An 11-character number in the
 * input starts a GetPhoneNumberInfo request, whose reply either opens ChatActivity or shows an
 * invite message. Both requests are assigned to the same apiService field, and onResult chooses
 * its parser from that field's action, so every reply is read as whichever request was started
 * last.
 */
package bz.itp.PasPay.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.adapter2.MessageAdapter;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ItemClickTouchListener;
import bz.itp.PasPay.classes.ResultCallback;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TransactionRequest;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.ui.messanger.ChatActivity;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class MessagesActivity extends BaseActivity implements SoapCallback {
    /**
     * Rows behind the RecyclerView. Tap positions index into this list, so showChatList replaces
     * it together with the adapter.
     */
    private List<TransactionRequest> chatList = new ArrayList<>();
    EditText phoneNumberInput;
    RecyclerView chatRecyclerView;
    ProgressBar progressBar;
    /**
     * Set when a picked contact's number is written into the input. It makes the next onResume
     * skip the chat-list refresh once, and onResume then clears it.
     */
    boolean contactPicked = false;
    private BroadcastReceiver chatReceiver;

    private void initialize() {

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serviceCaller = new ServiceCaller(this);
        serviceHelper = new DialogHelper(this);
        databaseHelper = new PasPayDatabaseHelper(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.messageBox);
        chatRecyclerView = findViewById(R.id.recyclerView);
        chatRecyclerView.setLayoutManager(new LinearLayoutManager(MessagesActivity.this));
        // A tap reads the row at the same position in chatList, which matches the adapter that
        // showChatList last set.
        chatRecyclerView.addOnItemTouchListener(new ItemClickTouchListener(appContext, new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openChat(chatList.get(position).getBranchCode(), chatList.get(position).getBankCode(),
                        chatList.get(position).getAccountNo(), chatList.get(position).getCurrency(),
                        chatList.get(position).getMerchantId(), chatList.get(position).getTerminalId(),
                        chatList.get(position).getDescription(), chatList.get(position).getSessionId());
            }
        }));

        phoneNumberInput = findViewById(R.id.etPhoneNumber);
        // afterTextChanged runs checkPhoneNumber on every edit, including the setText calls made
        // by checkPhoneNumber itself and by onActivityResult.
        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkPhoneNumber();
            }
        });

        ((ImageButton) findViewById(R.id.ivContacts)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickContact();

            }
        });
        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * Extras are filled by position: the first argument goes to "cellphone", the second to
     * "fullName", and so on through "cstmrCode". The list tap passes branch code, bank code,
     * account number, currency, merchant id, terminal id, description and session id in that
     * order. The phone lookup passes the typed number, three reply fields and the string "0" for
     * the four middle extras.
     */
    private void openChat(String branchCode, String cstmrTitle, String bankCode, String currency, String full_name, String bankName, String accountNo, String sessionId) {
        Intent i = new Intent(MessagesActivity.this, ChatActivity.class);
        i.putExtra("cellphone", branchCode);
        i.putExtra("fullName", cstmrTitle);
        i.putExtra("id", bankCode);
        i.putExtra("lastId", currency);
        i.putExtra("minMsgId", full_name);
        i.putExtra("maxMsgId", bankName);
        i.putExtra("lastReadId", accountNo);
        i.putExtra("cstmrCode", sessionId);
        startActivity(i);
    }

    /**
     * Request code 100 must match the check in onActivityResult. The picker starts only when
     * checkRuntimePermission reports READ_CONTACTS as granted.
     */
    private void pickContact() {
        try {
            final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            checkRuntimePermission(this, new String[]{Manifest.permission.READ_CONTACTS}, new ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success)
                        startActivityForResult(intent, 100);
                }
            });
        } catch (Exception e) {
            // failures while requesting the permission are ignored
        }
    }

    private void showChatList() {
        if (chatList == null) {
            return;
        }
        // The list is rebuilt from the database rather than from the parsed reply, so a reply that
        // carries no contacts still shows the last stored ones.
        chatList = databaseHelper.getChatContacts();
        MessageAdapter adapter = new MessageAdapter(chatList, MessagesActivity.this);
        chatRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    private void checkPhoneNumber() {
        // A 10-character entry without a leading zero gets one prepended. That setText fires
        // afterTextChanged again, and the text, now 11 characters starting with "0", takes the
        // second branch.
        if (phoneNumberInput.getText().toString().length () == 10 && !phoneNumberInput.getText().toString().startsWith("0")){
            phoneNumberInput.setText("0"+phoneNumberInput.getText().toString());
        }else if (phoneNumberInput.getText().toString().length () == 11) {
            // Entering the user's own normalized number shows a warning instead of sending a
            // request.
            if (phoneNumberInput.getText().toString().equalsIgnoreCase(getNormalizedCellphone())) {
                serviceHelper.showMessage(getResources().getString(R.string.message), getResources().getString(R.string.pleaseCheckPhoneNumber));
            } else {
                // Assigning apiService makes onResult treat the next reply as a phone lookup.
                apiService = serviceCaller.callWebService(MessagesActivity.this, RequestType.GetPhoneNumberInfo, false, getWsUp7(), getWsPp7(), phoneNumberInput.getText().toString());
            }
        }
    }

    @Override
    public void onResult(Object result) {
        try {
            // Returning early still runs the finally block, so the progress bar is hidden.
            if (result == null) {
                return;
            }

            SoapObject response = (SoapObject) result;
            String resultString = response.getProperty("pubFunRequestResult").toString().trim();
            // The first "•" part carries the data. The second part appears only in the lookup
            // error message.
            String[] resultArray = resultString.split("•");

            // When isNot400Response returns false, the session is ended through logout and nothing
            // is parsed.
            if (!ResponseValidator.isNot400Response(resultArray)) {
                ResponseValidator.logout(this);
                return;
            }

            if (apiService.getAction() == RequestType.GetChatList) {
                // Contacts are parsed only if the first part is longer than two characters and
                // contains "#". Otherwise the stored list is left as it is.
                if (resultArray[0].length() > 2 && resultArray[0].contains("#")) {
                    String[] strings = resultArray[0].trim().split("\\$");
                    if (strings.length > 0) {
                        chatList = new ArrayList<>();
                        int count = 0;
                        // Segments 0 and 1 of the "$" split are skipped, and each later segment is
                        // one contact with at least eleven "#" fields. Fewer fields, or a
                        // non-numeric fourth field, throws. The catch then reports it before the
                        // database is replaced.
                        for (int i = 2; i < strings.length; i++) {
                            String stringIndex = strings[i];
                            String[] array = stringIndex.split("#");
                            chatList.add(new TransactionRequest(array[0], array[1], array[2], array[3], array[4], array[5], array[6], array[7].trim(), array[8], array[9], array[10]));
                            // The fourth field is summed as the unread total. For example, entries
                            // with 2, 0 and 5 store "7" under countOfUnread.
                            count += Integer.valueOf(array[3]);
                        }
                        prefsEditor.putString("countOfUnread", String.valueOf(count)).apply();
                        // The database is replaced first because showChatList reads the list back
                        // from it.
                        databaseHelper.replaceChatContacts(chatList);
                    }
                }
                // This runs even when nothing was parsed, so the screen falls back to the stored
                // contacts.
                showChatList();
            } else if (apiService.getAction() == RequestType.GetPhoneNumberInfo) {
                if (resultArray[0].length() > 2) {
                    // A first part longer than two characters but without "#" produces no dialog
                    // and no chat.
                    if (resultArray[0].contains("#")) {
                        String[] strings = resultArray[0].trim().split("\\$");
                        if (strings.length > 2) {
                            // The first entry is taken from segment 2, the same offset where the
                            // chat-list loop starts. Its fields 2, 0 and 1 become the second,
                            // third and last arguments of openChat.
                            String[] array = strings[2].split("#");
                            openChat(phoneNumberInput.getText().toString(), array[2], array[0],
                                    "0", "0", "0", "0", array[1]);
                        } else {
                            // A reply that contains "#" but has no third "$" segment shows the
                            // inviteToPASPay message.
                            serviceHelper.showMessageWithListener(getString(R.string.message), getResources().getString(R.string.inviteToPASPay), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    serviceHelper.dismissDialog();
                                }
                            });
                        }
                    }
                } else {
                    // A first part of two characters or fewer is shown as an error: the
                    // errorNumber text, that part and the second "•" part.
                    String message = getResources().getString(R.string.errorNumber) + resultArray[0] + " \n " + resultArray[1];
                    serviceHelper.showMessageWithListener(getString(R.string.message), message, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            serviceHelper.dismissDialog();
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any exception thrown while parsing is printed and shown in a dialog titled
            // "onPostResult".
            e.printStackTrace();
            serviceHelper.showMessage("onPostResult", e.getMessage());
        } finally {
            // Hides the progress bar on every path, including early returns.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Handles only completed picks from pickContact's request 100; a cancelled picker is
        // ignored.
        if (reqCode == 100 && resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            Cursor c = managedQuery(contactData, null, null, null, null);
            if (c.moveToFirst()) {
                String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String hasPhone =
                        c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // A HAS_PHONE_NUMBER value of "1" leads to a query of that contact's phone rows.
                // Only the first row's "data1" column, the number, is used.
                if (hasPhone.equalsIgnoreCase("1")) {
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    phones.moveToFirst();
                    String cNumber = phones.getString(phones.getColumnIndex("data1"));
                    phones.close();
                    // Only spaces are removed, then a "0098" or "+98" prefix is cut. For example,
                    // "+98 9xx xxx xxxx" becomes ten characters starting with 9, and
                    // checkPhoneNumber then prepends the "0".
                    cNumber = cNumber.trim().replace(" ", "");
                    // strip the international prefix so only the local number remains
                    if (cNumber.startsWith("0098")) {
                        cNumber = cNumber.substring(4, cNumber.length());
                    } else if (cNumber.startsWith("+98")) {
                        cNumber = cNumber.substring(3, cNumber.length());
                    }
                    // The flag is set before setText, so the onResume that follows does not start
                    // a GetChatList that would take apiService from the lookup setText starts.
                    contactPicked = true;
                    phoneNumberInput.setText(cNumber);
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
        setContentView(R.layout.activity_messages);
        initialize();
        // "currentActivity" holds this class's name while the screen exists and is cleared in
        // onDestroy.
        prefsEditor.putString("currentActivity", MessagesActivity.class.getSimpleName()).apply();
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast whose action is this class's simple name refetches the chat list,
                // with the same arguments as onResume.
                apiService = serviceCaller.callWebService(MessagesActivity.this, RequestType.GetChatList, false, getWsUp7(), getWsPp7(), getCustomerId(), "0", "0", "1");
            }
        }, new IntentFilter(MessagesActivity.class.getSimpleName()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.with_start_contact_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate, so the receiver stops firing once the activity
        // is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
        super.onDestroy();
        prefsEditor.putString("currentActivity", "").apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.start:
                // The start menu item reruns the number check, which repeats the lookup when the
                // input holds 11 characters.
                checkPhoneNumber();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped once right after a contact pick, then the flag is reset, so later resumes
        // refresh as usual.
        if (!contactPicked) {
            apiService = serviceCaller.callWebService(MessagesActivity.this, RequestType.GetChatList, false, getWsUp7(), getWsPp7(), getCustomerId(), "0", "0", "1");
        }
        contactPicked = false;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, each time the screen comes to
        // the front.
        manager.cancelAll();
    }
}
