/*
 * Runs a one-to-one chat with the contact named in the launching intent, keeping messages in the
 * local database and syncing with the server through ServiceCaller. The first page comes from the
 * server: the GetChat reply is parsed, stored, reloaded from the database and then acknowledged
 * with UpdateChatSituation. Later pages, requested by pulling to refresh, are read only from the
 * database. Every reply arrives in onResult, which reads it according to the request type of
 * apiService, so the most recently issued call decides how a reply is parsed.
 */
package bz.itp.PasPay.ui.messanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.adapter2.ChatAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.Chat;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.constants.Constants;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.baoyz.widget.PullRefreshLayout;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class ChatActivity extends BaseActivity implements SoapCallback {
    /**
     * Next database page to read; fetchMessagePage moves it past the page it read, only when that
     * page returned rows.
     */
    int page = 1;
    PullRefreshLayout swipeRefreshLayout;
    EditText etMessage;
    LinearLayout lyrMessage;
    String contactId = "";
    String maxMsgId = "";
    String lastReadId = "0";
    String lastSentId = "0";
    /**
     * chatStatus stays "1" unless the contact is the one stored as "paspayCntrl", which makes it
     * "2". It is sent with UpdateChatSituation together with chatSituation, which is read from the
     * database.
     */
    String chatStatus = "1", chatSituation;
    /**
     * Text of the latest send: resend posts it, and the SendMessage branch of onResult stores it
     * in the database.
     */
    String pendingMessage;
    /**
     * atBottom is refreshed by the scroll listener and lets a broadcast-triggered reload jump to
     * the end only when the user was already there.
     */
    boolean loading = false, pendingScroll = false, atBottom = true;
    ChatAdapter adapter;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * Backs the adapter. fetchMessagePage replaces this list with the database result, which is
     * why it rebuilds the adapter each time.
     */
    private List<Chat> list = new ArrayList<>();
    private BroadcastReceiver chatReceiver;

    private void initialize() {
        LinearLayout chatlayout;
        ScrollView chatscroll;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serviceCaller = new ServiceCaller(this);
        serviceHelper = new DialogHelper(this);
        databaseHelper = new PasPayDatabaseHelper(this);
        etMessage = findViewById(R.id.etMessage);
        chatlayout = findViewById(R.id.lyrChat);
        lyrMessage = findViewById(R.id.lyrMessage);
        chatscroll = findViewById(R.id.scrollView);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!etMessage.getText().toString().isEmpty()){
                    pendingMessage = etMessage.getText().toString();
                    etMessage.setText("");
                    // The message is shown before the server answers, with id 0 and sender "0".
                    // Its row is flagged later if the send fails.
                    list.add(new Chat(0, "0", pendingMessage, buildTimestamp(), false));

                    if (adapter == null) {
                        setupAdapter();
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    // Normalized only after the row is added, so the screen shows the typed text
                    // while the server and the database get the normalized one.
                    pendingMessage = AppUtils.normalizePersianText(pendingMessage);
                    resend(v);
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!loading) loadMessages(page);

                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1500);

            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false when no more content lies below, so atBottom is
                // true only once the end of the list is reached.
                atBottom = !recyclerView.canScrollVertically(1);
            }
        });
    }

    private void loadMessages(int page){
        // loading is cleared again as soon as the request is issued; onResult also clears it when
        // a reply arrives.
        loading = true;

        // Only page 1 goes to the server; any other page is read straight from the database.
        if(page == 1){
            apiService = serviceCaller.callWebService(this, RequestType.GetChat, false,
                    getWsUp7(), getWsPp7(), "1", getCustomerId(), contactId, chatSituation, "5000", "1"
                    , chatSituation, maxMsgId + "1");
        } else {
            fetchMessagePage(page);
        }

        loading = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        initialize();

        if (getIntent().getExtras() != null && getIntent().hasExtra("cellphone")) {
            String recipient = getIntent().getStringExtra("cellphone");
            TextView title = findViewById(R.id.tvTitle);
            title.setText(getIntent().getStringExtra("fullName"));
            contactId = getIntent().getStringExtra("id");
            String lastId = getIntent().getStringExtra("lastId");
            String minId = getIntent().getStringExtra("minMsgId");
            maxMsgId = getIntent().getStringExtra("maxMsgId");
            lastReadId = getIntent().getStringExtra("lastReadId");
            prefsEditor.putString("cstmradncid", contactId).apply();
            String cstmrcode = getIntent().getStringExtra("cstmrCode");

            if(!cstmrcode.isEmpty() && !cstmrcode.equalsIgnoreCase("0")){
                loadProfileImage((CircularImageView) findViewById(R.id.ivIcon), cstmrcode, true);
            }
        }

        // The contact stored as "paspayCntrl" is read-only: the input bar is hidden and chatStatus
        // becomes "2".
        if(prefs.getString("paspayCntrl", "").equalsIgnoreCase(contactId)){
            chatStatus = "2";
            lyrMessage.setVisibility(View.GONE);
        }

        // Computed before the first load because the page-1 GetChat request sends it.
        chatSituation = String.valueOf(databaseHelper.getChatSituation(contactId));

        loadMessages(page);

        // A "recallChatContent" broadcast reloads from the server. pendingScroll is set after the
        // request goes out and is read when the reply reaches fetchMessagePage.
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadMessages(1);
                pendingScroll = true;
            }
        }, new IntentFilter("recallChatContent"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
        prefsEditor.putString("cstmradncid", "").apply();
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
     * Serves both the send button and the resend button (ibResend), whose tag holds the list index
     * of the row being retried.
     */
    public void resend(View view) {
        apiService = serviceCaller.callWebService(this, RequestType.SendMessage, false,
                getWsUp7(), getWsPp7(), getCustomerId(), contactId, pendingMessage);

        // For a resend, a call that started clears the flag on the tagged row, and a call that
        // could not start flags the last row. For a first send, only the failure case changes
        // anything.
        if (view.getId() == R.id.ibResend) {
            if (apiService != null) {
                updateMessageStatus(Integer.valueOf(view.getTag().toString()), false);
            } else {
                updateMessageStatus(0, true);
            }
        } else {
            if (apiService != null) return;

            updateMessageStatus(0, true);
        }
    }

    private String buildTimestamp(){
        String today = AppUtils.getCurrentJalaliDate();
        String result = today + " " + AppUtils.getCurrentTime(true);

        return result;
    }

    /**
     * An index of 0 means the last row: with 5 rows it becomes 4, so row 0 itself cannot be
     * targeted. The row is rebuilt with the same id, sender, text and time and then appended, so
     * it moves to the end of the list.
     */
    private void updateMessageStatus(int index, boolean status){
        if(index == 0) index = adapter.getItemCount() - 1;

        Chat chat = list.get(index);

        list.remove(index);
        list.add(new Chat(chat.getSenderType(), chat.getId(), chat.getText(), chat.getDateTime(), status, false));

        adapter.notifyDataSetChanged();
    }

    private void setupAdapter(){
        adapter = new ChatAdapter(list, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void fetchMessagePage(int page){
        // Replaces the list with the database page rather than appending to it.
        List<Chat> chats = databaseHelper.getChats(contactId, page, lastReadId);
        if(chats != null && chats.size() > 0) {
            list = chats;
            this.page = page + 1;

            setupAdapter();

            if (adapter.getItemCount() == 0 || pendingScroll) {
                if (pendingScroll && atBottom) {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            } else {
                // Picks the row to keep in view after an older page loads. With 45 rows, a page
                // argument of 2 and a chatPageSize of 10, the index is 44 - 10 = 34.
                int index = (adapter.getItemCount() - 1) - (page - 1) * Constants.chatPageSize.intValue();

                final int offset = index;

                // Posted so it runs after the new adapter has been laid out; the finally reveals
                // the list even if positioning throws.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(offset > 0)
                            recyclerView.scrollToPosition(offset);
                        } finally {
                            progressBar.setVisibility(View.GONE);
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } else {
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }

        // Cleared after every read, so only the first reload after a broadcast can jump to the
        // bottom.
        pendingScroll = false;
    }

    @Override
    public void onResult(Object result) {
        try {
            if (result != null) {
                SoapObject obj = (SoapObject) result;
                String msg = obj.getProperty("pubFunRequestResult").toString().trim();
                String[] resultArray = msg.split("•");

                if (!ResponseValidator.isNot400Response(resultArray)) {
                    ResponseValidator.logout(this);
                    return;
                }

                // apiService holds the most recent call, so a reply is read as that call's type
                // even if it answers an earlier request.
                if (apiService.getAction() == RequestType.SendMessage) {
                    // Success needs more than two parts with "1" in the second. For "57•1•ok",
                    // lastSentId becomes "57" and the message is stored with it; any other reply
                    // flags the last row.
                    if (resultArray.length > 2 && resultArray[1].equalsIgnoreCase("1")) {
                        lastSentId = resultArray[0];
                        databaseHelper.insertChat(new Chat(0, lastSentId, pendingMessage, buildTimestamp(), false), contactId);
                    } else {
                        updateMessageStatus(0, true);
                    }
                }  else if (apiService.getAction() == RequestType.GetChat){
                    if (resultArray.length > 2) {
                        if(resultArray[0].contains("#")) {
                            // Messages are separated by "$" and their fields by "#"; the loop
                            // starts at 2, so the first two segments are skipped.
                            String[] messages = resultArray[0].trim().split("\\$");
                            if (messages.length > 0) {
                                String id;
                                for (int i = 2; i < messages.length; i++) {
                                    // Fields are id, sender, text, date and a flag that is true
                                    // only for "1". For example, "88#12#hi#d#1" gives id 88,
                                    // sender "12", text "hi" and flag true. A non-numeric id, or
                                    // fewer than five fields, throws into the catch below.
                                    String[] chatData = messages[i].split("#");
                                    id = chatData[1];
                                    String text = chatData[2];
                                    String msg_id = chatData[0];
                                    String msg_date = chatData[3];
                                    boolean indicator = chatData[4].equalsIgnoreCase("1");

                                    list.add(new Chat(Integer.valueOf(msg_id), id, text, msg_date, indicator));
                                }

                                // The parsed rows are appended to the current list and saved, then
                                // page 1 is reloaded from the database, replacing the list.
                                databaseHelper.insertChats(list, contactId);
                                fetchMessagePage(1);
                                chatSituation = String.valueOf(databaseHelper.getChatSituation(contactId));
                                // Sending the new situation replaces apiService, so the next reply
                                // is read as UpdateChatSituation.
                                apiService = serviceCaller.callWebService(this, RequestType.UpdateChatSituation, false,
                                        getWsUp7(), getWsPp7(), chatStatus, getCustomerId(), contactId, chatSituation);
                            }
                        }
                    } else {
                        fetchMessagePage(1);
                    }
                } else if (apiService.getAction() == RequestType.UpdateChatSituation) {
                    if (resultArray[0].equalsIgnoreCase("1")) {
                    }
                }

            } else {
                if (apiService.getAction() == RequestType.SendMessage) {
                    updateMessageStatus(0, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            serviceHelper.showMessage("onPostResult", e.getMessage());
        } finally {
            // Runs on every path, so a failed reply does not leave pull-to-refresh blocked.
            loading = false;
        }
    }
}
