/*
 * Reports the device brand, model and OS release from Build. It also returns a device identifier,
 * which is the platform ANDROID_ID when it can be read and a new random UUID otherwise.
 */
package bz.itp.PasPay.classes;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class DeviceInfo {
    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Any exception while reading the setting, or a null or empty result, yields a fresh random
     * UUID. The fallback therefore differs on every call and is not stored anywhere.
     */
    public  static String getDeviceId(Context context) {
        String androidId;

        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.i("DeviceInfo", "getDeviceId: " + androidId);
        } catch (Exception e) {
            Log.i("DeviceInfo", "getDeviceId: " + e.getMessage());
            return UUID.randomUUID().toString();
        }

        if (androidId == null || androidId.length() == 0) {
            Log.i("DeviceInfo", "getDeviceId: " + "androidID.toString().length()==0" );
            return UUID.randomUUID().toString();
        }

        return androidId;
    }
}
