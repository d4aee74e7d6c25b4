/*
 * Shows the user's signed-in sessions and lets them end any session other than the one on this
 * device. loadSessions resets the shared sessions list to a single entry for this device and asks
 * the web service for the rest. The reply comes back through onResponse, or through onResult on
 * the SOAP path, which both parse it the same way: they append one ActiveSession per record and
 * rebuild the adapter. Tapping a row after the first asks for confirmation and then sends
 * TerminateSession; a reply of "true" reloads the whole list.
 */
package bz.itp.PasPay.ui.session;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.adapter2.SessionAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.ActiveSession;
import bz.itp.PasPay.classes.DeviceInfo;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ItemClickTouchListener;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class SessionActivity extends BaseActivity implements ResponseListener, SoapCallback {

    private RecyclerView recyclerView;
    private SessionAdapter adapter;
    /**
     * Shared by loadSessions, both reply handlers and the click handler; index 0 always holds this
     * device's own session, and server records follow it in reply order.
     */
    private List<ActiveSession> sessions = new ArrayList<>();
    /**
     * The SOAP task for this screen.
     */
    private SoapTask request;
    /**
     * Type of the most recent request sent; onResult reads it to tell a session-list reply from a
     * terminate reply.
     */
    private RequestType pendingAction;
    ProgressBar progressBar;

    /**
     * Must run after setContentView because it looks up views, and it must assign webServiceCaller
     * before loadSessions, which uses it to send the first request.
     */
    private void initialize() {

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        serviceHelper = new DialogHelper(this);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.btnActiveDevice);
        progressBar=findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerview_session);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        loadSessions();
    }

    private void setupAdapter() {

        // A fresh adapter is built over the same list after every reply, so rows always match the
        // current contents of sessions.
        adapter = new SessionAdapter(sessions, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResult(Object result) {
        if (result != null) {
            try {

                SoapObject res = (SoapObject) result;
                // The SOAP reply carries the same bullet-separated text that onResponse receives
                // directly, so the parsing below mirrors it.
                String content = res.getProperty("pubFunRequestResult").toString();

                String[] info = content.trim().split("•");
                if (!ResponseValidator.isNot400Response(info)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (pendingAction == RequestType.GetActiveSessions) {

                    // More than two fields is the success shape, and the session records are all
                    // packed into the first field.
                    if (info.length > 2) {

                        if (info[0].contains("#")) {

                            // sessions are separated by '$', their fields by '#'
                            String[] appRemoteConfig = info[0].trim().split("\\$");
                            if (appRemoteConfig.length > 0) {

                            for (int i = 0; i < appRemoteConfig.length; i++) {

                                String[] confContent = appRemoteConfig[i].split("#");
                                // Records without exactly five '#' fields are skipped without
                                // notice; for example "7#a#b#c#d e" yields id 7, and field 4 holds
                                // the date and time.
                                if (confContent.length == 5){

                                    String[] datetime=confContent[4].split(" ");
                                    // Only the hour and minute are kept: a time of "14:30:05"
                                    // becomes "14:30". A value with no space throws, and that is
                                    // caught below.
                                    String[] recordTime=datetime[1].split(":");
                                    String totalTime=AppUtils.formatJalaliDate(new SimpleDateFormat("yyyy/MM/dd").parse(datetime[0]).getTime())+" "+recordTime[0]+":"+recordTime[1];

                                        // Arguments follow the same order as the local entry in
                                        // loadSessions, so field 3 takes the model slot, field 2
                                        // the brand slot and field 1 the OS-version slot.
                                        sessions.add(new ActiveSession(Integer.valueOf(confContent[0]), confContent[3],totalTime , confContent[2], confContent[1]));

                                    }
                                }

                            }

                        }

                    } else {
                        // On a short reply the last field is treated as the message text, so
                        // "false•text" shows "text".
                        String message = info[info.length - 1];

                        serviceHelper.showMessageWithListener("خطا", message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                serviceHelper.dismissDialog();
                            }
                        });

                    }

                    // This runs for both outcomes, so after an error message the list still shows
                    // at least the current-device entry.
                    setupAdapter();
                    progressBar.setVisibility(View.GONE);

                } else if (pendingAction == RequestType.TerminateSession) {

                    // Success needs at least two fields with "true" first. The list is then
                    // fetched again in full rather than having one row removed.
                    if (info.length > 1 && info[0].equalsIgnoreCase("true")) {

                        loadSessions();

                    } else {

                        String message = info[info.length - 1];
                        serviceHelper.showMessageWithListener("خطا", message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                serviceHelper.dismissDialog();
                            }
                        });
                    }
                }

            } catch (Exception ex) {
                // Any parse failure ends up here, including a bad id, an unparseable date or a
                // missing time part, and the exception message is shown in a dialog.
                ex.printStackTrace();
                serviceHelper.showMessage("onPostResult", ex.getMessage());
            }
        }
    }

    @Override
    public void onResponse(String serviceResult, RequestType action) {
        // Same parsing as onResult, but it receives the raw string and takes the request type from
        // the caller instead of from pendingAction.
        if (serviceResult != null) {
            try {

                String[] info = serviceResult.trim().split("•");
                if (!ResponseValidator.isNot400Response(info)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (action == RequestType.GetActiveSessions) {

                    if (info.length > 2) {

                        if (info[0].contains("#")) {

                            // sessions are separated by '$', their fields by '#'
                            String[] appRemoteConfig = info[0].trim().split("\\$");
                            if (appRemoteConfig.length > 0) {

                                for (int i = 0; i < appRemoteConfig.length; i++) {

                                    String[] confContent = appRemoteConfig[i].split("#");
                                    // Same five-field rule and field mapping as the SOAP path
                                    // above.
                                    if (confContent.length == 5) {

                                        String[] datetime = confContent[4].split(" ");
                                        String[] recordTime = datetime[1].split(":");
                                        String totalTime = AppUtils.formatJalaliDate(new SimpleDateFormat("yyyy/MM/dd").parse(datetime[0]).getTime()) + " " + recordTime[0] + ":" + recordTime[1];

                                        sessions.add(new ActiveSession(Integer.valueOf(confContent[0]), confContent[3], totalTime, confContent[2], confContent[1]));

                                    }
                                }
                            }
                        }
                    } else {
                        String message = info[info.length - 1];

                        serviceHelper.showMessageWithListener("خطا", message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                serviceHelper.dismissDialog();
                            }
                        });
                    }

                    setupAdapter();
                    progressBar.setVisibility(View.GONE);

                } else if (action == RequestType.TerminateSession) {
                    // As on the SOAP path, a confirmed termination triggers a full reload.
                    if (info.length > 1 && info[0].equalsIgnoreCase("true")) {

                       loadSessions();

                    } else {

                        String message = info[info.length - 1];
                        serviceHelper.showMessageWithListener("خطا", message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                serviceHelper.dismissDialog();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                serviceHelper.showMessage("onPostResult", ex.getMessage());
            }
        }
    }

    public void loadSessions() {

        // Clearing first keeps repeated loads from stacking duplicate rows, because the reply
        // handlers only append.
        if(sessions.size()>0){

            sessions.clear();
        }

        // A missing stored id gives 0 for the current-device entry.
        int currentSession=Integer.parseInt(prefs.getString("strSessionID","0"));

        sessions.add(new ActiveSession(currentSession, DeviceInfo.getModel(), getResources().getString(R.string.currentSession), DeviceInfo.getBrand(), DeviceInfo.getOsVersion()));
        // The request is sent after the local entry is added, so server records land from index 1
        // onward.
        pendingAction = RequestType.GetActiveSessions;
        webServiceCaller.callWebService(this, RequestType.GetActiveSessions, false, "user", "pass", getCustomerCode());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        initialize();

        // Row positions map straight onto indexes in sessions, because the adapter is always built
        // from that list.
        recyclerView.addOnItemTouchListener(new ItemClickTouchListener(appContext, new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // the first entry is the current session
                if (position == 0)
                    return;

                serviceHelper.showTwoButtonMessage(getResources().getString(R.string.confirm), getResources().getString(R.string.terminateSession), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The id is read from the list when the dialog is confirmed, using the
                        // tapped position.
                        pendingAction = RequestType.TerminateSession;
                        webServiceCaller.callWebService(SessionActivity.this, RequestType.TerminateSession, true, "user", "pass", String.valueOf(sessions.get(position).getId()));
                        serviceHelper.dismissDialog();
                    }
                }, null);
            }
        }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.credit_card_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow enabled in initialize acts as back; returning true marks it as handled,
        // and other items go to the base class.
        switch (item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                break;

            default:

                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
