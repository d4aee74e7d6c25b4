/*
 * Runs the app's main screen: a bottom navigation bar swaps four fragments into one container, a
 * side drawer shows the stored customer's name, bank name and picture and opens other activities,
 * and web service replies update the local user record and preference flags. onCreate must call
 * setContentView and then initialize before anything else, because initialize creates the database
 * helper, the "OfflineData" preferences, the callers and the views that every later method reads.
 * Replies arrive through onResult, which reads the request type from soapTask, or onResponse,
 * which is handed it; both split the reply on "•", log out when ResponseValidator.isNot400Response
 * returns false, and branch on the type. The preference keys gPro, countOfUnread and
 * connectionStatus carry state between these steps and across launches; once a customer-info reply
 * is saved, gPro stops further customer-info requests.
 */
package bz.itp.PasPay.ui.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.activity.MessagesActivity;
import bz.itp.PasPay.activity.Personality_Activity;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.customObject.PaymentRequest;
import bz.itp.PasPay.classes.model.MessageStatus;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.ui.aboutus.AboutMeActivity;
import bz.itp.PasPay.ui.main.charge.ChargeFragment;
import bz.itp.PasPay.ui.main.history.HistoryFragment;
import bz.itp.PasPay.ui.main.payment.PaymentFragment;
import bz.itp.PasPay.ui.main.submenu.SubMenuFragment;
import bz.itp.PasPay.ui.profile.ProfileActivity;
import bz.itp.PasPay.ui.session.SessionActivity;
import bz.itp.PasPay.ui.setting.SettingActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay.widgets.BaseViewHolder;
import bz.itp.PasPay_ITP.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * This activity is passed as the ResponseListener and SoapCallback of its own web service calls,
 * so it receives their replies directly; databaseHelper, prefs, prefsEditor, serviceHelper,
 * serviceCaller, webServiceCaller, customerDetails and appContext are used here but not declared
 * here, so they are inherited.
 */
public class MainTabActivity extends BaseActivity implements View.OnClickListener, ResponseListener, SoapCallback {

    /**
     * The drawer root; onOptionsItemSelected and onResume open or close drawerView inside it.
     */
    private DrawerLayout drawerLayout;
    private LinearLayout drawerView;
    /**
     * Drives the home button; its standard indicator is turned off in onCreate and replaced with a
     * custom icon, and syncState runs in onPostCreate.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Drawer labels: mobileNumber is filled with the bank name and ownerName with first and last
     * name, both taken from customerDetails.
     */
    private TextView mobileNumber, ownerName;
    private CircularImageView profileImage;
    private BottomNavigationView bottomNavigation;
    /**
     * Its text colour is set green or red in onResume from the stored connectionStatus flag.
     */
    TextView connectionStatus;
    /**
     * Kept from onCreateOptionsMenu so setUnreadBadge can reach the ic_group item; it stays null
     * until the menu is created, which onResume checks before using it.
     */
    public Menu optionsMenu;

    Toolbar toolbar;
    /**
     * onResult reads getAction() from this task to know which reply it holds, so it has to refer
     * to the task that produced the result by the time the callback runs.
     */
    public SoapTask soapTask;

    private BaseViewHolder pendingTask = null;
    /**
     * Back presses counted inside the current 2.5-second window; reset to 0 by the timer started
     * in onKeyDown.
     */
    private int exitPressCount = 0;

    //default tab: transaction=1, payment=2, charge=3, more=0
    private int defaultTab = 2;
    /**
     * Counts calls of the bottom navigation listener; onBackPressed and onKeyDown use it to choose
     * between leaving the screen and returning to the payment tab.
     */
    private int navigationCount = 0;
    int currentTab = defaultTab;

