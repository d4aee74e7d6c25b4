/*
 * Shows the app's about screen: contact texts read from stored preferences fill the call, email
 * and website views, and taps on them start mail or browser intents after a connection check.
 * onCreate must run initialize before loadTexts, because loadTexts writes into the views that
 * initialize looks up. Launch extras decide fromLogin, which later steers both the back key and
 * the address-change screen opened from the logo after repeated taps. A copy button puts the shown
 * phone number on the clipboard and swaps its icon as feedback.
 */
package bz.itp.PasPay.ui.aboutus;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.ChangeWSAddress;
import bz.itp.PasPay.classes.MyButton;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay_ITP.R;

public class AboutMeActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private ImageView logoImage;
    private MyButton openWebsiteButton;
    private MyButton emailButton;
    private MyButton callButton;
    private ImageButton copyPhoneButton;
    private MyTextView implementationWebsiteView;
    private MyTextView titleView;

    private MyTextView titleInfoView;
    private Intent launchIntent;
    /**
     * Set from the launch extras in onCreate. When true, the back key does nothing, and the value
     * is forwarded as the "login" extra when ChangeWSAddress is opened.
     */
    private boolean fromLogin = false;
    /**
     * Logo taps so far. onCreate resets it to zero, but nothing resets it after the threshold, so
     * every further tap opens the address screen again.
     */
    public int intCounter = 0;
    /**
     * The contact values are filled by loadTexts from preferences and stay empty strings if a key
     * is missing.
     */
    private String phoneNo = "";
    private String email = "";
    private String webSite = "";
    private String IMwebSite = "";
    private String titleText;
    private String titleInfoText;

    private Bundle extras;

    /**
     * Warning dialog shown from onRequestPermissionsResult for a denied permission that still
     * warrants a rationale. One button only dismisses; the other dismisses and also shows a
     * cancellation toast.
     */
    private void showInaccessibilityDialog() {
        new AlertDialog.Builder(this)
                .setTitle("عدم دسترسی نرم افزار")
                .setInverseBackgroundForced(true)
                .setMessage("در صورت عدم صدور مجوز دسترسی توسط کاربر امکان ایجاد اختلال در بارگذاری اطلاعات نرم افزار وجود دارد. آیا مطمئنید ؟!")
                .setNegativeButton("بلی", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(AboutMeActivity.this, "لغو ادامه عملیات توسط کاربر",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setPositiveButton("خیر", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 11111 is handled. Results for any other code go to super and are
        // otherwise ignored.
        switch (requestCode) {
            case 11111: {
                // permissions and grantResults are parallel arrays, so index i pairs each
                // permission with its outcome. One dialog is opened for every denied permission
                // that still wants a rationale, so several denials can stack several dialogs.
                for (int i = 0; i < grantResults.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // shouldShowRequestPermissionRationale exists only from API 23. The
                        // short-circuit skips the call on older devices, which therefore never get
                        // the dialog.
                        boolean showRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && shouldShowRequestPermissionRationale(permission);
                        if (showRationale) {
                            showInaccessibilityDialog();
                        }
                    }
                }
            }
        }
    }

    private void initialize() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView titleBarView = findViewById(R.id.tvTitle);
        titleBarView.setText(R.string.btnAboutMe);
        copyPhoneButton = findViewById(R.id.button_aboutme_copyPhoneNumber);
        // Context.getDrawable(int) needs API 21. Older devices instead load the outline icon
        // through Resources and tint it with main_blue_color by multiply blending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            copyPhoneButton.setBackground(this.getDrawable(R.drawable.ic_round_content_copy_24));
        } else {
            Drawable drawable = appContext.getResources().getDrawable(R.drawable.outline_content_copy_white_24);
            drawable.setColorFilter(getResources().getColor(R.color.main_blue_color), PorterDuff.Mode.MULTIPLY);
            copyPhoneButton.setBackground(drawable);
        }
        logoImage = findViewById(R.id.imgItpLogo);
        logoImage.setOnClickListener(this);
        logoImage.setImageBitmap(null);
        titleView = findViewById(R.id.lblTitle);
        titleInfoView = findViewById(R.id.lblTitleInfo);
        callButton = findViewById(R.id.btnCall);
        callButton.setOnClickListener(this);
        emailButton = findViewById(R.id.btnSendEmail);
        emailButton.setOnClickListener(this);
        openWebsiteButton = findViewById(R.id.btnOpenWebSite);
        openWebsiteButton.setOnClickListener(this);
        implementationWebsiteView = findViewById(R.id.tvImplementationWebSite);
        implementationWebsiteView.setOnClickListener(this);
        // The number shown in tvVersion is the stored "indexCount" preference, 0 when it is
        // absent. It is not read from the package.
        int versionNumber = prefs.getInt("indexCount", 0);
        final TextView versionTextView = findViewById(R.id.tvVersion);
        versionTextView.setText(String.valueOf(versionNumber));
    }

    private void openWebsite() {
        try {
            // The browser starts only when serviceHelper reports a connection. Any failure, such
            // as no app able to view the URI, is caught and shown as a message tagged openWebsite.
            if (serviceHelper.checkConnection()) {
                Intent webIntent = new Intent();
                webIntent.setAction(Intent.ACTION_VIEW);
                webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                webIntent.setData(Uri.parse(webSite));
                startActivity(webIntent);
            } else
                serviceHelper.showNetworkError();
        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("openWebsite", ex.getMessage());
        }
    }

    /**
     * Same flow as openWebsite, but for IMwebSite and with its own message tag.
     */
    private void openImplementationWebsite() {
        try {
            if (serviceHelper.checkConnection()) {
                Intent webIntent = new Intent();
                webIntent.setAction(Intent.ACTION_VIEW);
                webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                webIntent.setData(Uri.parse(IMwebSite));
                startActivity(webIntent);
            } else
                serviceHelper.showNetworkError();
        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("openWebsiteImplementation", ex.getMessage());
        }
    }

    private void loadTexts() {
        try {
            phoneNo = prefs.getString("bp_am_ot", "");
            email = prefs.getString("bp_am_oe", "");
            webSite = prefs.getString("bp_am_ow", "");
            IMwebSite = prefs.getString("bp_am_iw", "");
            titleText = prefs.getString("bp_am_ti", "");
            titleInfoText = prefs.getString("bp_am_ti_i", "");
            callButton.setText(phoneNo);
            emailButton.setText(email);
            // The labels drop a fixed prefix: 8 characters from webSite (the length of an https
            // scheme with colon and slashes) and 7 from IMwebSite (the length of http). Every
            // slash is then removed and the rest lower-cased, so an 8-character scheme followed by
            // Host.Com/ becomes host.com. A value shorter than its prefix leaves only its own
            // label unset.
            if (webSite.length() >= 8)
                openWebsiteButton.setText(webSite.substring(8, webSite.length()).replace("/", "").toLowerCase());
            if (IMwebSite.length() >= 7)
                implementationWebsiteView.setText(IMwebSite.substring(7, IMwebSite.length()).replace("/", "").toLowerCase());
            titleView.setText(titleText);
            titleInfoView.setText(titleInfoText);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends an ACTION_SEND intent addressed to email with a fixed subject. setType clears the
     * mailto data set just before it, so any app accepting plain-text sends can receive the
     * intent.
     */
    private void sendEmail() {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.setType("text/plain");
            // Get the recipients and subject line for our email
            String subject = "PASPay";
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            startActivity(emailIntent);

        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("sendEmail", ex.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgItpLogo:
                // Trace from a fresh start: taps 1 to 6 raise the counter to 6, and taps 4, 5 and
                // 6 toast the count. On tap 7 the counter is 6, which is above 5, so
                // ChangeWSAddress starts instead, and it starts on every tap after that.
                if (intCounter > 5) {
                    Toast.makeText(this, "Open Change WS Activity...", Toast.LENGTH_SHORT)
                            .show();
                    Intent intent2 = new Intent(this, ChangeWSAddress.class);
                    intent2.putExtra("login", fromLogin);
                    startActivity(intent2);
                } else {
                    intCounter++;
                    if (intCounter > 3) {
                        Toast.makeText(this, "Counter : " + intCounter,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                Log.d("warlock", "intCounter is ==>> " + intCounter);
                break;
            case R.id.btnCall:
                break;
            case R.id.btnSendEmail:
                sendEmail();
                break;
            case R.id.btnOpenWebSite:
                openWebsite();
                break;
            case R.id.tvImplementationWebSite:
                openImplementationWebsite();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_me);
        initialize();
        launchIntent = getIntent();

        extras = getIntent().getExtras();
        // With extras, fromLogin becomes true if "fromLogin" is present. "fromChng" is checked
        // second and overrides that with the boolean "loginValue" (default false), so a launch
        // carrying both extras takes loginValue. Without extras, fromLogin stays false.
        if (extras != null) {
            if (launchIntent.hasExtra("fromLogin")) {
                fromLogin = true;
            }
            if (launchIntent.hasExtra("fromChng")) {
                fromLogin = launchIntent.getBooleanExtra("loginValue", false);
            }
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            fromLogin = false;
        }
        // Reset on every creation so the logo tap sequence restarts from zero.
        intCounter = 0;
        // Must follow initialize, since it writes into the views looked up there.
        loadTexts();

        copyPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the button's current text, trimmed, rather than the phoneNo field; the
                // two match once loadTexts has set the label. The icon then switches to a filled
                // copy icon, with the same API 21 split as in initialize.
                ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData myClip = ClipData.newPlainText("phone", callButton.getText().toString().trim());
                myClipboard.setPrimaryClip(myClip);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    copyPhoneButton.setBackground(getDrawable(R.drawable.ic_baseline_file_copy_24));
                } else {
                    Drawable drawable = appContext.getResources().getDrawable(R.drawable.round_file_copy_white_24);
                    drawable.setColorFilter(getResources().getColor(R.color.main_blue_color),
                            PorterDuff.Mode.MULTIPLY);
                    copyPhoneButton.setBackground(drawable);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. When fromLogin is true the key is swallowed and the screen
        // stays; otherwise MainTabActivity is started on top without finishing this one. Other
        // keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fromLogin) {
                // do nothing
                return true;
            } else {
                Intent intentTab = new Intent(this, MainTabActivity.class);
                startActivity(intentTab);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // onBackPressed is called directly and does not pass through onKeyDown, so the
            // fromLogin rule there does not apply to the up arrow.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
