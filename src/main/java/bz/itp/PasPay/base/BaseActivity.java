/*
 * Sets up every screen built on it: onCreate sets the window's layout direction, calls
 * initBaseActivity to load the "OfflineData" preferences, fonts and helpers, then locks portrait
 * orientation and hides the keyboard. Most getters read string keys from those preferences, so
 * they depend on initBaseActivity having run. A permission check stores its activity, list and
 * callback in fields and, when needed, asks the system with request code 100.
 * onRequestPermissionsResult then either answers the callback or shows a dialog that reports
 * failure or repeats the check.
 */
package bz.itp.PasPay.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResultCallback;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.classes.session.CustomerDetails;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay.utils.OfflineDataStore;
import bz.itp.PasPay_ITP.R;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Calendar;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so all instances share one value; each initBaseActivity call that gets that far
     * overwrites it from preferences.
     */
    public static String normalizedCellphone;
    public static String creditNumber;

    public Calendar calendar;
    public PersianCalendar datePicker;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public Context appContext;
    public Typeface vazirBoldFont;
    public Typeface iranSansFont;
    public Typeface iranSansBoldFont;
    public DialogHelper serviceHelper;
    public static String LOG_PREFIX ;



    protected SoapTask apiService;
    protected ServiceCaller serviceCaller;
    protected WebServiceCaller webServiceCaller;
    protected PasPayDatabaseHelper databaseHelper;
    protected CustomerDetails customerDetails = new CustomerDetails();
    protected Bundle savedInstanceState;
    /**
     * State for the asynchronous permission flow, written by checkRuntimePermission and read by
     * onRequestPermissionsResult and the dialog; a new check replaces the previous callback.
     */
    Activity activity;
    String[] permissions;
    ResultCallback permissionCallback;
    boolean permissionGranted;
    private Configuration configuration;

    /**
     * Any exception, such as a missing font asset, is printed and skips the remaining assignments,
     * leaving those fields null.
     */
    public void initBaseActivity() {
        try {
            this.appContext = getApplicationContext();
            this.serviceHelper = new DialogHelper(this);
            this.calendar = Calendar.getInstance();
            this.datePicker = new PersianCalendar();
            // Same file that OfflineDataStore and AppUtils.isIntervalExpired read, so all of them
            // see the same values.
            this.prefs = getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
            this.prefsEditor = this.prefs.edit();
            this.LOG_PREFIX = "Warlock_Log ===>>> ";

            this.vazirBoldFont = Typeface.createFromAsset(getAssets(), "font/vazir_bold_fd.ttf");
            Typeface.createFromAsset(getAssets(), "font/b_titr.ttf");
            this.iranSansFont = Typeface.createFromAsset(getAssets(), "font/iran_sans.ttf");
            this.iranSansBoldFont = Typeface.createFromAsset(getAssets(), "font/iran_sans_bold.ttf");
            // Must come after prefs is set, since getNormalizedCellphone reads it.
            BaseActivity.normalizedCellphone = getNormalizedCellphone();
            // Defaults to "0", whereas getCreditNo defaults the same key to an empty string.
            BaseActivity.creditNumber = this.prefs.getString("creditNo", "0");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the input method service only when the focused view is an EditText or subclass with a
     * window token; otherwise it sets the window's soft input mode to always hidden.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focuseView = activity.getCurrentFocus();
        if (null != focuseView && focuseView.getWindowToken() != null && EditText.class.isAssignableFrom(focuseView.getClass())) {
            imm.hideSoftInputFromWindow(focuseView.getWindowToken(), 0);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * For ("42", 5, '0') the format "%1$5s" gives "   42" and the result is "00042"; spaces inside
     * the input are replaced too, and longer input is not truncated.
     */
    public static String padLeft(String inputString, int length, char replace) {
        inputString = String.format("%1$" + length + "s", inputString).replace(' ', replace);
        return inputString;
    }

    /**
     * This and the other prefs getters throw NullPointerException before initBaseActivity sets
     * prefs; a missing key gives an empty string.
     */
    public String getCustomerCode() {
        return this.prefs.getString("cstmrCode", "");
    }

    public String getCustomerId() {
        return this.prefs.getString("customerId", "");
    }

    /**
     * Chooses by length: 10 characters get a leading "0", 11 are kept, and 13 or 14 drop their
     * first 3 or 4 characters and get a "0", so either gives 11; any other length, or no stored
     * value, gives an empty string.
     */
    public String getNormalizedCellphone() {
        String cellphone = "";
        String cellphone2 = this.prefs.getString("cellphone", "");
        switch (cellphone2.length()) {
            case 10:
                return "0" + cellphone2;
            case 11:
                return cellphone2;
            case 13:
                return "0" + cellphone2.substring(3, cellphone2.length());
            case 14:
                return "0" + cellphone2.substring(4, cellphone2.length());
            default:
                return cellphone;
        }
    }

    public String getReturnPage() {
        return this.prefs.getString("prm_ret_pg", "");
    }

    /**
     * Reads "creditNo" through OfflineDataStore instead of prefs, with an empty default rather
     * than the "0" used for creditNumber.
     */
    public String getCreditNo() {
        return OfflineDataStore.getStringWithDefault("creditNo", "");
    }

    /**
     * Gives only the current Solar Hijri date as yyyy/MM/dd, with no time of day.
     */
    protected String getCurrentTimeString() {
        return AppUtils.formatJalaliDate(System.currentTimeMillis());
    }

    /**
     * Like the getters around it, returns the stored prm_ws_* value or an empty string.
     */
    public String getWsPp1() {
        return this.prefs.getString("prm_ws_pp1", "");
    }

    public String getWsPp2() {
        return this.prefs.getString("prm_ws_pp2", "");
    }

    public String getWsPp3() {
        return this.prefs.getString("prm_ws_pp3", "");
    }

    public String getWsPp4() {
        return this.prefs.getString("prm_ws_pp4", "");
    }

    public String getWsPp7() {
        return this.prefs.getString("prm_ws_pp7", "");
    }

    public String getWsUp1() {
        return this.prefs.getString("prm_ws_up1", "");
    }

    public String getWsUp2() {
        return this.prefs.getString("prm_ws_up2", "");
    }

    public String getWsUp4() {
        return this.prefs.getString("prm_ws_up4", "");
    }

    public String getWsUp7() {
        return this.prefs.getString("prm_ws_up7", "");
    }

    /**
     * Answers at once when all permissions are held, or with false below API 23; otherwise the
     * answer comes later from onRequestPermissionsResult.
     */
    protected void checkRuntimePermission(Activity activity, String[] permissions, ResultCallback resultCallback) {
        this.activity = activity;
        this.permissions = permissions;
        this.permissionCallback = resultCallback;
        try {
            boolean allGranted = true;
            // No early exit; an empty array leaves allGranted true and reports success.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            if (!allGranted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Code 100 must match the check in onRequestPermissionsResult or the answer is
                    // ignored.
                    ActivityCompat.requestPermissions(activity, permissions, 100);
                    return;
                } else {
                    resultCallback.onResult(false);
                    return;
                }
            }
            resultCallback.onResult(true);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure toasts the method name and still reports false to the callback.
            Toast.makeText(activity.getApplicationContext(), "checkRunTimePermission()", Toast.LENGTH_LONG).show();
            resultCallback.onResult(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.configuration = getResources().getConfiguration();
        // Sets the decor view opposite to the configuration: right-to-left becomes left-to-right,
        // anything else becomes right-to-left.
        if (this.configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        // Runs after super.onCreate, so subclasses that call super.onCreate first find the fields
        // filled.
        initBaseActivity();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        hideKeyboard(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled, navigating to the parent activity declared for this
        // one; other items go to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }


    /**
     * The URL joins downloadImagePath with imgName twice, so "P/" and "a1" give "P/a1/a1_p.jpg";
     * offline loads may come from Picasso's caches, while online ones skip the memory and disk
     * caches and fetch again.
     */
    public void loadProfileImage(CircularImageView imgFragPprofile, String imgName, boolean offLine) {
        String imgUrl = prefs.getString("downloadImagePath", "") + imgName + "/" + imgName + "_p.jpg";
        RequestCreator requestCreator;
        if (offLine) {
            requestCreator = Picasso.get().load(imgUrl);
            requestCreator.placeholder(R.drawable.ic_flat_avatar);
            requestCreator.error(R.drawable.ic_flat_avatar);
            requestCreator.resize(80, 80);

        } else {
            requestCreator = Picasso.get().load(imgUrl);
            requestCreator.placeholder(R.drawable.ic_flat_avatar);
            requestCreator.error(R.drawable.ic_flat_avatar);
            requestCreator.resize(80, 80);
            requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);

        }

        requestCreator.into(imgFragPprofile);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("GlobalActivity", "onPause: ");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("GlobalActivity", "onResume: ");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            boolean granted = grantResults.length > 0;
            boolean showRationale = false;
            for (int i = 0; i < grantResults.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    // Only a denied permission the system still lets the app ask for again raises
                    // the flag; without it the callback gets false directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permission)) {
                        showRationale = true;
                    }
                }
            }
            this.permissionGranted = granted;
            if (!granted && showRationale) {
                // The callback waits until a dialog button is pressed.
                showInaccessibilityDialog();
            } else {
                this.permissionCallback.onResult(granted);
            }
        }
    }

    /**
     * The button labelled R.string.yes toasts R.string.cancelAction and reports false; the one
     * labelled R.string.no reruns checkRuntimePermission with the stored arguments, which may
     * prompt the system again.
     */
    private void showInaccessibilityDialog() {

        new AlertDialog.Builder(this.activity)
                .setTitle(R.string.applicationInaccessibility)
                .setInverseBackgroundForced(true)
                .setMessage(R.string.continueInaccessibility)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(BaseActivity.this.activity, R.string.cancelAction, Toast.LENGTH_SHORT).show();
                        BaseActivity.this.permissionCallback.onResult(false);
                    }
                })
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        BaseActivity.this.checkRuntimePermission(BaseActivity.this.activity, BaseActivity.this.permissions, BaseActivity.this.permissionCallback);
                    }
                })
                .show();
    }
}
