/*
 * Reads and writes values in the app's private "OfflineData" preferences through the application
 * context from BaseApplication, printing any exception instead of throwing it.
 */
package bz.itp.PasPay.utils;

import android.content.SharedPreferences;

import bz.itp.PasPay.BaseApplication;

public class OfflineDataStore {

    public static void saveBoolean(String key,Boolean value){
        try {
            SharedPreferences.Editor editor = BaseApplication.getAppContext().getSharedPreferences("OfflineData", 0).edit();
            editor.putBoolean(key, value);
            // apply updates memory at once and writes to disk in the background.
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getString2(String key) {
        return getStringWithDefault(key, "");
    }

    /**
     * On any exception this returns an empty string, not defaultValue.
     */
    public static String getStringWithDefault(String key, String defaultValue) {
        try {
            SharedPreferences prefs = BaseApplication.getAppContext().getSharedPreferences("OfflineData", 0);
            return prefs.getString(key, defaultValue);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
}
