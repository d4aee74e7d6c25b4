/*
 * Keeps the application context in a static field when the process starts, so code with no Context
 * of its own can reach it through getAppContext.
 */
package bz.itp.PasPay;

import android.app.Application;
import android.content.Context;

public class BaseApplication extends Application {
    public static Context context;


    @Override
    public void onCreate() {
        super.onCreate();
        BaseApplication.context = getApplicationContext();
    }

    public static Context getAppContext() {
        return BaseApplication.context;
    }


}
