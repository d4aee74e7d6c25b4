/*
 * Part of the stand-in for Nabin Bhandari's android-permissions (library not served): a headless
 * fragment (no view, no manifest entry) that asks for permissions and hands the answer to the
 * PermissionHandler. FragmentActivity routes the request through ActivityCompat.requestPermissions
 * and the answer back to this fragment.
 */
package com.nabinbhandari.android.permissions;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class PermissionRequestFragment extends Fragment {

    private static final int REQUEST_CODE = 1;

    private String[] permissions;
    private PermissionHandler handler;

    static void request(FragmentActivity activity, String[] permissions, PermissionHandler handler) {
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        fragment.permissions = permissions;
        fragment.handler = handler;
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, "PermissionRequest" + System.identityHashCode(fragment))
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handler == null) {
            // re-created by the system after the request's owner was gone: nobody to answer
            finish();
            return;
        }
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE || handler == null) {
            return;
        }
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (permissions.length == 0) {
            // the request was interrupted: nothing granted
            for (String p : this.permissions) denied.add(p);
        }
        PermissionHandler h = handler;
        FragmentActivity activity = getActivity();
        finish();
        if (denied.isEmpty()) {
            h.onGranted();
        } else {
            h.onDenied(activity, denied);
        }
    }

    private void finish() {
        handler = null;
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
