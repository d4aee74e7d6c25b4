/*
 * Runs the app's start-up and device activation flow in one activity that switches between
 * loading, phone-entry, activation-code and password panels. One second after creation it asks the
 * server about the installed version. As each reply arrives it either offers or forces an update,
 * fetches base parameters unless the cached set matches the server's version, and fetches card
 * data while a session exists and no card number is stored. It then routes to the main tabs, the
 * password panel or phone entry. Phone entry starts a two-step login: the first call returns a
 * session id and opens the five-digit code panel with a two-minute timer, and the second call,
 * made once all digits are typed, saves the phone number as the local user. Replies arrive as a
 * SOAP object in onResult or as a string in onResponse; both split on the bullet character U+2022,
 * dispatch on the request type, and share state through the preferences editor, sessionId,
 * cellphone, userProfile and pendingVersionCode.
 */
package bz.itp.PasPay.ui.auth;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;

import anim.view.effect.ViewEffect;
import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.activity.Personality_Activity;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DeviceInfo;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.MyButton;
import bz.itp.PasPay.classes.MyEditText;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.responses.ServerResponse;
import bz.itp.PasPay.classes.session.CustomerDetails;
import bz.itp.PasPay.classes.model.ActionName;
import bz.itp.PasPay.classes.model.ActivationStep;
import bz.itp.PasPay.classes.model.OperationType;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.model.ServerEnvironment;
import bz.itp.PasPay.classes.model.ServiceCode;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.service.ITPService;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.ui.update.UpdateAppActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay.utils.OfflineDataStore;
import bz.itp.PasPay_ITP.R;

import org.ksoap2.serialization.SoapObject;

/**
 * Listens for clicks on its buttons and takes both reply styles: SoapCallback.onResult gets a SOAP
 * object and ResponseListener.onResponse gets a plain string. The two handlers mirror each other
 * branch by branch, so a change to how one reply type is read usually needs the same change in the
 * other handler.
 */
public class SplashActivity extends BaseActivity implements View.OnClickListener, SoapCallback, ResponseListener {
    /**
     * The two-minute countdown shown on the activation panel. Only toggleActivationTimer(true)
     * creates it, so toggleActivationTimer(false) and cancelActivation rely on the activation
     * panel having been reached first.
     */
    CountDownTimer activationTimer;
    /**
     * Each panel is shown or hidden only through its visibility. mainLayout is the container whose
     * height sets the distance of every slide-in and slide-out animation.
     */
    private ConstraintLayout loadingLayout, passwordLayout, phoneLayout, activationLayout, mainLayout;
    private LinearLayout retryLayout;
    private Button nextButton, checkPasswordButton, resendButton;
    /**
     * codeInput1 to codeInput5 each take one digit of the activation code; submitActivationCode
     * joins their text in that order.
     */
    private EditText phoneInput, passwordInput, codeInput1, codeInput2, codeInput3, codeInput4, codeInput5;
    private MyTextView privacyText, timerText, activationText;
    /**
     * Filled from the local database in initialize. After activation its bank-name field carries
     * the phone number, and navigateToNextScreen treats a null, empty or "0" bank name as not yet
     * activated.
     */
    private CustomerDetails userProfile = new CustomerDetails();
    /**
     * sessionId comes from field 0 of a successful LoginP1 reply and is sent with the LoginP2,
     * cancel and resend calls. cellphone is the trimmed phone entry captured by
     * validatePhoneAndLogin; cancelActivation does not clear it.
     */
    private String sessionId, cellphone;
    /**
     * createNotification creates both fresh each time, and showUpdateNotification then reads them,
     * so it depends on createNotification having run first.
     */
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private TextView connectionErrorText;
    private ProgressBar progressBar;
    /**
     * -1 means no base-parameter version is waiting to be recorded. requestBaseParamsIfNeeded sets
     * it, and the GetBaseParams branches write it to "bpv00" after the parameters are stored.
     */
    private int pendingVersionCode = -1;
    private MyTextView deviceIdText;
    /**
     * Registered on appContext in initialize and unregistered from the same context in onDestroy.
     * The null check there covers a failure that happened before registration.
     */
    private ConnectivityReceiver connectivityReceiver;

