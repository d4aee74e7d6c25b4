/*
 * Stand-in for Nabin Bhandari's android-permissions Permissions (library not served): only the
 * members this app calls. A granted permission calls onGranted() at once; otherwise, from an
 * activity (a FragmentActivity, as all of this app's are), a headless PermissionRequestFragment
 * asks through ActivityCompat.requestPermissions and calls back with the answer. Without an
 * activity nothing can be asked and onDenied is called.
 */
package com.nabinbhandari.android.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;

public class Permissions {

    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
            return;
        }
        Context c = context;
        while (!(c instanceof FragmentActivity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (!(c instanceof FragmentActivity)) {
            handler.onDenied(context, new ArrayList<>(Collections.singletonList(permission)));
            return;
        }
        FragmentActivity activity = (FragmentActivity) c;
        String[] permissions = {permission};
        if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok,
                            (d, w) -> PermissionRequestFragment.request(activity, permissions, handler))
                    .setNegativeButton(android.R.string.cancel,
                            (d, w) -> handler.onDenied(activity, new ArrayList<>(Collections.singletonList(permission))))
                    .setCancelable(false)
                    .show();
            return;
        }
        PermissionRequestFragment.request(activity, permissions, handler);
    }
}
