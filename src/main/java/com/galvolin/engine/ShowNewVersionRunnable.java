/*
 * Shows, on the main thread, a non-cancellable forced-update dialog built from the server's
 * version data. It offers to open the download URL in a browser or to exit the app.
 */
package com.galvolin.engine;

import android.app.AlertDialog;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;
import com.galvolin.utils.DynamicConfig;
import com.galvolin.utils.TR;

import org.json.JSONObject;

class ShowNewVersionRunnable implements Runnable {
    final VersionCheckHandler outer;
    final JSONObject response;

    ShowNewVersionRunnable(VersionCheckHandler outer, JSONObject response){
        this.outer = outer;
        this.response = response;
    }

    @Override
    public void run() {
        Debug.i("VersionCheck", "onNewVersion: " + response.toString());
        // The server config is loaded from this response as well, but on this path init success is
        // not set and privacyProcessor is not called.
        DynamicConfig.init(response);
        // The response must contain a "data" object; fields missing inside it become empty strings
        // through optString.
        JSONObject data = response.optJSONObject("data");
        String download_url = data.optString("download_url");
        String size = data.optString("size");
        String version_name = data.optString("version_name");
        String version_code = data.optString("version_code");
        String description = data.optString("description");
        String info = "存在新版本 %s(%s), %s 。 需进行版本更新, 请下载包体进行覆盖安装 。";
        // For example, version_name 2.1, version_code 21 and description "new maps" give "存在新版本
        // 2.1(21), new maps 。..." with the rest of the sentence unchanged.
        info = String.format(info, version_name, version_code, description);

        AlertDialog.Builder builder = new AlertDialog.Builder(GalvolinController.getInstance().getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        // Any button closes the dialog, so after the browser opens, no update dialog remains in
        // the app.
        builder.setTitle(TR.string.gg_check_update).setMessage(info).setPositiveButton("跳转至浏览器", new OpenBrowserClickListener(this, download_url));

        builder.setNegativeButton(TR.string.gg_update_exit, new NewVersionExitClickListener(this));

        builder.create().show();
    }
}
