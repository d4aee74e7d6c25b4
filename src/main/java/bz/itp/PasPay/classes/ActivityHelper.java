/*
 * Wraps a single Activity reference in a public field that can be reassigned.
 */
package bz.itp.PasPay.classes;

import android.app.Activity;

public class ActivityHelper {
    public Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }
}