    /**
     * Creates the helpers and binds the views; it runs once from onCreate right after
     * setContentView, since every findViewById here needs the layout and later methods need prefs
     * and databaseHelper.
     */
    private void initialize() {

        databaseHelper = new PasPayDatabaseHelper(this);

        // All preference keys used in this class (gPro, countOfUnread, payReqId, connectionStatus,
        // remAmtCr and others) live in this one private file; prefsEditor is shared and every
        // write here ends with apply().
        prefs = getSharedPreferences("OfflineData", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);


        //region Setup Toolbar
        toolbar = findViewById(R.id.toolbar);
        // Lays the toolbar out right to left, so its navigation icon sits on the right edge.
        toolbar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setSupportActionBar(toolbar);
        // Title and app icon are hidden; onCreate later enables the home-as-up button that opens
        // the drawer.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //endregion

        //-----------------------------
        //Bottom Navigation
        //-----------------------------
        bottomNavigation = findViewById(R.id.navigationView);
        // Each selection puts a new fragment instance into the container and adds a back stack
        // entry; the int passed matches the tab numbers in the default tab comment above.
        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Incremented before the switch, so an item with no matching case still
                        // counts as a navigation.
                        navigationCount++;
                        switch (item.getItemId()) {
                            case R.id.mnu_transaction:
                                showFragment(HistoryFragment.newInstance(1, "Page # 1"));
                                break;
                            case R.id.mnu_payment:
                                showFragment(PaymentFragment.newInstance(2, "Page # 2"));
                                break;
                            case R.id.mnu_charge:
                                showFragment(ChargeFragment.newInstance(3, "Page # 3"));
                                break;
                            case R.id.mnu_more:
                                showFragment(SubMenuFragment.newInstance(0, "Page # 0"));
                                break;
                        }
                        // Returning true lets the bar show the tapped item as selected.
                        return true;
                    }
                });
        // Selects the payment tab on start, matching defaultTab, so the payment fragment is the
        // first one shown.
        bottomNavigation.setSelectedItemId(R.id.mnu_payment);


        //-----------------------------
        //Drawer
        //-----------------------------
        drawerView = findViewById(R.id.nivDrawer);
        profileImage = findViewById(R.id.imgCustomer);
        ownerName = findViewById(R.id.tvOwner);
        mobileNumber = findViewById(R.id.tvDrawerMobileNumber);
        // Each drawer button routes to onClick, which switches on the view id.
        findViewById(R.id.btnEditProfile).setOnClickListener(this);
        findViewById(R.id.btnAboutMe_drawer).setOnClickListener(this);
        findViewById(R.id.btnPersonality_drawer).setOnClickListener(this);
        findViewById(R.id.btnSession_drawer).setOnClickListener(this);
        findViewById(R.id.btnExit).setOnClickListener(this);
        findViewById(R.id.btnSetting).setOnClickListener(this);
        findViewById(R.id.btnMessages).setOnClickListener(this);
        connectionStatus = findViewById(R.id.tvConnectionStatus);
        // Needs the drawer views found above, so it stays at the end of initialize.
        updateDrawerInfo();
    }

    /**
     * Reads the last stored unread total, "0" when none was saved, and passes it to
     * setUnreadBadge.
     */
    private void updateUnreadBadge() {
        String counter = prefs.getString("countOfUnread", "0");
        setUnreadBadge(this, counter);
    }

    /**
     * Any exception from the check is shown as a toast and treated as not granted, so that
     * permission is requested again.
     */
    private boolean hasPermission(String perm) {
        try {
            return (ContextCompat.checkSelfPermission(getApplicationContext(), perm) == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "checkRunTimePermission() of ITP", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Collects the listed permissions not yet granted and asks for them under request code 11111,
     * which onRequestPermissionsResult matches; with nothing missing it returns without asking.
     */
    private void requestCameraPermission() {
        //Runtime Permission

        String[] appPermissions = {
                Manifest.permission.CAMERA
        };

        List<String> permissionsNeeded = new ArrayList<>();

        try {
            for (int i = 0; i < appPermissions.length; i++) {
                if (!hasPermission(appPermissions[i])) {
                    permissionsNeeded.add(appPermissions[i]);
                }
            }

            //All Permission is granted successfully
            if (permissionsNeeded.size() == 0) {
                return;
            }

            String[] permissionsToRequest = new String[permissionsNeeded.size()];

            for (int i = 0; i < permissionsNeeded.size(); i++) {
                permissionsToRequest[i] = permissionsNeeded.get(i);
            }

            //Request Permission
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                requestPermissions(permissionsToRequest, 11111);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a GetCustomerInfo request only while gPro is unset and the trimmed credit number is
     * neither "0" nor empty; the GetCustomerInfo reply branch sets gPro, so calls after a saved
     * reply do nothing.
     */
    private void fetchCustomerInfo() {
        boolean isProfile = prefs.getBoolean("gPro", false);
        if (!isProfile) {
            if (!getCreditNo().trim().equalsIgnoreCase("0")) {
                if (!getCreditNo().trim().isEmpty()) {
                    webServiceCaller.callWebService(this, RequestType.GetCustomerInfo, false, getWsUp1(), getWsPp1(), getCustomerCode());
                }
            }
        }
    }

    /**
     * An empty customer code is turned into an exception so it reaches the same catch and dialog
     * as a failing call; otherwise the GetCustomerPic request is sent with this activity as
     * listener.
     */
    private void fetchProfilePic() {

        try {
            if (getCustomerCode().isEmpty()) {
                throw new Exception("Invalid customer code...");
            }
            Log.i("MainTabActivity","getProfilePic: ");

            webServiceCaller.callWebService(this, RequestType.GetCustomerPic, false
                    , getWsUp1(), getWsPp1(), "0", getCustomerCode(), "1", "0");
        } catch (Exception ex) {

            ex.printStackTrace();
            serviceHelper.showMessage("getProfileData", ex.getMessage());
        }

    }

    /**
     * Replaces whatever fragment is in the container and records the step on the back stack;
     * onBackPressed does not call super, so the back button never pops that stack here.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Reloads customerDetails from the database and copies it into the drawer, so values saved by
     * other screens appear on each resume.
     */
    private void updateDrawerInfo() {

        databaseHelper.loadUser(customerDetails);
        mobileNumber.setText(customerDetails.getBankName());
        ownerName.setText(customerDetails.getFirstName() + " " + customerDetails.getLastName());
        // When either name equals this fixed marker string, the owner label is cleared instead of
        // showing the name.
        if (customerDetails.getFirstName().equalsIgnoreCase("نامشخص") || customerDetails.getLastName().equalsIgnoreCase("نامشخص")) {
            ownerName.setText("");
        }

        loadProfileImage(profileImage, getCustomerCode(), true);

    }

    /**
     * Parses the comma-separated message delivered with the launch intent: field 0 is "true" on
     * success, and fields 1 to 3 feed the refNumber, bankOrder and amount texts. For
     * "true,R7,C3,150000" the stored request is marked Success and the dialog shows 150000 with
     * thousand separators, C3 and R7. A null message or too few fields throws inside the try and
     * is shown through showMessage instead.
     */
    private void handlePaymentResult(String msg) {
        try {
            Log.d(LOG_PREFIX, "result :: " + msg);
            boolean isSuccess = msg.split(",")[0].equalsIgnoreCase("true") ? true : false;
            if (isSuccess) {
                String[] result = msg.split(",");

                //Update Payment Request To Success.
                PaymentRequest paymentRequest = databaseHelper.getPaymentRequest(prefs.getInt("payReqId", 0));
                paymentRequest.setHolder(MessageStatus.Success);
                paymentRequest.setTrackingCode("charge");
                paymentRequest.setAmount(result[1]);
                paymentRequest.setDescription("00");
                paymentRequest.setTotal(System.currentTimeMillis());
                databaseHelper.updatePaymentRequest(paymentRequest);


                String amount = "مبلغ: " + AppUtils.addThousandSeparators(result[3]);
                String bankOrder = "شناسه اعتبار: " + result[2];
                String refNumber = "شماره ارجاع: " + result[1];

                prefsEditor.putBoolean("getRemAmountAnyWay", true).apply();

                serviceHelper.showMessageWithOptions("تراکنش موفق", amount + "\n" + bankOrder + "\n" + refNumber + "\n" + "با موفقیت پرداخت شد.", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        serviceHelper.dismissDialog();

                    }
                }, true, "");

            } else {
                String[] result = msg.split(",");
                // The last field picks the wording: "cancel" in any letter case gives the
                // cancellation text, anything else the general failure text; "false,x,cancel"
                // gives the cancellation text.
                String reason = result[result.length - 1].equalsIgnoreCase("cancel") ? "انصراف از پرداخت." : "پرداخت انجام نشد.";
                serviceHelper.showMessageWithListener("تراکنش ناموفق", reason, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        serviceHelper.dismissDialog();

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            serviceHelper.showMessage("processData", e.getMessage());
        }
    }

    /**
     * Handles ksoap2 replies: the pubFunRequestResult property is split on "•" and dispatched on
     * soapTask.getAction(); a null result is ignored, and any parsing error is shown under the
     * onPostResult title.
     */
    @Override
    public void onResult(Object result) {
        if (result != null) {
            try {
                SoapObject soapObject = (SoapObject) result;
                String[] data = soapObject.getProperty("pubFunRequestResult").toString().trim().split("•");

                // A reply the validator rejects ends the session and skips every branch below.
                if (!ResponseValidator.isNot400Response(data)) {
                    ResponseValidator.logout(MainTabActivity.this);
                    return;
                }


                if (soapTask.getAction() == RequestType.GetCreditInfo) {

                    // Authorized only with at least three fields and "1" in the second-to-last;
                    // ["a","1","ok"] passes, while a two-field reply always falls to the branch
                    // that shows the last field as the error.
                    boolean isAuthorized = data.length > 2 && data[data.length - 2].equalsIgnoreCase("1");
                    if (isAuthorized) {
                        boolean isProfile = prefs.getBoolean("gPro", false);
                        if (!isProfile) {
                            // fetchCustomerInfo checks gPro again itself, so this outer check only
                            // skips the call earlier.
                            fetchCustomerInfo();
                        }

                    } else {
                        String msg = data[data.length - 1];
                        serviceHelper.showMessageWithListener("خطا", msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                serviceHelper.dismissDialog();
                            }
                        });
                    }

                } else if (soapTask.getAction() == RequestType.GetCustomerInfo) {
                    Log.i("MainTabActivity","onPostResult: "+data.length);
                    // Fields 0 to 15 are read, so at least 16 are needed: 0 and 1 go to first and
                    // last name, 5 to birth date, 8 to national code, 9 to the regSolarDate
                    // preference, 10 to gender, 11 to marriage and 15 to email.
                    if (data.length > 15) {
                        String regSolarDate = data[9];

                        customerDetails.setCustomerId(getCustomerId());
                        customerDetails.setFirstName(data[0].trim());
                        customerDetails.setLastName(data[1].trim());
                        customerDetails.setNationalCode(data[8].trim());
                        customerDetails.setEmail(data[15].trim());
                        customerDetails.setBirthDate(data[5].trim());
                        customerDetails.setGender(data[10].trim());
                        customerDetails.setMarriage(data[11]);
                        databaseHelper.updateUser(customerDetails);

                        // Setting gPro makes every later fetchCustomerInfo call return without
                        // sending a request.
                        prefsEditor.putString("regSolarDate", regSolarDate).putBoolean("gPro", true).apply();

                        mobileNumber.setText(customerDetails.getBankName());
                        ownerName.setText(customerDetails.getFirstName() + " " + customerDetails.getLastName());
                        if (customerDetails.getFirstName().equalsIgnoreCase("نامشخص") || customerDetails.getLastName().equalsIgnoreCase("نامشخص")) {
                            ownerName.setText("");
                        }

                        // updateDrawerInfo then reloads customerDetails from the database just
                        // updated, so the drawer shows what updateUser stored.
                        fetchProfilePic();
                        updateDrawerInfo();
                    }
                    else{ String msg = data[data.length - 1];
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error), msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                         }

                }


                // A second chain; since the action has a single value, at most one branch across
                // both chains runs for a reply.
                if (soapTask.getAction() == RequestType.GetChatList) {
                    if (data[0].length() > 2) {
                        if (data[0].contains("#")) {
                            int count = 0;
                            // data[0] holds "$"-separated records whose "#"-separated field 3 is
                            // an unread count, and the loop starts at record 2, skipping the first
                            // two. For "h$k$a#b#c#2$d#e#f#5" it adds 2 and 5 and stores "7".
                            String[] chatList = data[0].trim().split("\\$");
                            if (chatList.length > 0) {
                                for (int i = 2; i < chatList.length; i++) {
                                    String[] chatLog = chatList[i].split("#");
                                    // A non-numeric count throws NumberFormatException, caught
                                    // below, and the total is then not saved.
                                    count += Integer.valueOf(chatLog[3]);
                                }
                                prefsEditor.putString("countOfUnread", String.valueOf(count)).apply();
                                updateUnreadBadge();
                            }
                        }
                    }
                    // Runs whether or not a count was found, so a chat-list reply also triggers
                    // the first profile fetch while gPro is unset.
                    boolean isProfile = prefs.getBoolean("gPro", false);
                    if (!isProfile) {
                        fetchCustomerInfo();
                    }
                } else if (soapTask.getAction() == RequestType.GetCustomerPic) {
                    String imageFileId = "";
                    if (data.length > 2) {
                        String msg = data[1].trim();
                        // Field 4 split on "$" must give exactly three parts; the image file id is
                        // the text of part 2 before its first "#", so "a$b$77#x" gives "77", and
                        // any other shape leaves the id empty.
                        String[] fileInfo = data[4].trim().split("\\$");

                        if (fileInfo.length == 3) {
                            String[] id = fileInfo[2].split("#");
                            imageFileId = id[0];
                        }
                        loadProfileImage(profileImage, getCustomerCode(), false);
                        // The gProPic flag is set even when the stored file id is empty.
                        prefsEditor.putBoolean("gProPic", true).putString("pF0", imageFileId).apply();

                    }

                }
                else if (soapTask.getAction()==RequestType.CardRemAmt){
                    // Exactly three fields count as success: field 0, trimmed, is saved as
                    // remAmtCr with isRemAmt set, then a "refreshAmount" broadcast goes out
                    // through LocalBroadcastManager, which delivers only within this app's
                    // process; any other count shows the last field as the error.
                    if(data.length==3){
                        String amount=data[0].trim();
                        prefsEditor.putBoolean("isRemAmt",true).putString("remAmtCr",amount).apply();
                        Intent intentEvent=new Intent("refreshAmount");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentEvent);
                    }else{
                        String msg = data[data.length - 1];
                        serviceHelper.showMessageWithListener("خطا", msg, new View.OnClickListener() {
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

    /**
     * Same dispatch as onResult for replies from WebServiceCaller, which hands over the raw string
     * and its request type; a null response does nothing and any exception is shown under the
     * onPostResult title.
     */
    @Override
    public void onResponse(String response,RequestType requestType) {

        try {
            Log.i("MainTabActivity", "IonResponse: "+response);
            if (response!=null) {
                String[] data = response.trim().split("•");

                if (!ResponseValidator.isNot400Response(data)) {
                    ResponseValidator.logout(MainTabActivity.this);
                    return;
                }


                // Branches key on the requestType argument, so soapTask plays no part for these
                // replies.
                if (requestType== RequestType.GetCreditInfo) {

                    boolean isAuthorized = data.length > 2 && data[data.length - 2].equalsIgnoreCase("1");
                    if (isAuthorized) {
                        boolean isProfile = prefs.getBoolean("gPro", false);
                        if (!isProfile) {
                            fetchCustomerInfo();
                        }

                    } else {
                        String msg = data[data.length - 1];
                        serviceHelper.showMessageWithListener("خطا", msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                serviceHelper.dismissDialog();
                            }
                        });
                    }

                } else if (requestType== RequestType.GetCustomerInfo) {
                    Log.i("MainTabActivity","onPostResult: "+data.length);
                    // Same 16-field layout and field positions as the matching branch in onResult.
                    if (data.length > 15) {
                        String regSolarDate = data[9];

                        customerDetails.setCustomerId(getCustomerId());
                        customerDetails.setFirstName(data[0].trim());
                        customerDetails.setLastName(data[1].trim());
                        customerDetails.setNationalCode(data[8].trim());
                        customerDetails.setEmail(data[15].trim());
                        customerDetails.setBirthDate(data[5].trim());
                        customerDetails.setGender(data[10].trim());
                        customerDetails.setMarriage(data[11]);
                        databaseHelper.updateUser(customerDetails);

                        prefsEditor.putString("regSolarDate", regSolarDate).putBoolean("gPro", true).apply();

                        mobileNumber.setText(customerDetails.getBankName());
                        ownerName.setText(customerDetails.getFirstName() + " " + customerDetails.getLastName());
                        if (customerDetails.getFirstName().equalsIgnoreCase("نامشخص") || customerDetails.getLastName().equalsIgnoreCase("نامشخص")) {
                            ownerName.setText("");
                        }

                        fetchProfilePic();
                        updateDrawerInfo();
                    }
                    else{ String msg = data[data.length - 1];
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error), msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                    }

                }


                // Unread counts are summed from record 2 onward exactly as in onResult, then a
                // missing profile is fetched.
                if (requestType== RequestType.GetChatList) {
                    if (data[0].length() > 2) {
                        if (data[0].contains("#")) {
                            int count = 0;
                            String[] chatList = data[0].trim().split("\\$");
                            if (chatList.length > 0) {
                                for (int i = 2; i < chatList.length; i++) {
                                    String[] chatLog = chatList[i].split("#");
                                    count += Integer.valueOf(chatLog[3]);
                                }
                                prefsEditor.putString("countOfUnread", String.valueOf(count)).apply();
                                updateUnreadBadge();
                            }
                        }
                    }
                    boolean isProfile = prefs.getBoolean("gPro", false);
                    if (!isProfile) {
                        fetchCustomerInfo();
                    }
                } else if (requestType== RequestType.GetCustomerPic) {
                    String imageFileId = "";
                    // More than four fields guarantee that field 4 exists before it is split.
                    if (data.length > 4) {
                        String msg = data[1].trim();
                        String[] fileInfo = data[4].trim().split("\\$");

                        if (fileInfo.length == 3) {
                            String[] id = fileInfo[2].split("#");
                            imageFileId = id[0];
                        }
                        loadProfileImage(profileImage, getCustomerCode(), false);
                        prefsEditor.putBoolean("gProPic", true).putString("pF0", imageFileId).apply();

                    }

                }
                else if (requestType==RequestType.CardRemAmt){
                    // Three fields mean success, with the amount stored and broadcast as in
                    // onResult.
                    if(data.length==3){
                        String amount=data[0].trim();
                        prefsEditor.putBoolean("isRemAmt",true).putString("remAmtCr",amount).apply();
                        Intent intentEvent=new Intent("refreshAmount");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentEvent);
                    }else{
                        String msg = data[data.length - 1];
                        serviceHelper.showMessageWithListener("خطا", msg+"robin", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });

                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            serviceHelper.showMessage("onPostResult", ex.getMessage());
        }
    }


    /**
     * Public wrapper around updateUnreadBadge so callers outside the class can reapply the stored
     * unread count.
     */
    public void refreshUnreadBadge() {
        updateUnreadBadge();
    }



    /**
     * With zero or one navigation the activity closes; after more, back returns to the payment tab
     * instead. navigationCount is assigned after the selection, so it ends at 1 whatever the
     * listener added, and the next back press closes the screen.
     */
    @Override
    public void onBackPressed() {

        if (navigationCount == 0 || navigationCount == 1) {
            finish();
        } else {
            bottomNavigation.setSelectedItemId(R.id.mnu_payment);
            navigationCount = 1;
        }
    }

    /**
     * Maps each drawer button to the activity it opens; btnExit instead calls finishAffinity,
     * which finishes this activity and those below it in the task, and leaves i null so nothing is
     * started.
     */
    @Override
    public void onClick(View v) {

        Intent i = null;
        switch (v.getId()) {
            case R.id.btnEditProfile:
                i = new Intent(this, ProfileActivity.class);
                break;
            case R.id.btnAboutMe_drawer:
                i = new Intent(this, AboutMeActivity.class);
                break;
            case R.id.btnPersonality_drawer:
                i = new Intent(this, Personality_Activity.class);
                break;
            case R.id.btnSession_drawer:
                i = new Intent(this, SessionActivity.class);
                break;
            case R.id.btnSetting:
                i = new Intent(this, SettingActivity.class);
                break;
            case R.id.btnMessages:
                i = new Intent(this, MessagesActivity.class);
                break;
            case R.id.btnExit:
                finishAffinity();
                break;
        }
        if (i != null) {
            startActivity(i);
        }

    }

    /**
     * Order matters: setContentView before initialize because initialize binds views, the drawer
     * toggle after initialize because the action bar is set there, and the payment result and
     * customer fetch last because they use prefs and the drawer labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab_01);
        initialize();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        }
        // Asks for dark status bar icons so they stay visible on the white status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Refreshes the drawer's unread chip from countOfUnread on every open; INVISIBLE
                // for "0" keeps its space in the layout.
                TextView tvChatUnread = drawerView.findViewById(R.id.chpUnread);
                String count = prefs.getString("countOfUnread", "0");
                tvChatUnread.setText(count);

                if (count.equalsIgnoreCase("0")) {
                    tvChatUnread.setVisibility(View.INVISIBLE);
                } else {
                    tvChatUnread.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // The default indicator is turned off so the icon set below is shown; taps on it reach
        // onOptionsItemSelected as android.R.id.home.
        drawerToggle.setDrawerIndicatorEnabled(false);

        // Before API 21 the white menu icon is tinted with the main blue through a MULTIPLY colour
        // filter; from 21 on a separate drawable is used as is.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            Drawable drawable = appContext.getResources().getDrawable(R.drawable.outline_menu_white_24);
            drawable.setColorFilter(getResources().getColor(R.color.main_blue_color), PorterDuff.Mode.MULTIPLY);
            drawerToggle.setHomeAsUpIndicator(drawable);
        } else {
            drawerToggle.setHomeAsUpIndicator(R.drawable.ic_baseline_menu_24);
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String action = intent.getAction();
                // Only a launch carrying extras and this exact action, in any letter case, is
                // treated as a payment return; its msg_from_browser extra goes to
                // handlePaymentResult.
                if ("bz.itp.PAS_Pay".equalsIgnoreCase(action)) {
                    handlePaymentResult(bundle.getString("msg_from_browser"));
                }
            }
        }

        //بررسی وجود سطح دسترسی برای برنامه
       requestCameraPermission();
        fetchCustomerInfo();

        boolean isProfileAvailable = !getCustomerId().isEmpty();

        if (isProfileAvailable && !getCreditNo().trim().equalsIgnoreCase("0")) {
            getCreditNo().trim().isEmpty();
        }

        // Registered here and unregistered in onDestroy, so the two calls stay paired over the
        // activity's life.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("getNotifFromRequestService"));
        // Keeps the layout from resizing when the soft keyboard opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Kept for setUnreadBadge and for the null check in onResume.
        optionsMenu = menu;


        return true;
    }

    /**
     * Shown when a denied permission still allows a rationale; the negative button closes with a
     * toast, and the positive button calls requestCameraPermission again, which can bring this
     * dialog back after another denial.
     */
    private void showInaccessibilityDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("عدم دسترسی نرم افزار")
                .setInverseBackgroundForced(true)
                .setMessage("در صورت عدم صدور مجوز دسترسی توسط کاربر امکان ایجاد اختلال در بارگذاری اطلاعات نرم افزار وجود دارد. آیا مطمئنید ؟!")
                .setNegativeButton("بلی", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Toast t = Toast.makeText(MainTabActivity.this, "لغو ادامه عملیات توسط کاربر", Toast.LENGTH_SHORT);
                        t.show();
                    }
                })
                .setPositiveButton("خیر", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        requestCameraPermission();
                    }
                }).show();
    }

    /**
     * Back with more than one navigation defers to onBackPressed. Otherwise each press counts, the
     * second within 2.5 s calls finishAffinity, and each press starts its own timer that resets
     * the count. Presses at 0 s and 1 s close the app; presses at 0 s and 3 s do not, since the
     * first timer reset the count at 2.5 s.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (navigationCount > 1) {
                onBackPressed();
                return true;
            }
            exitPressCount++;
            if (exitPressCount == 2) {
                finishAffinity();
            }
            // The toast is shown on every counted press, including the one that calls
            // finishAffinity.
            Toast t = Toast.makeText(MainTabActivity.this, "برای خروج دوبار کلیک کنید.", Toast.LENGTH_SHORT);
            t.show();
            CountDownTimer timer = new CountDownTimer(2500, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    exitPressCount = 0;
                }
            }.start();
            return true;
        }
        // Other keys return false so default key handling still runs.
        return false;
    }

    /**
     * Home toggles the drawer open or shut; ic_group has no action here and falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                } else {
                    drawerLayout.openDrawer(drawerView);
                }
                return true;

            case R.id.ic_group:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState after state restore aligns the toggle icon with whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, the badge is reapplied from countOfUnread.
        String counter = prefs.getString("countOfUnread", "0");
        setUnreadBadge(this, counter);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Checks each result of request 11111; a denial shows the explanation dialog only when
     * shouldShowRequestPermissionRationale returns true, which it does not once the user has
     * chosen not to be asked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Handle permission result

        if (requestCode == 11111) {
            //Check for each Permission
            for (int i = 0; i < grantResults.length; i++) {

                String perm = permissions[i];
                int result = grantResults[i];

                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    //User does not grant permission
                    boolean shouldShowRequest = false;
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        shouldShowRequest = shouldShowRequestPermissionRationale(perm);
                    }
                    if (shouldShowRequest) {
                        showInaccessibilityDialog();
                    }
                }

            }
        }
    }

    /**
     * Refreshes the drawer from the database, closes an open drawer, colours the connection label
     * from connectionStatus (green when unset) and reapplies the badge once the menu exists.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateDrawerInfo();
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
        }

        boolean isOnline = prefs.getBoolean("connectionStatus", true);
        if (isOnline) {
            connectionStatus.setTextColor(Color.GREEN);
        } else {
            connectionStatus.setTextColor(Color.RED);
        }

        if (optionsMenu != null) {
            String counter = prefs.getString("countOfUnread", "0");
            setUnreadBadge(this, counter);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Called with the stored unread count from updateUnreadBadge, onPrepareOptionsMenu and
     * onResume.
     */
    public void setUnreadBadge(Context context, String count) {
        try {
            LayerDrawable icon = (LayerDrawable) optionsMenu.findItem(R.id.ic_group).getIcon();
        } catch (Exception ex) {
            // menu not created yet or icon is not a LayerDrawable
        }
    }
}