    @Override
    public void onClick(View v) {
        Intent mainIntent;
        switch (v.getId()) {
            case R.id.btnGoNext:
                // isAppActive reads "activeApp", which openUpdateScreen sets to false when the
                // server declares this version inactive. In that state Next raises a deactivation
                // notification instead of contacting the server.
                if (isAppActive())
                    validatePhoneAndLogin();
                else
                    showDeactivateNotification();
                break;
            case R.id.btn_splash_passWD_checkPass:
                // A matching password navigates only when the stored profile reports a positive
                // total count. With a count of zero the panel stays as it is and no message
                // appears.
                if (verifyOldPassword(passwordInput.getText().toString().trim())) {
                    if (userProfile.getTotalCount() > 0) {
                        mainIntent = new Intent(SplashActivity.this, MainTabActivity.class);
                        // CLEAR_TASK together with NEW_TASK starts the main tabs in a fresh task,
                        // so pressing back there does not return to this screen.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    }
                } else {
                    // The toast is shown 200 pixels above the bottom edge, and the password field
                    // is then emptied so the next attempt starts blank.
                    Toast toast = Toast.makeText(SplashActivity.this, "\u0631\u0645\u0632 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0635\u062d\u06cc\u062d \u0646\u0645\u06cc\u0628\u0627\u0634\u062f.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 200);
                    toast.show();
                    passwordInput.setText("");
                }
                break;
            case R.id.btn_splash_passWD_ExitN2:
                // Ends this activity and any below it in the same task, which closes the app from
                // the password panel.
                this.finishAffinity();
                break;
            case R.id.btnCancelActivationCode:
                cancelActivation();
                break;
            case R.id.btnReSendActiveCode:
                // Reuses the stored cellphone and sessionId with the phone-number step value. The
                // ResendActivationCode branch of each reply handler restarts the timer on success.
                webServiceCaller.callWebService(SplashActivity.this, RequestType.ResendActivationCode, true, getWsUp2(), getWsPp2(), cellphone, "0", "6", String.valueOf(ActivationStep.SendPhoneNumber.getValue()), sessionId);
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_02new);
        deviceIdText = findViewById(R.id.txtdeviceid);
        Log.i("SplashActivity", "onCreate: " + getApplicationContext().getPackageName());
        initAndCheckVersion();
        setupPrivacyLink();
        // onCreate already runs on the main thread, so runOnUiThread runs this block at once
        // instead of queueing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceIdText.setText(DeviceInfo.getDeviceId(SplashActivity.this));
            }
        });

    }

    /**
     * EditTextWatcher calls this only when all five digit fields hold text. For example, digits 4,
     * 0, 7, 1 and 9 give the code "40719".
     */
    private void submitActivationCode() {
        String activationCode = codeInput1.getText().toString() + codeInput2.getText().toString() + codeInput3.getText().toString() + codeInput4.getText().toString() + codeInput5.getText().toString();
        if (activationCode.length() != 0) {
            {
                // Both panels are hidden so neither shows while the LoginP2 call is in flight. On
                // failure the reply handler makes the activation panel visible again.
                activationLayout.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.GONE);

                // The timer serves only as a 500 ms delay before sending. Its interval is longer
                // than its total and onTick is empty, so only onFinish matters.
                new CountDownTimer(500, 1000) {

                    @Override
                    public void onTick(long arg0) {
                    }

                    @Override
                    public void onFinish() {
                        sendActivationRequest(cellphone, activationCode, String.valueOf(ActivationStep.SendActivationCode.getValue()));
                    }
                }.start();
            }
        }
    }

    /**
     * Checks the phone entry in three stages: not empty, accepted by AppUtils.isMobileNumber, and
     * a live connection. It shows a dialog at the first stage that fails; only when all three pass
     * does it save the number and send LoginP1.
     */
    private void validatePhoneAndLogin() {
        try {
            if (!phoneInput.getText().toString().trim().isEmpty()) {
                cellphone = phoneInput.getText().toString().trim();
                if (AppUtils.isMobileNumber(cellphone)) {
                    if (serviceHelper.checkConnection()) {
                        // The number is saved before the request goes out, so it is kept even if
                        // no reply arrives. cancelActivation later overwrites it with "0".
                        prefsEditor.putString("cellphone", cellphone).apply();
                        String osVersion = DeviceInfo.getOsVersion();
                        String brand = DeviceInfo.getBrand();
                        String model = DeviceInfo.getModel();
                        String deviceId = DeviceInfo.getDeviceId(this);
                        String tempSessionId = prefs.getString("tempSessionId", "");
                        // The last argument packs device details into one comma-joined string in
                        // this order: OS version, brand, model, device id, temporary session id,
                        // for example "13,b,m,d1,s9". The temporary session id stays empty until a
                        // CheckVersion or cancel reply has stored one.
                        webServiceCaller.callWebService(SplashActivity.this, RequestType.LoginP1, true, getWsUp2(), getWsPp2(), cellphone, "0", "6", String.valueOf(ActivationStep.SendPhoneNumber.getValue()), osVersion + "," + brand + "," + model + "," + deviceId + "," + tempSessionId);
                    } else {
                        String title = "\u0642\u0637\u0639 \u0627\u062a\u0635\u0627\u0644";
                        String msg = getResources().getString(R.string.noInternetError);
                        // Each of these dialog listeners only dismisses its dialog, leaving the
                        // phone panel in place for another try.
                        serviceHelper.showMessageWithListener(title, msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                    }
                } else {
                    // Reached when the trimmed entry is not empty but AppUtils.isMobileNumber
                    // rejects it. The entry is left in the field for editing.
                    serviceHelper.showMessageWithListener("\u0648\u0631\u0648\u062f \u0627\u0637\u0644\u0627\u0639\u0627\u062a", "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0635\u062d\u06cc\u062d \u0646\u0645\u06cc \u0628\u0627\u0634\u062f.", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            serviceHelper.dismissDialog();
                        }
                    });
                }
            } else {
                // Reached only when the entry is empty or consists of spaces.
                serviceHelper.showMessageWithListener("\u0648\u0631\u0648\u062f \u0627\u0637\u0644\u0627\u0639\u0627\u062a", "\u0644\u0637\u0641\u0627 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f.", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        serviceHelper.dismissDialog();
                    }
                });
            }
        } catch (Exception ex) {
            // Any exception here is only logged, so a failure leaves the panel unchanged and shows
            // no message.
            ex.printStackTrace();
        }
    }

    /**
     * Called after base parameters arrive, after a successful LoginP2 and after each GetCardData
     * reply. It keeps requesting card data while a session id exists and the stored card number is
     * blank or "0"; otherwise it hands off to navigateToNextScreen.
     */
    private void checkCardDataOrProceed() {
        String strSessionID = OfflineDataStore.getStringWithDefault("strSessionID", "");
        // With no session id, as on a device not yet activated, the card request is skipped
        // entirely. After a successful GetCardData reply stores creditNo, this test runs again and
        // moves on once the number is neither blank nor "0".
        if (!strSessionID.isEmpty() && (getCreditNo().trim().equalsIgnoreCase("0") || getCreditNo().trim().isEmpty())) {
            // The service type defaults to "3" when base parameters have not supplied
            // "IPGSrvcType".
            webServiceCaller.callWebService(this, RequestType.GetCardData, false, getNormalizedCellphone(), prefs.getString("IPGSrvcType", "3"));
        } else {
            navigateToNextScreen();
        }
    }

    /**
     * Picks the request from the step value, which arrives as a string. The activation-code step
     * sends LoginP2 with the code, the cancel step sends CancelActivationCode, and any other value
     * sends nothing.
     */
    private void sendActivationRequest(String cellphone, String AccCode, String type) {
        if (type.equalsIgnoreCase(String.valueOf(ActivationStep.SendActivationCode.getValue())))
            webServiceCaller.callWebService(SplashActivity.this, RequestType.LoginP2, true, getWsUp2(), getWsPp2(), cellphone, AccCode, "6", String.valueOf(type), sessionId);
        else if (type.equalsIgnoreCase(String.valueOf(ActivationStep.CancelActivationCode.getValue())))
            webServiceCaller.callWebService(SplashActivity.this, RequestType.CancelActivationCode, true, getWsUp2(), getWsPp2(), cellphone, AccCode, "6", String.valueOf(type), sessionId);

    }

    /**
     * Clears the phone and digit fields, sets the stored cellphone to "0" and asks the server to
     * cancel. Half a second later it slides the activation panel down, slides the phone panel up
     * and stops the countdown.
     */
    private void cancelActivation() {
        try {
            phoneInput.setText("");
            codeInput1.setText("");
            codeInput2.setText("");
            codeInput3.setText("");
            codeInput4.setText("");
            codeInput5.setText("");
            prefsEditor.putString("cellphone", "0").apply();
            // Only the input view was cleared above, so the cellphone field still holds the number
            // just entered and the cancel request names the number being abandoned.
            sendActivationRequest(cellphone, "0", String.valueOf(ActivationStep.CancelActivationCode.getValue()));

            // Clearing the digit fields above also fires their watchers, but with every field
            // empty no submission follows.
            new CountDownTimer(500, 1000) {

                @Override
                public void onTick(long arg0) {
                }

                @Override
                public void onFinish() {
                    // Moves the panel down from its place by the full container height. fillAfter
                    // keeps it at the end position until the slide-in replaces it.
                    Animation animation1 = new TranslateAnimation(0, 0, 0, mainLayout.getHeight());
                    animation1.setDuration(1000);
                    animation1.setFillAfter(true);
                    activationLayout.setVisibility(View.GONE);
                    activationLayout.startAnimation(animation1);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The reverse slide, from one container height below up to rest. The
                            // phone field is re-enabled here because a successful LoginP1 disabled
                            // it.
                            Animation slideInAnimation = new TranslateAnimation(0, 0, mainLayout.getHeight(), 0);
                            slideInAnimation.setDuration(1000);
                            slideInAnimation.setFillAfter(true);
                            phoneLayout.setVisibility(View.VISIBLE);
                            phoneInput.setEnabled(true);
                            phoneLayout.startAnimation(slideInAnimation);

                            // Stopping the countdown here keeps its onFinish from raising the
                            // expiry dialog after the user has left the activation panel.
                            toggleActivationTimer(false);
                        }

                    });
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the database, service and dialog helpers, loads the stored user, registers the
     * connectivity receiver, binds every view with its listener and watcher, and seeds the server
     * preferences. Every later step assumes this has already run.
     */
    private void initialize() {
        try {
            databaseHelper = new PasPayDatabaseHelper(this);
            serviceCaller = new ServiceCaller(this);
            webServiceCaller = new WebServiceCaller(this);
            databaseHelper.loadUser(userProfile);
            serviceHelper = new DialogHelper(SplashActivity.this);

            // CONNECTIVITY_ACTION broadcasts reach ConnectivityReceiver, which shows the retry
            // panel whenever the connection drops.
            IntentFilter intFilt = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new ConnectivityReceiver();
            appContext.registerReceiver(connectivityReceiver, intFilt);

            phoneLayout = findViewById(R.id.cL_splash_enterPhoneNumber);
            retryLayout = findViewById(R.id.linerLayout_splash_retry);
            // The phone, activation and password panels start hidden, so only the loading panel
            // shows until navigateToNextScreen picks one.
            phoneLayout.setVisibility(View.GONE);
            nextButton = findViewById(R.id.btnGoNext);
            nextButton.setOnClickListener(this);
            privacyText = findViewById(R.id.textview_spash_privacy);
            connectionErrorText = findViewById(R.id.textview_splash_NotconnectedError);
            phoneInput = findViewById(R.id.etMobile);
            // Each field gets its own watcher instance bound to that field, so the shared watcher
            // class can branch on which field changed.
            phoneInput.addTextChangedListener(new EditTextWatcher(phoneInput));

            passwordInput = findViewById(R.id.et_splash_passWD_etPass);
            passwordInput.addTextChangedListener(new EditTextWatcher(passwordInput));

            codeInput1 = findViewById(R.id.et1);
            codeInput1.addTextChangedListener(new EditTextWatcher(codeInput1));

            codeInput2 = findViewById(R.id.et2);
            codeInput2.addTextChangedListener(new EditTextWatcher(codeInput2));

            codeInput3 = findViewById(R.id.et3);
            codeInput3.addTextChangedListener(new EditTextWatcher(codeInput3));

            codeInput4 = findViewById(R.id.et4);
            codeInput4.addTextChangedListener(new EditTextWatcher(codeInput4));

            codeInput5 = findViewById(R.id.et5);
            loadingLayout = findViewById(R.id.cl_splash_firstPageLoading);
            mainLayout = findViewById(R.id.cl_splash_mainCl);
            codeInput5.addTextChangedListener(new EditTextWatcher(codeInput5));

            checkPasswordButton = findViewById(R.id.btn_splash_passWD_checkPass);
            checkPasswordButton.setOnClickListener(this);

            findViewById(R.id.btnCancelActivationCode).setOnClickListener(this);
            findViewById(R.id.btn_splash_passWD_ExitN2).setOnClickListener(this);

            activationLayout = findViewById(R.id.cL_splash_enterActiveCode);
            activationLayout.setVisibility(View.GONE);

            activationText = findViewById(R.id.tvActivationText01);
            timerText = findViewById(R.id.tvTimer);

            resendButton = findViewById(R.id.btnReSendActiveCode);
            resendButton.setOnClickListener(this);

            passwordLayout = findViewById(R.id.cL_splash_enterPassWord);
            passwordLayout.setVisibility(View.GONE);
            progressBar = findViewById(R.id.progress_splash_loading);

            // The retry button spins three times (one run plus two repeats of 400 ms each, 1200 ms
            // in all). Only after that does it hide the retry panel and repeat the version check.
            ImageButton retryButton = findViewById(R.id.button_splash_retry);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(retryButton,
                            "rotation", 0f, 360f);
                    imageViewObjectAnimator.setRepeatCount(2);
                    imageViewObjectAnimator.setDuration(400);
                    imageViewObjectAnimator.start();

                    imageViewObjectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressBar.setVisibility(View.VISIBLE);
                            retryLayout.setVisibility(View.GONE);
                            Log.i("SplashActivity", "onClick: lytNoConnection.setVisibility(View.GONE)");
                            checkVersion();

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

                }
            });


            // These two puts have no apply of their own. The apply in whichever branch below
            // matches commits them together with the server settings.
            prefsEditor.putString("AccCode", "");
            prefsEditor.putBoolean("isMerchant", false);

            // Compares a constant package name with each environment's package name to choose the
            // web-service address. For the test environment it also sets the web-service user and
            // password.
            if ("bz.itp.PasPay_ITP".equalsIgnoreCase(ServerEnvironment.PBC.getPackageName())) {
                prefsEditor.putString("webSrvcPaspay", "gateway.example:27202");
                // -1 serves as the "absent" default, so a count already stored is never reset
                // here.
                if (prefs.getInt("indexCount", -1) == -1)
                    prefsEditor.putInt("indexCount", 0);
                prefsEditor.apply();
            } else if ("bz.itp.PasPay_ITP".equalsIgnoreCase(ServerEnvironment.PBCTest.getPackageName())) {
                prefsEditor.putString("webSrvc2U", "wsUser");
                prefsEditor.putString("webSrvc2P", "wsPass");
                prefsEditor.putString("webSrvcPaspay", "gateway-test.example:27202");

                if (prefs.getInt("indexCount", -1) == -1)
                    prefsEditor.putInt("indexCount", 0);
                prefsEditor.apply();

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a connection, sends CheckVersion with the app name, "1", the device id, the OS version
     * and this build's version string; without one, shows the retry panel instead of the spinner.
     * The reply continues in the CheckVersion branch of onResult or onResponse.
     */
    private void checkVersion() {
        Log.e("App", " check version function called");
        try {
            if (serviceHelper.checkConnection()) {
                // Shows the spinner and hides the retry panel, undoing the offline state that a
                // retry or the receiver may have set.
                progressBar.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                retryLayout.setVisibility(View.GONE);
                webServiceCaller.callWebService(SplashActivity.this, RequestType.CheckVersion, false,
                        "PASPay", "1", DeviceInfo.getDeviceId(SplashActivity.this),
                        DeviceInfo.getOsVersion(), getString(R.string.versionNumber));
                Log.i("SplashActivity", "checkVersion: ");
            } else {
                retryLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * The last routing step. It lets markVersionValidIfCurrent restore the active flag and sends
     * an inactive app to the update screen. It then picks one of three paths: phone entry when no
     * activated user is stored, the main tabs after 500 ms when no password hash is stored, or the
     * password panel otherwise.
     */
    private void navigateToNextScreen() {
        // Runs first so that, once the app is on the version the server named as latest, a stale
        // false "activeApp" is set back to true before the test below.
        markVersionValidIfCurrent();
        if (!isAppActive()) {
            Intent updateAppIntent = new Intent(this, UpdateAppActivity.class);
            updateAppIntent.setAction(ActionName.DeActive.getActionName());
            startActivity(updateAppIntent);
            finish();
            return;
        }
        // "laa" holds the stored password hash that verifyOldPassword compares against; blank or
        // "0" means no password is set.
        String laaFromRemote = prefs.getString("laa", "");
        boolean passwordSaved = !laaFromRemote.isEmpty() && !laaFromRemote.equalsIgnoreCase("0");
        Animation animation;
        Animation.AnimationListener animationListener;
        // A missing profile, or a bank name that is null, empty or "0", means activation has not
        // completed, so the phone panel is shown.
        if (userProfile == null || userProfile.getBankName() == null || userProfile.getBankName().equalsIgnoreCase("0") || userProfile.getBankName().isEmpty()) {
            animation = new TranslateAnimation(0, 0, 0, mainLayout.getHeight());
            animation.setDuration(1000);
            animation.setFillAfter(true);
            loadingLayout.setVisibility(View.GONE);
            loadingLayout.startAnimation(animation);
            animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation slideInAnimation = new TranslateAnimation(0, 0, mainLayout.getHeight(), 0);
                    slideInAnimation.setDuration(1000);
                    slideInAnimation.setFillAfter(true);
                    phoneLayout.setVisibility(View.VISIBLE);
                    // The local tables are dropped as the phone panel appears, so a new activation
                    // starts with an empty database.
                    databaseHelper.dropAllTables();
                    phoneLayout.startAnimation(slideInAnimation);
                }

            };

        } else {
            // The phone panel is hidden on every activated path; only the password branch below
            // shows a new panel.
            phoneLayout.setVisibility(View.GONE);
            // With no password stored the user goes straight to the main tabs. The early return
            // skips the listener attached at the end of the method.
            if (!passwordSaved) {
                passwordLayout.setVisibility(View.GONE);
                // This branch never hides the loading panel, so it stays on screen until the 500
                // ms post switches activities.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent mainIntent = new Intent(SplashActivity.this, MainTabActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    }
                }, 500);
                return;
            }
            animation = new TranslateAnimation(0, 0, 0, mainLayout.getHeight());
            animation.setDuration(1000);
            animation.setFillAfter(true);
            loadingLayout.setAnimation(animation);
            loadingLayout.setVisibility(View.GONE);
            animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation slideInAnimation = new TranslateAnimation(0, 0, mainLayout.getHeight(), 0);
                    slideInAnimation.setDuration(1000);
                    slideInAnimation.setFillAfter(true);
                    passwordLayout.setVisibility(View.VISIBLE);
                    passwordLayout.startAnimation(slideInAnimation);
                }

            };

        }
        // Both animated branches reach this one point. The next panel slides in from the
        // listener's onAnimationEnd.
        animation.setAnimationListener(animationListener);
    }

    /**
     * Records the version as invalid and the app as inactive, so a later Next press only raises
     * the deactivation notification. It then opens the update screen with the latest version the
     * server reported; this activity is not finished here.
     */
    private void openUpdateScreen() {
        prefsEditor.putBoolean("verValid", false).putBoolean("activeApp", false).apply();
        Intent destinationIntent = new Intent(this, UpdateAppActivity.class);
        destinationIntent.putExtra("latestVersion", prefs.getString("latestVersion", ""));
        startActivity(destinationIntent);
    }

    /**
     * Makes characters 36 up to, but not including, 54 of the privacy text (18 characters) into a
     * link to Personality_Activity. The string resource must be at least 54 characters long, or
     * setSpan throws.
     */
    private void setupPrivacyLink() {
        Resources appRes = appContext.getResources();
        String link = appRes.getString(R.string.privacyPartfull);
        SpannableString spanString = new SpannableString(link);
        ClickableSpan myClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent i = new Intent(SplashActivity.this, Personality_Activity.class);
                startActivity(i);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The base call gives the span the standard link style; only the underline is then
                // turned off.
                ds.setUnderlineText(false);
            }
        };

        spanString.setSpan(myClickableSpan, 36, 54, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyText.setText(spanString);
        // LinkMovementMethod is what routes taps on the span to its onClick.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Derives a hash from the typed password and compares it with the stored "laa" value, ignoring
     * case and surrounding spaces. The input goes twice through AppUtils.padLeft with width 8 and
     * fill '0', and the two results are joined. The joined string then goes to
     * RequestEncoder.hmacSha256Base64 with the "prm_xps_dsk" value from base parameters as the
     * key. A mismatch and a missing stored hash are both raised as exceptions and become false.
     */
    private boolean verifyOldPassword(String viewPass) {
        try {
            String key2 = prefs.getString("prm_xps_dsk", "");
            String newPass = AppUtils.padLeft(viewPass, 8, '0') + AppUtils.padLeft(viewPass, 8, '0');
            viewPass = RequestEncoder.hmacSha256Base64(newPass, key2).trim();
            String savedPass = prefs.getString("laa", "");
            if (!savedPass.isEmpty() && !savedPass.equalsIgnoreCase("0")) {
                if (viewPass.trim().equalsIgnoreCase(savedPass.trim()))
                    return true;
                else
                    throw new Exception("Password not match.");
            } else
                throw new Exception("Cant find old pass");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Requests the base-parameter set with this build's version string and constant arguments. The
     * reply is handled in the GetBaseParams branch of both result handlers.
     */
    private void requestBaseParams() {
        webServiceCaller.callWebService(SplashActivity.this, RequestType.GetBaseParams, false, "user", "pass", getResources().getString(R.string.versionNumber), "103", "-1");
    }

    /**
     * Receives CheckVersion fields 4 and 5. When field 4 is 1 it always refetches; otherwise a
     * field 5 equal to the cached "bpv00" skips the fetch, and a different value is saved in
     * pendingVersionCode for the fetch to store. Example with "bpv00" at 7: (0, 7) skips, (0, 8)
     * fetches and later saves 8, and (1, 7) fetches while leaving pendingVersionCode as it was.
     */
    private void requestBaseParamsIfNeeded(int newBpvValue, int newVersionInt) {
        try {
            if (newBpvValue != 1) {
                int bpvValue = prefs.getInt("bpv00", 0);
                if (bpvValue == newVersionInt) {
                    this.checkCardDataOrProceed();
                    return;
                }

                pendingVersionCode = newVersionInt;
            }
            this.requestBaseParams();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Posts the notification that createNotification prepared, using the service code of the type
     * as its id. The deactivation type also opens the update screen at once with the stored latest
     * version.
     */
    private void showUpdateNotification(int type, ServerResponse data, int id) {
        try {
            int notificationId = 0;
            Intent intent = new Intent(SplashActivity.this, UpdateAppActivity.class);
            // Deactivation uses ServiceCode.DeActive as the id. Update uses ServiceCode.Update,
            // sets a content intent and clears any earlier deactivation notification.
            if (type == OperationType.DeActive.getCode()) {
                notificationId = ServiceCode.DeActive.getCode();
                intent.setAction(ActionName.DeActive.getActionName());
                mBuilder.addAction(R.drawable.ic_update_black_24dp, getResources().getString(R.string.update), null);

                Intent destinationIntent = new Intent(SplashActivity.this, UpdateAppActivity.class);
                destinationIntent.putExtra("latestVersion", prefs.getString("latestVersion", ""));
                startActivity(destinationIntent);

            } else if (type == OperationType.Update.getCode()) {
                notificationId = ServiceCode.Update.getCode();
                intent.setAction(ActionName.Update.getActionName());
                PendingIntent pIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, 0);
                mBuilder.addAction(R.drawable.ic_update_black_24dp, getResources().getString(R.string.update), pIntent);
                mBuilder.setContentIntent(pIntent);
                mNotificationManager.cancel(ServiceCode.DeActive.getCode());
            }

            // Built here. Auto-cancel removes the notification when it is tapped, and the default
            // sound plays when it is posted.
            Notification notification = mBuilder.build();
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            PendingIntent pIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, 0);
            mBuilder.addAction(R.drawable.ic_update_black_24dp, getResources().getString(R.string.update), pIntent);
            mBuilder.setContentIntent(pIntent);
            // Any deactivation notification still showing is removed before this one is posted.
            mNotificationManager.cancel(ServiceCode.DeActive.getCode());

            // The tap action is set directly on the built notification, so a tap opens
            // UpdateAppActivity with the action chosen above.
            notification.contentIntent = pIntent;

            // An id of Integer.MAX_VALUE - 1 is replaced by 0 before posting.
            if (notificationId == Integer.MAX_VALUE - 1) {
                notificationId = 0;
            }

            mNotificationManager.notify(notificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when Next is pressed while the app is inactive. It passes the deactivation type and
     * three string resources to createNotification.
     */
    private void showDeactivateNotification() {
        int pType = OperationType.DeActive.getCode();
        String title = getResources().getString(R.string.notificationTitleInformation);
        String text1 = getResources().getString(R.string.notificationDeActiveText1);
        String text2 = getResources().getString(R.string.notificationDeActiveText2);
        createNotification(pType, title, text1, text2);
    }

    /**
     * Builds the notification for the given type and then calls showUpdateNotification. On
     * Build.VERSION_CODES.O and later it also creates the "channel001" channel at high importance
     * and attaches the builder to it. Only the deactivation type (while "activeApp" is still
     * false) and the update type go on; any other type returns without posting.
     */
    private void createNotification(int type, String title, String text1, String text2) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_pas_pay_logo_00);
            String NOTIFICATION_CHANNEL_ID = "channel001";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "my_channel", NotificationManager.IMPORTANCE_HIGH);
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_paspay_notification_01);
            mBuilder.setLargeIcon(icon);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(text1);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mBuilder.setSubText(text2);
            markVersionValidIfCurrent();
            // This test runs after markVersionValidIfCurrent, so a deactivation request is dropped
            // when the stored latest version matches this build.
            if (type == OperationType.DeActive.getCode() && !prefs.getBoolean("activeApp", true))
                mBuilder.setPriority(Notification.PRIORITY_HIGH);
            else if (type == OperationType.Update.getCode())
                mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            else
                return;

            // The channel is registered before showUpdateNotification posts, because from API
            // level O a notification must name an existing channel.
            mNotificationManager.createNotificationChannel(notificationChannel);
        } else {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_pas_pay_logo_00);
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_paspay_notification_01);
            mBuilder.setLargeIcon(icon);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(text1);
            mBuilder.setSubText(text2);
            markVersionValidIfCurrent();
            if (type == OperationType.DeActive.getCode() && !prefs.getBoolean("activeApp", true))
                mBuilder.setPriority(Notification.PRIORITY_HIGH);
            else if (type == OperationType.Update.getCode())
                mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            else
                return;

        }
        showUpdateNotification(type, null, 0);
    }

    /**
     * true starts a fresh two-minute countdown that writes "mm : ss" into timerText each second;
     * false cancels the current one. Example: with 95000 ms left, seconds is 95 % 60 = 35 and
     * minutes is 1, shown as "01 : 35" after DialogHelper.padLeft with width 2 and fill '0'.
     */
    private void toggleActivationTimer(boolean value) {
        if (value) {
            activationTimer = new CountDownTimer(120000, 1000) {

                int seconds;
                int minutes;

                public void onTick(long millisUntilFinished) {
                    seconds = (int) (millisUntilFinished / 1000) % 60;
                    minutes = (int) (millisUntilFinished / (60 * 1000)) % 60;
                    timerText.setText(DialogHelper.padLeft(String.valueOf(minutes), 2, '0') + " : " + DialogHelper.padLeft(String.valueOf(seconds), 2, '0'));
                }

                // On expiry the display is set to zero, the resend button becomes usable, and a
                // dialog shows the code-help text with null as its click listener.
                public void onFinish() {
                    timerText.setText("00 : 00");
                    resendButton.setEnabled(true);
                    serviceHelper.showMessageWithListener("\u0627\u062e\u0637\u0627\u0631", getResources().getString(R.string.tvActiveCodeHelpText6), null);
                }
            };

            activationTimer.start();
        } else
            activationTimer.cancel();
    }

    /**
     * Runs initialize first because every later call uses the helpers and views it sets up. It
     * then starts ITPService, sets "getRemAmountAnyWay" to true and schedules the first version
     * check.
     */
    private void initAndCheckVersion() {

        initialize();
        startService(new Intent(this, ITPService.class));
        prefsEditor.putBoolean("getRemAmountAnyWay", true).apply();

        Handler h1 = new Handler();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                checkVersion();
            }
        };

        // check the version one second after start-up
        h1.postDelayed(r, 1000);
    }

    /**
     * Offered when the server reports a newer optional version. It marks the current version valid
     * and active so that declining does not block the app. The update button opens
     * UpdateAppActivity with the latest version; dismiss continues start-up through
     * requestBaseParamsIfNeeded with CheckVersion fields 4 and 5.
     */
    private void showUpdateDialog(String latestVersion, int currentVersion, int newVersion) {
        prefsEditor.putBoolean("verValid", true).putBoolean("activeApp", true).apply();
        // The message has three lines: the update text, this build's version and the offered
        // version.
        String msg = getResources().getString(R.string.notificationUpdateText1) + "\n" + getString(R.string.currentVersion) + " " + getString(R.string.versionNumber) + "\n" + getString(R.string.updateVersion) + " " + latestVersion;
        serviceHelper.showAlertWithCustomButtons(getString(R.string.update), msg,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Neither the dialog nor this activity is closed when the update screen
                        // opens.
                        Intent destinationIntent = new Intent(SplashActivity.this, UpdateAppActivity.class);
                        destinationIntent.putExtra("latestVersion", latestVersion);
                        startActivity(destinationIntent);
                    }
                },
                getString(R.string.update),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestBaseParamsIfNeeded(currentVersion, newVersion);
                        serviceHelper.dismissDialog();
                    }
                },
                getString(R.string.dismiss));
    }

    @Override
    public void onResult(Object result) {
        try {
            if (result != null) {
                SoapObject resultSoap = (SoapObject) result;
                String[] resultArray = resultSoap.getProperty("pubFunRequestResult").toString().trim().split("\u2022");
                Log.i("SplashActivity", ": onPostResult");
                if (!ResponseValidator.isNot400Response(resultArray)) {
                    progressBar.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.VISIBLE);
                    return;
                }


                // apiService reports which request this reply belongs to. The branches are tested
                // in order and at most one runs.
                if (apiService.getAction() == RequestType.CheckVersion) {
                    // Any other property count ends handling silently and leaves the loading panel
                    // on screen.
                    if (resultSoap.getPropertyCount() != 1) return;
                    resultArray = resultSoap.getProperty(0).toString().trim().split("\u2022");

                    // A field 1 equal to "0" is treated as a version-check error, and the dialog's
                    // button closes this activity.
                    if (resultArray[1].toString().trim().equalsIgnoreCase("0")) {//checkVersionErr
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                                finish();
                            }
                        };

                        serviceHelper.showMessageWithListener(getString(R.string.error), getString(R.string.systemError), listener);
                        return;
                    }

                    // Field 0 picks the outcome. "0" continues start-up. "1" stores the latest
                    // version (field 1) and "apkUrl" (field 2) and offers an optional update. "2"
                    // stores the same two values and forces the update screen. Anything else is
                    // only logged. Example: "1•V•A•S•0•12" offers version V and, if dismissed,
                    // calls requestBaseParamsIfNeeded(0, 12).
                    switch (resultArray[0]) {
                        case "0":   //valid app
                            Log.d(LOG_PREFIX, "you have latest version app.");
                            prefsEditor.putBoolean("verValid", true).putBoolean("activeApp", true).apply();
                            // A non-numeric field 4 or 5 makes Integer.parseInt throw, which sends
                            // control to the catch and its error dialog.
                            requestBaseParamsIfNeeded(Integer.parseInt(resultArray[4]), Integer.parseInt(resultArray[5]));
                            break;
                        case "1": //update
                            Log.d(LOG_PREFIX, "your version is valid for better using app must be update to latest version: " + resultArray[1]);

                            prefsEditor.putString("latestVersion", resultArray[1]);
                            prefsEditor.putString("apkUrl", resultArray[2]);
                            prefsEditor.apply();
                            showUpdateDialog(resultArray[1], Integer.parseInt(resultArray[4]), Integer.parseInt(resultArray[5]));
                            break;
                        case "2": //InActive
                            Log.d(LOG_PREFIX, "your version is invalid. you most be update app to version " + resultArray[1]);

                            prefsEditor.putString("latestVersion", resultArray[1]);
                            prefsEditor.putString("apkUrl", resultArray[2]);
                            prefsEditor.apply();
                            openUpdateScreen();
                            break;
                        default:
                            Log.d(LOG_PREFIX, "get wrong data for check version :: " + resultArray[0]);
                    }

                    // Field 3 is kept as "tempSessionId" only when more than four fields arrived;
                    // LoginP1 later sends it at the end of its device-details string.
                    if (resultArray.length <= 4) return;
                    prefsEditor.putString("tempSessionId", resultArray[3]).apply();
                } else if (apiService.getAction() == RequestType.GetBaseParams) {
                    if (resultSoap.getPropertyCount() != 1) return;
                    // The payload has two sections split on "$", each a list of values split on
                    // "#": base amounts first, then the indexed init parameters.
                    String paramsModel = resultSoap.getProperty(0).toString().trim();
                    String newLine = "#";
                    String[] params = paramsModel.split("\\$");
                    if (params.length > 0) {
                        String[] baseParams = params[0].split(newLine);
                        String[] initParams = params[1].split(newLine);
                        // With more than one base value, positions 0 to 3 go to bp_am_ot,
                        // bp_am_oe, bp_am_ow and bp_am_iw; positions 4 and 5 are stored only when
                        // present.
                        if (baseParams.length > 1) {
                            prefsEditor.putString("bp_am_ot", baseParams[0]);
                            prefsEditor.putString("bp_am_oe", baseParams[1]);
                            prefsEditor.putString("bp_am_ow", baseParams[2]);
                            prefsEditor.putString("bp_am_iw", baseParams[3]);
                            if (baseParams.length > 4)
                                prefsEditor.putString("bp_am_ti", baseParams[4]);
                            if (baseParams.length > 5)
                                prefsEditor.putString("bp_am_ti_i", baseParams[5]);
                            prefsEditor.apply();
                        }

                        // Each position maps to its own key. Positions 12, 14 and 16 are parsed as
                        // integers, and 15 and 17 pass through AppUtils.restoreSymbols. Positions
                        // 40, 41 and 44 are not stored, and 43 and 45 onward are stored only when
                        // the array is long enough.
                        if (initParams.length > 1) {
                            prefsEditor.putString("prm_ws_us", initParams[0]);
                            prefsEditor.putString("prm_ws_pa", initParams[1]);
                            prefsEditor.putString("prm_ws_ns", initParams[2]);
                            prefsEditor.putString("prm_ws_sa", initParams[3]);
                            prefsEditor.putString("prm_ws_mn", initParams[4]);
                            prefsEditor.putString("prm_chrg_ac", initParams[5]);
                            prefsEditor.putString("prm_chrg_tr", initParams[6]);
                            prefsEditor.putString("prm_by_cd", initParams[7]);
                            prefsEditor.putString("prm_prc_cd", initParams[8]);
                            // "prm_xps_dsk" is the key verifyOldPassword uses for the password
                            // hash, and "IPGSrvcType" is the service type checkCardDataOrProceed
                            // sends.
                            prefsEditor.putString("prm_xps_dsk", initParams[9]);
                            prefsEditor.putString("IPGSrvcType", initParams[10]);
                            prefsEditor.putString("prm_xps_k", initParams[11]);
                            prefsEditor.putInt("prm_chrg_min_amt", Integer.parseInt(initParams[12]));
                            prefsEditor.putString("prm_xps_i", initParams[13]);
                            prefsEditor.putInt("prm_pay_min_amt", Integer.parseInt(initParams[14]));
                            // A restored value of "null" is only logged; it is still stored on the
                            // next line.
                            if (AppUtils.restoreSymbols(initParams[15]).equalsIgnoreCase("null")) {
                                Log.d(LOG_PREFIX, "cant fix base params => index: 15");
                            }
                            prefsEditor.putString("prm_aes_k", AppUtils.restoreSymbols(initParams[15]));
                            prefsEditor.putInt("prm_trans_min_amt", Integer.parseInt(initParams[16]));
                            if (AppUtils.restoreSymbols(initParams[17]).equalsIgnoreCase("null")) {
                                Log.d(LOG_PREFIX, "cant fix base params => index: 17");
                            }
                            prefsEditor.putString("prm_aes_i", AppUtils.restoreSymbols(initParams[17]));
                            prefsEditor.putString("prm_crdt_p", initParams[18]);
                            prefsEditor.putString("prm_crdt_c", initParams[19]);
                            prefsEditor.putString("prm_crdt_e", initParams[20]);
                            prefsEditor.putString("prm_ret_pg", initParams[21]);
                            prefsEditor.putString("prm_str_pg", initParams[22]);
                            prefsEditor.putString("prm_str_pg_p", initParams[23]);

                            prefsEditor.putString("prm_so_r_p", initParams[24]);

                            prefsEditor.putString("prm_ws_up1", initParams[25]);
                            prefsEditor.putString("prm_ws_pp1", initParams[26]);

                            prefsEditor.putString("prm_ws_up2", initParams[27]);
                            prefsEditor.putString("prm_ws_pp2", initParams[28]);

                            prefsEditor.putString("prm_ws_up3", initParams[29]);
                            prefsEditor.putString("prm_ws_pp3", initParams[30]);

                            prefsEditor.putString("prm_ws_up4", initParams[31]);
                            prefsEditor.putString("prm_ws_pp4", initParams[32]);

                            prefsEditor.putString("prm_ws_up7", initParams[33]);
                            prefsEditor.putString("prm_ws_pp7", initParams[34]);

                            prefsEditor.putString("kuc", initParams[35]);

                            prefsEditor.putString("prm_ws_up5", initParams[36]);
                            prefsEditor.putString("prm_ws_pp5", initParams[37]);

                            prefsEditor.putString("prm_ws_up6", initParams[38]);
                            prefsEditor.putString("prm_ws_pp6", initParams[39]);

                            prefsEditor.putString("paspayCntrl", initParams[42]);
                            if (initParams.length > 43)
                                prefsEditor.putString("executeInterval", initParams[43]);
                            if (initParams.length > 45)
                                prefsEditor.putString("uploadImagePath", initParams[45]);

                            if (initParams.length > 46)
                                prefsEditor.putString("signalRAddress", initParams[46]);
                            if (initParams.length > 47)
                                prefsEditor.putString("downloadImagePath", initParams[47]);

                            if (initParams.length > 48) {
                                prefsEditor.putString("payFactorMerchant", initParams[48]);
                                prefsEditor.putString("payFactorTerminal", initParams[49]);
                            }
                            prefsEditor.apply();
                        }

                        // The version captured in requestBaseParamsIfNeeded is saved only after
                        // the parameters themselves, so the next start skips the fetch only if
                        // this run got this far.
                        if (pendingVersionCode != -1) {
                            prefsEditor.putInt("bpv00", pendingVersionCode).apply();
                        }
                    }

                    // Start-up continues to card data whatever the payload held.
                    checkCardDataOrProceed();
                } else if (apiService.getAction() == RequestType.LoginP1) {
                    // More than two fields count as success. Field 0 becomes the sessionId used by
                    // later activation calls, the phone panel slides down and locks, and the
                    // activation panel slides up with the countdown started.
                    if (resultArray.length > 2) {
                        sessionId = resultArray[0];
                        Integer.parseInt(resultArray[3]);
                        ActivationStep.SendPhoneNumber.getValue();

                        Animation animation1 = new TranslateAnimation(0, 0, 0, mainLayout.getHeight());
                        animation1.setDuration(1000);
                        animation1.setFillAfter(true);
                        phoneLayout.setVisibility(View.GONE);
                        phoneInput.setEnabled(false);
                        phoneLayout.startAnimation(animation1);
                        animation1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                Animation slideInAnimation = new TranslateAnimation(0, 0, mainLayout.getHeight(), 0);
                                slideInAnimation.setDuration(1000);
                                slideInAnimation.setFillAfter(true);
                                activationLayout.setVisibility(View.VISIBLE);
                                activationLayout.startAnimation(slideInAnimation);
                                String hiddenCellphone;
                                // Numbers of at least 11 characters are shown as characters 7 to
                                // 10, then "...", then the first four, so "01234567890" becomes
                                // "7890...0123". Shorter numbers are shown whole.
                                if (cellphone.length() >= 11) {
                                    hiddenCellphone = cellphone.substring(7, 11) + "..." + cellphone.substring(0, 4);
                                } else {
                                    hiddenCellphone = cellphone;
                                }
                                // The "p1" placeholder in the help text is replaced by the masked
                                // number.
                                activationText.setText(getResources().getString(R.string.tvActiveCodeHelpText1).replace("p1", hiddenCellphone));
                                activationText.setLines(2);
                                toggleActivationTimer(true);
                            }
                        });
                    } else {
                        // On failure the last field carries the server's message, which the dialog
                        // shows as it is.
                        String msg = resultArray[resultArray.length - 1];
                        serviceHelper.showMessageWithListener("\u062e\u0637\u0627", msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                    }
                } else if (apiService.getAction() == RequestType.LoginP2) {
                    // Success needs more than two fields with "1" second to last. Otherwise the
                    // last field is shown, the digit fields are cleared and the activation panel
                    // is made visible again. Clearing the fields fires their watchers, but with
                    // all five empty no new submission is made.
                    if (resultArray.length <= 2 || !(resultArray[resultArray.length - 2].equalsIgnoreCase("1"))) {
                        String msg = resultArray[resultArray.length - 1];
                        serviceHelper.showMessageWithListener("\u062e\u0637\u0627", msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismissing the dialog runs a 300 ms ViewEffect on the activation
                                // panel.
                                ViewEffect effect = new ViewEffect(activationLayout);
                                effect.setDuration(300);
                                effect.start();
                                serviceHelper.dismissDialog();
                            }
                        });
                        activationLayout.setVisibility(View.VISIBLE);
                        codeInput1.setText("");
                        codeInput2.setText("");
                        codeInput3.setText("");
                        codeInput4.setText("");
                        codeInput5.setText("");
                        return;
                    }
                    // Field 3 must be the activation-code step. Any other step ends handling with
                    // no visible change, leaving both panels hidden as submitActivationCode left
                    // them.
                    int step = Integer.parseInt(resultArray[3]);
                    if (step != ActivationStep.SendActivationCode.getValue())
                        return;
                    // first_run is cleared, and the customer code (field 0) and the current
                    // sessionId are stored, so checkCardDataOrProceed below finds a session in
                    // place.
                    prefsEditor.putBoolean("first_run", false).putString("cstmrCode", resultArray[0]).putString("strSessionID", sessionId).apply();

                    // The phone number goes into the profile's bank-name field and the current
                    // time in milliseconds into its customer id. navigateToNextScreen later reads
                    // that bank name to decide that activation is done.
                    userProfile.setBankName(cellphone);
                    userProfile.setCustomerIdValue(System.currentTimeMillis());
                    databaseHelper.saveUser(userProfile);
                    checkCardDataOrProceed();
                } else if (apiService.getAction() == RequestType.CancelActivationCode) {
                    // On failure the server message is shown and the panels stay as
                    // cancelActivation set them.
                    if (resultArray.length <= 2 || !(resultArray[resultArray.length - 2].equalsIgnoreCase("1"))) {
                        String msg = resultArray[resultArray.length - 1];
                        serviceHelper.showMessageWithListener("\u062e\u0637\u0627", msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                        return;
                    }
                    // On success with the cancel step, the panels are switched after 500 ms. Field
                    // 0 becomes the new "tempSessionId" whatever the step.
                    int step = Integer.parseInt(resultArray[3]);
                    if (step == ActivationStep.CancelActivationCode.getValue()) {

                        new CountDownTimer(500, 1000) {

                            @Override
                            public void onTick(long arg0) {
                            }

                            @Override
                            public void onFinish() {
                                activationLayout.setVisibility(View.GONE);
                                phoneLayout.setVisibility(View.VISIBLE);
                            }
                        }.start();
                    }
                    prefsEditor.putString("tempSessionId", resultArray[0]).apply();
                } else if (apiService.getAction() == RequestType.ResendActivationCode) {

                    if (resultArray.length <= 2 || !(resultArray[resultArray.length - 2].equalsIgnoreCase("1"))) {
                        String msg = resultArray[resultArray.length - 1];
                        serviceHelper.showMessageWithListener("\u062e\u0637\u0627", msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                        return;
                    }

                    // Only the phone-number step reacts. After 500 ms a dialog repeats the help
                    // text with the full, unmasked number.
                    int step = Integer.parseInt(resultArray[3]);

                    if (step == ActivationStep.SendPhoneNumber.getValue()) {  //When Resend active code
                        new CountDownTimer(500, 1000) {

                            @Override
                            public void onTick(long arg0) {
                            }

                            @Override
                            public void onFinish() {
                                serviceHelper.showMessageWithListener(getResources().getString(R.string.message), getResources().getString(R.string.tvActiveCodeHelpText1).replace("p1", cellphone), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Pressing OK starts a new two-minute countdown and
                                        // disables the resend button until that countdown expires.
                                        toggleActivationTimer(true);
                                        resendButton.setEnabled(false);
                                        serviceHelper.dismissDialog();
                                    }
                                });
                            }
                        }.start();
                    }
                } else if (apiService.getAction() == RequestType.GetCardData) {
                    // On success, fields 0 to 4 and 6 to 8 are stored (field 5 is skipped) and
                    // checkCardDataOrProceed runs again; it moves on once "creditNo" is neither
                    // blank nor "0".
                    if (resultArray.length > 2 && resultArray[resultArray.length - 2].equalsIgnoreCase("1")) {

                        String customerCode = resultArray[0];
                        String firstName = resultArray[1];
                        String lastName = resultArray[2];
                        String creditNo = resultArray[3];
                        String tempId = resultArray[4];
                        String hashCustomerId = resultArray[6];
                        String bankCode = resultArray[7];
                        String branchCode = resultArray[8];

                        prefsEditor.putString("TransUser", tempId).putString("cstmrCode", customerCode).putString("fnm", firstName).putString("lnm", lastName).putString("creditNo", creditNo).putString("customerId", hashCustomerId).putString("bankcode", bankCode).putString("BrnchCode", branchCode).apply();
                    } else {
                        String msg = resultArray[resultArray.length - 1];
                        serviceHelper.showMessageWithListener("\u062e\u0637\u0627", msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                        return;
                    }
                    checkCardDataOrProceed();
                }
            } else if (apiService.getAction() != RequestType.CheckVersion) {
                throw new Exception("\u0639\u062f\u0645 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception raised above, including parse and index errors, ends in this generic
            // system-error dialog.
            serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
        }

    }

    /**
     * Sets "verValid" and "activeApp" back to true when the stored latest version equals this
     * build's version string, compared after trimming and ignoring case.
     */
    public void markVersionValidIfCurrent() {
        String currentVer = getResources().getString(R.string.versionNumber).trim();
        String latestVer = prefs.getString("latestVersion", "").trim();
        if (latestVer.equalsIgnoreCase(currentVer)) {
            prefsEditor.putBoolean("verValid", true);
            prefsEditor.putBoolean("activeApp", true);
            prefsEditor.apply();
        }
    }

    /**
     * Defaults to true, so a fresh install counts as active until a reply marks it otherwise.
     */
    public boolean isAppActive() {
        boolean actApp = prefs.getBoolean("activeApp", true);
        return actApp;
    }

    /**
     * Handles plain-string replies with the same bullet-separated format and the same branches as
     * onResult. It differs in three ways: CheckVersion has no field-1 error test but adds code "9"
     * and a default case, each of which closes the activity; a null reply shows the retry panel
     * with a server-connection message; and exceptions are only logged.
     */
    @Override
    public void onResponse(String result, RequestType requestType) {
        try {
            if (result != null) {
                Log.i("SplashActivity", "IonResponse");
                String[] values = result.split("\u2022");
                // A failed isNot400Response check goes straight to the phone panel, as in
                // onResult.
                if (!ResponseValidator.isNot400Response(values)) {
                    progressBar.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.VISIBLE);
                    return;
                }


                if (requestType == RequestType.CheckVersion) {
                    switch (values[0]) {
                        case "0":   //valid app
                            Log.d(LOG_PREFIX, "you have latest version app.");
                            prefsEditor.putBoolean("verValid", true).putBoolean("activeApp", true).apply();
                            Log.i("SplashActivity", "IonResponse: " + values[5]);
                            requestBaseParamsIfNeeded(Integer.parseInt(values[4]), Integer.parseInt(values[5]));
                            break;
                        case "1": //update
                            Log.d(LOG_PREFIX, "your version is valid for better using app must be update to latest version: " + values[1]);

                            prefsEditor.putString("latestVersion", values[1]);
                            prefsEditor.putString("apkUrl", values[2]);
                            prefsEditor.apply();
                            showUpdateDialog(values[1], Integer.parseInt(values[4]), Integer.parseInt(values[5]));
                            break;
                        case "2": //InActive
                            Log.d(LOG_PREFIX, "your version is invalid. you most be update app to version " + values[1]);

                            prefsEditor.putString("latestVersion", values[1]);
                            prefsEditor.putString("apkUrl", values[2]);
                            prefsEditor.apply();
                            openUpdateScreen();
                            break;
                        // Code "9" and any unexpected code both show a security error whose button
                        // closes this activity.
                        case "9":
                            Log.d(LOG_PREFIX, " default version not detect .  " + values[1]);

                            View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    serviceHelper.dismissDialog();
                                    finish();
                                }
                            };

                            serviceHelper.showMessageWithListener(getString(R.string.securtyError), getString(R.string.versionErr), listener);
                            break;

                        default:
                            Log.d(LOG_PREFIX, "get wrong data for check version :: " + values[0]);
                            View.OnClickListener listener2 = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    serviceHelper.dismissDialog();
                                    finish();
                                }
                            };

                            serviceHelper.showMessageWithListener(getString(R.string.securtyError), getString(R.string.versionUndifind), listener2);
                            break;
                    }

                    // As in onResult, field 3 is stored as "tempSessionId" only when more than
                    // four fields arrived.
                    if (values.length <= 4) return;
                    prefsEditor.putString("tempSessionId", values[3]).apply();
                } else if (requestType == RequestType.GetBaseParams) {
                    String newLine = "#";
                    // Read from the whole reply string instead of a SOAP property; the "$" and "#"
                    // layout and every key mapping match onResult.
                    String[] params = result.trim().split("\\$");
                    if (params.length > 0) {
                        String[] baseParams = params[0].split(newLine);
                        String[] initParams = params[1].split(newLine);
                        if (baseParams.length > 1) {
                            prefsEditor.putString("bp_am_ot", baseParams[0]);
                            prefsEditor.putString("bp_am_oe", baseParams[1]);
                            prefsEditor.putString("bp_am_ow", baseParams[2]);
                            prefsEditor.putString("bp_am_iw", baseParams[3]);
                            if (baseParams.length > 4)
                                prefsEditor.putString("bp_am_ti", baseParams[4]);
                            if (baseParams.length > 5)
                                prefsEditor.putString("bp_am_ti_i", baseParams[5]);
                            prefsEditor.apply();
                        }

                        if (initParams.length > 1) {
                            prefsEditor.putString("prm_ws_us", initParams[0]);
                            prefsEditor.putString("prm_ws_pa", initParams[1]);
                            prefsEditor.putString("prm_ws_ns", initParams[2]);
                            prefsEditor.putString("prm_ws_sa", initParams[3]);
                            prefsEditor.putString("prm_ws_mn", initParams[4]);
                            prefsEditor.putString("prm_chrg_ac", initParams[5]);
                            prefsEditor.putString("prm_chrg_tr", initParams[6]);
                            prefsEditor.putString("prm_by_cd", initParams[7]);
                            prefsEditor.putString("prm_prc_cd", initParams[8]);
                            prefsEditor.putString("prm_xps_dsk", initParams[9]);
                            prefsEditor.putString("IPGSrvcType", initParams[10]);
                            prefsEditor.putString("prm_xps_k", initParams[11]);
                            prefsEditor.putInt("prm_chrg_min_amt", Integer.parseInt(initParams[12]));
                            prefsEditor.putString("prm_xps_i", initParams[13]);
                            prefsEditor.putInt("prm_pay_min_amt", Integer.parseInt(initParams[14]));
                            if (AppUtils.restoreSymbols(initParams[15]).equalsIgnoreCase("null")) {
                                Log.d(LOG_PREFIX, "cant fix base params => index: 15");
                            }
                            prefsEditor.putString("prm_aes_k", AppUtils.restoreSymbols(initParams[15]));
                            prefsEditor.putInt("prm_trans_min_amt", Integer.parseInt(initParams[16]));
                            if (AppUtils.restoreSymbols(initParams[17]).equalsIgnoreCase("null")) {
                                Log.d(LOG_PREFIX, "cant fix base params => index: 17");
                            }

                            prefsEditor.putString("prm_aes_i", AppUtils.restoreSymbols(initParams[17]));
                            prefsEditor.putString("prm_crdt_p", initParams[18]);
                            prefsEditor.putString("prm_crdt_c", initParams[19]);
                            prefsEditor.putString("prm_crdt_e", initParams[20]);
                            prefsEditor.putString("prm_ret_pg", initParams[21]);
                            prefsEditor.putString("prm_str_pg", initParams[22]);
                            prefsEditor.putString("prm_str_pg_p", initParams[23]);

                            prefsEditor.putString("prm_so_r_p", initParams[24]);

                            prefsEditor.putString("prm_ws_up1", initParams[25]);
                            prefsEditor.putString("prm_ws_pp1", initParams[26]);

                            prefsEditor.putString("prm_ws_up2", initParams[27]);
                            prefsEditor.putString("prm_ws_pp2", initParams[28]);

                            prefsEditor.putString("prm_ws_up3", initParams[29]);
                            prefsEditor.putString("prm_ws_pp3", initParams[30]);

                            prefsEditor.putString("prm_ws_up4", initParams[31]);
                            prefsEditor.putString("prm_ws_pp4", initParams[32]);

                            prefsEditor.putString("prm_ws_up7", initParams[33]);
                            prefsEditor.putString("prm_ws_pp7", initParams[34]);

                            prefsEditor.putString("kuc", initParams[35]);

                            prefsEditor.putString("prm_ws_up5", initParams[36]);
                            prefsEditor.putString("prm_ws_pp5", initParams[37]);

                            prefsEditor.putString("prm_ws_up6", initParams[38]);
                            prefsEditor.putString("prm_ws_pp6", initParams[39]);

                            prefsEditor.putString("paspayCntrl", initParams[42]);
                            if (initParams.length > 43)
                                prefsEditor.putString("executeInterval", initParams[43]);
                            if (initParams.length > 45)
                                prefsEditor.putString("uploadImagePath", initParams[45]);

                            if (initParams.length > 46)
                                prefsEditor.putString("signalRAddress", initParams[46]);
                            if (initParams.length > 47)
                                prefsEditor.putString("downloadImagePath", initParams[47]);

                            // Position 49 is checked on its own here, so a 49-value array still
                            // stores payFactorMerchant.
                            if (initParams.length > 48) {
                                prefsEditor.putString("payFactorMerchant", initParams[48]);
                                if (initParams.length > 49)
                                    prefsEditor.putString("payFactorTerminal", initParams[49]);
                            }

                            prefsEditor.apply();
                        }

                        // Records the pending version once the parameters are stored, then
                        // continues to card data below.
                        if (pendingVersionCode != -1) {
                            prefsEditor.putInt("bpv00", pendingVersionCode).apply();
                        }
                    }

                    checkCardDataOrProceed();
                } else if (requestType == RequestType.LoginP1) {
                    if (values.length > 2) {
                        // Field 0 becomes the sessionId, then the panels swap with the masked
                        // number and the countdown, as in onResult.
                        sessionId = values[0];
                        Integer.parseInt(values[3]);
                        ActivationStep.SendPhoneNumber.getValue();

                        Animation animation1 = new TranslateAnimation(0, 0, 0, mainLayout.getHeight());
                        animation1.setDuration(1000);
                        animation1.setFillAfter(true);
                        phoneLayout.setVisibility(View.GONE);
                        phoneInput.setEnabled(false);
                        phoneLayout.startAnimation(animation1);
                        animation1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                Animation slideInAnimation = new TranslateAnimation(0, 0, mainLayout.getHeight(), 0);
                                slideInAnimation.setDuration(1000);
                                slideInAnimation.setFillAfter(true);
                                activationLayout.setVisibility(View.VISIBLE);
                                activationLayout.startAnimation(slideInAnimation);
                                String hiddenCellphone;
                                if (cellphone.length() >= 11) {
                                    hiddenCellphone = cellphone.substring(7, 11) + "..." + cellphone.substring(0, 4);
                                } else {
                                    hiddenCellphone = cellphone;
                                }
                                activationText.setText(getResources().getString(R.string.tvActiveCodeHelpText1).replace("p1", hiddenCellphone));
                                activationText.setLines(2);
                                toggleActivationTimer(true);
                            }
                        });
                    } else {
                        String msg = values[values.length - 1];
                        serviceHelper.showMessageWithListener("\u062e\u0637\u0627", msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                    }
                } else if (requestType == RequestType.LoginP2) {
                    // On failure here, dismissing the dialog moves focus back to the first digit
                    // field instead of running the shake effect used in onResult.
                    if (values.length <= 2 || !(values[values.length - 2].equalsIgnoreCase("1"))) {
                        String msg = values[values.length - 1];
                        serviceHelper.showMessageWithListener("\u062e\u0637\u0627", msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                                codeInput1.requestFocus();
                            }
                        });
                        activationLayout.setVisibility(View.VISIBLE);
                        codeInput1.setText("");
                        codeInput2.setText("");
                        codeInput3.setText("");
                        codeInput4.setText("");
                        codeInput5.setText("");
                        return;
                    }
                    int step = Integer.parseInt(values[3]);
                    if (step != ActivationStep.SendActivationCode.getValue())
                        return;
                    // The same saving as in onResult: first_run cleared, the customer code and
                    // session id saved, then the phone number stored in the profile and card data
                    // checked.
                    prefsEditor.putBoolean("first_run", false).putString("cstmrCode", values[0]).putString("strSessionID", sessionId).apply();

                    userProfile.setBankName(cellphone);
                    userProfile.setCustomerIdValue(System.currentTimeMillis());
                    databaseHelper.saveUser(userProfile);
                    checkCardDataOrProceed();
                } else if (requestType == RequestType.CancelActivationCode) {
                    if (values.length <= 2 || !(values[values.length - 2].equalsIgnoreCase("1"))) {
                        String msg = values[values.length - 1];
                        serviceHelper.showMessageWithListener("\u062e\u0637\u0627", msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                        return;
                    }
                    int step = Integer.parseInt(values[3]);
                    // The cancel step swaps the panels after 500 ms, and field 0 replaces
                    // "tempSessionId" on any success.
                    if (step == ActivationStep.CancelActivationCode.getValue()) {

                        new CountDownTimer(500, 1000) {

                            @Override
                            public void onTick(long arg0) {
                            }

                            @Override
                            public void onFinish() {
                                activationLayout.setVisibility(View.GONE);
                                phoneLayout.setVisibility(View.VISIBLE);
                            }
                        }.start();
                    }
                    prefsEditor.putString("tempSessionId", values[0]).apply();
                } else if (requestType == RequestType.ResendActivationCode) {
                    if (values.length <= 2 || !(values[values.length - 2].equalsIgnoreCase("1"))) {
                        String msg = values[values.length - 1];
                        serviceHelper.showMessageWithListener("\u062e\u0637\u0627", msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                        return;
                    }
                    int step = Integer.parseInt(values[3]);

                    // On the phone-number step, a dialog shows the full number after 500 ms, and
                    // its OK button restarts the countdown.
                    if (step == ActivationStep.SendPhoneNumber.getValue()) {  //When Resend active code
                        new CountDownTimer(500, 1000) {

                            @Override
                            public void onTick(long arg0) {
                            }

                            @Override
                            public void onFinish() {
                                serviceHelper.showMessageWithListener(getResources().getString(R.string.message), getResources().getString(R.string.tvActiveCodeHelpText1).replace("p1", cellphone), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        toggleActivationTimer(true);
                                        resendButton.setEnabled(false);
                                        serviceHelper.dismissDialog();
                                    }
                                });
                            }
                        }.start();
                    }
                } else if (requestType == RequestType.GetCardData) {
                    // Card-data fields follow the same layout as in onResult; field 5 is not used.
                    if (values.length > 2 && values[values.length - 2].equalsIgnoreCase("1")) {

                        String customerCode = values[0];
                        String firstName = values[1];
                        String lastName = values[2];
                        String creditNo = values[3];
                        String tempId = values[4];
                        String hashCustomerId = values[6];
                        String bankCode = values[7];
                        String branchCode = values[8];

                        prefsEditor.putString("TransUser", tempId).putString("cstmrCode", customerCode).putString("fnm", firstName).putString("lnm", lastName).putString("creditNo", creditNo).putString("customerId", hashCustomerId).putString("bankcode", bankCode).putString("BrnchCode", branchCode).apply();
                    } else {
                        String msg = values[values.length - 1];
                        serviceHelper.showMessageWithListener("\u062e\u0637\u0627", msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                        return;
                    }
                    checkCardDataOrProceed();
                }
            } else {
                // When no reply arrives at all, the loading panel stays with the retry panel and
                // the server-connection text instead of the spinner. The exception thrown next is
                // only logged by the catch below.
                retryLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                connectionErrorText.setText(getString(R.string.serverConnectionError));
                throw new Exception("\u0639\u062f\u0645 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this activity and those below it in the task. The method returns false for
        // every key and never calls super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SplashActivity.this.finishAffinity();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver from appContext, the context it was registered on; a failure
        // here is only logged.
        super.onDestroy();
        try {
            if (connectivityReceiver != null)
                appContext.unregisterReceiver(connectivityReceiver);
            System.gc();
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on every connectivity broadcast but acts only on a loss, showing the retry panel with
     * the no-internet text. Regaining the connection hides nothing; the retry button does that.
     */
    public class ConnectivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent ) {

            if (!serviceHelper.checkConnection()) {
                retryLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                connectionErrorText.setText(getText(R.string.noInternetError));
            }
        }
    }

    /**
     * One watcher class serves the phone, password and five digit fields. Each instance keeps its
     * own field and branches on that field's id.
     */
    private class EditTextWatcher implements TextWatcher {

        private View view;

        private EditTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Next is enabled only at exactly 11 trimmed characters; 10 or 12 characters disable
            // it.
            if (view.getId() == R.id.etMobile) {
                if (s.toString().trim().length() == 11)
                    nextButton.setEnabled(true);
                else
                    nextButton.setEnabled(false);
            }
            // A single character in digit fields 1 to 4 moves focus to the next one. The fifth
            // field and the other fields have no case and keep focus.
            if (s.toString().trim().length() == 1) {
                switch (view.getId()) {
                    case R.id.et1:
                        codeInput2.requestFocus();
                        break;
                    case R.id.et2:
                        codeInput3.requestFocus();
                        break;
                    case R.id.et3:
                        codeInput4.requestFocus();
                        break;
                    case R.id.et4:
                        codeInput5.requestFocus();
                        break;
                }
            }
        }

        public void afterTextChanged(Editable s) {
            // The check-password button is enabled whenever the field has any text.
            if (view.getId() == R.id.et_splash_passWD_etPass) {
                if (!s.toString().isEmpty())
                    checkPasswordButton.setEnabled(true);
                else
                    checkPasswordButton.setEnabled(false);
            } else {
                // Edits to the phone field and to any digit field land here. Submission happens
                // whenever all five digit fields hold text at that moment, so editing a digit
                // after a full entry submits again.
                if (!codeInput1.getText().toString().isEmpty() && !codeInput2.getText().toString().isEmpty() && !codeInput3.getText().toString().isEmpty() && !codeInput4.getText().toString().isEmpty() && !codeInput5.getText().toString().isEmpty()) {
                    submitActivationCode();
                }
            }
        }
    }

}
