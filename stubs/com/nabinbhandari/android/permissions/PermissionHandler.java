/*
 * Stand-in for Nabin Bhandari's android-permissions PermissionHandler (library not served):
 * only the members this app calls.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {

    /** Every asked permission is granted. */
    public abstract void onGranted();

    /** At least one permission was refused; the list holds the refused ones. */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
