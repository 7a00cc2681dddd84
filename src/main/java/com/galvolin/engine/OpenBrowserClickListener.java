/*
 * Positive button of the new-version dialog. It opens the download URL in whichever app handles
 * ACTION_VIEW for it, starting that app from the controller's context. If no app resolves the
 * intent, a toast asks the user to download a browser. The dialog offers no way past the update,
 * so leaving the app happens through this browser or the exit button.
 */
package com.galvolin.engine;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

class OpenBrowserClickListener implements DialogInterface.OnClickListener {
    final ShowNewVersionRunnable outer;
    final String url;

    OpenBrowserClickListener(ShowNewVersionRunnable outer, String url){
        this.outer = outer;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            // Resolving first avoids starting an intent that nothing handles; the second resolve
            // only feeds the debug logs.
            if (intent.resolveActivity(GalvolinController.getInstance().getContext().getPackageManager()) != null) {
                ComponentName cn = intent.resolveActivity(GalvolinController.getInstance().getContext().getPackageManager());
                Debug.d("onConfigurationChanged: " + cn);
                Debug.d("onConfigurationChanged: " + cn.getClassName());
                Debug.d("onConfigurationChanged: " + cn.getPackageName());
                GalvolinController.getInstance().getContext().startActivity(intent);
            } else {
                Toast.makeText(GalvolinController.getInstance().getContext(), "请下载浏览器", Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException ant){
            Debug.w(ant);
        }
    }
}
