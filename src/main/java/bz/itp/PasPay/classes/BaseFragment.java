/*
 * Base class for the app's fragments that, once onCreate has run, exposes values stored in the
 * "OfflineData" shared preferences through getters that return "" when a key is absent. onCreate
 * must run before any getter, because preferences is only assigned there. The static sharedEditor
 * and logPrefix are reassigned by every instance's onCreate, so all fragments share them.
 */
package bz.itp.PasPay.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.utils.AppUtils;

public class BaseFragment extends Fragment {
    public Typeface appFont;
    public SharedPreferences preferences;
    public Context context;
    public static SharedPreferences.Editor sharedEditor;
    protected static String logPrefix;
    protected static String tagPrefix;
    protected static int defaultDelay = 500;
    protected WebServiceCaller webServiceCaller;
    protected PasPayDatabaseHelper databaseHelper;
    protected DialogHelper dialogs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContext();
        preferences = getContext().getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        sharedEditor = preferences.edit();

        logPrefix = "dev_PASPay => ";
    }

    public String getCustomerCode() {
        return preferences.getString("cstmrCode", "");
    }

    public String getCustomerId() {
        return preferences.getString("customerId", "");
    }

    /**
     * Normalises the stored number to an 11-character form or returns "". A 13-character value
     * drops its first three characters and a 14-character one its first four, each then prefixed
     * with "0". A 10-character value is just prefixed with "0", and an 11-character value is
     * returned as is. For example, 9123456789 becomes 09123456789.
     */
    public String getShortCellphone() {
        String result = "";
        String cellphone = preferences.getString("cellphone", "");
        switch (cellphone.length()) {
            case 13:
                return "0" + cellphone.substring(3, cellphone.length());
            case 14:
                return "0" + cellphone.substring(4, cellphone.length());
            case 10:
                return "0" + cellphone;
            case 11:
                return cellphone;
            default:
                return result;
        }
    }

    /**
     * Requires the context field to be non-null; a new Typeface is created from the asset on every
     * call.
     */
    public Typeface loadFont() {
        AppUtils.isIntervalExpired(context);
        return Typeface.createFromAsset(context.getAssets(),"font/iran_sans.ttf");
    }

    public String getCreditNo() {
        return preferences.getString("creditNo", "");
    }

    public String getWsPp4() {
        return preferences.getString("prm_ws_pp4", "");
    }

    public String getWsPp7() {
        return preferences.getString("prm_ws_pp7", "");
    }

    public String getWsUp4() {
        return preferences.getString("prm_ws_up4", "");
    }

    public String getWsUp7() {
        return preferences.getString("prm_ws_up7", "");
    }

    /**
     * Only valid while the fragment is attached and its view exists, since both getActivity() and
     * getView() are dereferenced.
     */
    protected void hideKeyboard() {//hide virtual keyboard
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

}
