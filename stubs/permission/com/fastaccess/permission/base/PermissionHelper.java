// Stand-in for the fastaccess PermissionHelper library, written for this project: requests one runtime permission.
package com.fastaccess.permission.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fastaccess.permission.base.callback.OnPermissionCallback;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private static final int REQUEST_CODE = 1017;

    private final Activity activity;
    private final OnPermissionCallback callback;
    private boolean forceAccepting;

    private PermissionHelper(Activity activity, OnPermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public static PermissionHelper getInstance(Activity activity, OnPermissionCallback callback) {
        return new PermissionHelper(activity, callback);
    }

    public PermissionHelper setForceAccepting(boolean forceAccepting) {
        this.forceAccepting = forceAccepting;
        return this;
    }

    /**
     * This stub takes a single permission name, whereas the library's request also accepts an
     * array of names and asks for them together.
     */
    public void request(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onNoPermissionNeeded();
        } else if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionPreGranted(permission);
        } else if (activity.shouldShowRequestPermissionRationale(permission) && !forceAccepting) {
            callback.onPermissionNeedExplanation(permission);
        } else {
            activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
        }
    }

    /** Call from the activity's onRequestPermissionsResult; other request codes are ignored. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || permissions == null || grantResults == null) return;
        List<String> granted = new ArrayList<>(), declined = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : declined).add(permissions[i]);
        }
        if (!granted.isEmpty()) callback.onPermissionGranted(granted.toArray(new String[0]));
        if (!declined.isEmpty()) {
            callback.onPermissionDeclined(declined.toArray(new String[0]));
            for (String p : declined) {
                if (!activity.shouldShowRequestPermissionRationale(p)) callback.onPermissionReallyDeclined(p);
            }
        }
    }
}
