/*
 * Asks the server whether a newer build of the running app exists. It sends the package name along
 * with the installed version name and code, read from the package manager. The reply code picks
 * one of three abstract hooks: 0 for success, 1 for an available update, and any other value for
 * failure with the server's message.
 */
package com.galvolin.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import org.json.JSONObject;

abstract public class CheckUpdateRequest extends GalvolinRequest {
    public CheckUpdateRequest() {
        super();

        setRequestAddress(NetworkUtil.getHostAddress() + "/api/server/check_update");

        Context context = GalvolinController.getApplicationContext();
        String packageName = context.getPackageName();


        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, 0);

        } catch (PackageManager.NameNotFoundException e) {
            Debug.w(e);
        }


        addParam("package_name", packageName);
        addParam("version_name", packageInfo.versionName);
        // Concatenating with an empty string gives the text form, e.g. version code 42 is sent as
        // "42".
        addParam("version_code", packageInfo.versionCode + "");


        setResponse(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();

                Debug.i("checkVersionRequest", code + "");
                JSONObject data = result.getData();
                // msg is read whenever data is present, whatever the code, but only the failure
                // hook receives it. optString with a null default keeps it null when the key is
                // missing.
                String msg = null;
                if (data != null) {
                    msg = data.optString("msg", null);
                    Debug.e(msg);
                }

                if (code == 0) {
                    onCheckUpdateSuccess(data);
                } else if (code == 1) {
                    onUpdateAvailable(data);
                } else {
                    onCheckUpdateFailed(code, msg);
                }
            }

        });
    }

    abstract protected void onCheckUpdateSuccess(JSONObject data);

    abstract protected void onUpdateAvailable(JSONObject data);

    abstract protected void onCheckUpdateFailed(int code, String messageString);
}
