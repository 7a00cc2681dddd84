package com.galvolin.engine;

import android.app.Activity;
import android.content.pm.PackageManager;

import config.AppConfig;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.ui.PermissionTipsManager;
import com.galvolin.utils.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * 必要权限检查：请求 AppConfig.requiredPermissions 中尚未授予的权限（请求码 1000）。
 */
public class PermissionHelper {

    static final int REQUEST_CODE = 1000;

    public interface CheckCallback {
        void onChecked();
    }

    /**
     * With every permission granted, the permission step is marked done and callback runs at
     * once. Otherwise the tips are shown and the missing permissions are requested; the result
     * arrives as ActivityRequestPermissionsResultEvent(1000), whose handler in GalvolinPlatform.init
     * marks the step done, hides the tips and resumes a held-back login, so callback is not
     * called a second time for it.
     */
    public static void checkAccess(Activity activity, CheckCallback callback) {
        List<String> missing = new ArrayList<String>();
        for (String permission : AppConfig.requiredPermissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        Debug.i("PermissionHelper", "missing permissions: " + missing);
        if (missing.isEmpty()) {
            GalvolinController.getInstance().setPermissionRequireState();
            callback.onChecked();
            return;
        }
        PermissionTipsManager.getInstance().show(activity);
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }
}
