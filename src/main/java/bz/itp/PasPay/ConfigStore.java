/*
 * Reads web-service settings from the "OfflineData" preferences and keeps a rotating index into a
 * list of service URLs stored as one separated string. loadEndpoints fills four ConfigValue
 * holders from those settings. Namespace, SOAP action and method name each fall back to a built-in
 * default when the stored value is missing, empty or "0". getCurrentUrl, advanceIndex and setIndex
 * share the "indexCount" key, so a caller can move to the next URL and the next load picks it up.
 */
package bz.itp.PasPay;

import android.content.Context;
import android.content.SharedPreferences;

import bz.itp.PasPay.classes.customObject.ConfigValue;

import java.io.Serializable;

/**
 * Save To OfflineData
 */

public class ConfigStore implements Serializable {
    private Context context;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    public ConfigStore(Context ctx) {
        context = ctx;

        initEditor();

    }

    /**
     * The editor is created once and reused for every later write. apply() updates the in-memory
     * preferences at once, so reads right after a write see the new value.
     */
    private void initEditor() {
        sp = context.getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        editor = sp.edit();
    }


    /**
     * The default is assigned before the lookup. A missing, empty or "0" setting throws inside the
     * try, is caught, and leaves the default as the result.
     */
    private String getMethodName() {
        String result = null;
        try {
            result = "pubFunRequest";
            String temp = sp.getString("prm_ws_mn", "");
            if (temp.equalsIgnoreCase("") || temp.equalsIgnoreCase("0"))
                throw new Exception("cant get methodName from, OfflineData");


            result = temp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Same fallback scheme as getMethodName, using the namespace key.
     */
    private String getNamespace() {
        String result = null;
        try {
            result = "http://tempuri.org/";
            String temp = sp.getString("prm_ws_ns", "");
            if (temp.isEmpty() || temp.equalsIgnoreCase("0"))
                throw new Exception("cant get nameSpace from, OfflineData");


            result = temp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Same fallback scheme as getMethodName, using the SOAP action key.
     */
    private String getSoapAction() {
        String result = null;
        try {
            result = "http://tempuri.org/pubFunRequest";
            String temp = sp.getString("prm_ws_sa", "");
            if (temp.equalsIgnoreCase("") || temp.equalsIgnoreCase("0"))
                throw new Exception("cant get soapAction from, OfflineData");


            result = temp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public String getCurrentUrl() {
        String result;

        // An index past the last URL is reset to 0 and reread, so a shorter list never leaves it
        // out of range. For example, 3 with only two URLs stored becomes 0.
        int index = sp.getInt("indexCount", 0);

        if (index > getUrlCount() - 1) {
            setIndex(0);
            index = sp.getInt("indexCount", 0);
        }


        String[] urls = sp.getString("webSrvcPaspay", "").split("\u2022");
        result = urls[index];
        // the socket path reads the same value as host:port
        if (!result.contains("://"))
            result = "http://" + result;
        return result;
    }


    /**
     * When no list is stored, splitting the empty string yields one empty entry, so the count is 1
     * and index 0 is used.
     */
    public int getUrlCount() {
        String[] urls = sp.getString("webSrvcPaspay", "").split("\u2022");
        return urls.length;
    }

    public void loadEndpoints(ConfigValue namespace, ConfigValue soapAction, ConfigValue methodName, ConfigValue url) {
        namespace.setValue(getNamespace());
        soapAction.setValue(getSoapAction());
        methodName.setValue(getMethodName());
        url.setValue(getCurrentUrl());
    }

    /**
     * Steps round-robin: with three URLs the index goes 0, 1, 2 and then back to 0.
     */
    public void advanceIndex() {
        int index = sp.getInt("indexCount", 0);
        if (index < getUrlCount() - 1) {
            index += 1;
        } else {
            index = 0;
        }

        editor.putInt("indexCount", index);
        editor.apply();
    }


    public void setIndex(int value) {
        editor.putInt("indexCount", value);
        editor.apply();
    }
}
