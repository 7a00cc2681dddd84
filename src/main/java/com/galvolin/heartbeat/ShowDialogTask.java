/*
 * Shows the shared prompt dialog for one check result on the thread it is posted to, building it
 * with its message and a confirm button that opens the target activity.
 */
package com.galvolin.heartbeat;

import android.app.AlertDialog;
import android.content.Context;

import com.galvolin.utils.TR;

class ShowDialogTask implements Runnable {
    final AntiAddictionManager manager;
    final Context context;
    final String message;
    final Class activityClass;

    ShowDialogTask(AntiAddictionManager manager, Context context, String message, Class activityClass) {
        this.manager = manager;
        this.context = context;
        this.message = message;
        this.activityClass = activityClass;
    }

    @Override
    public void run() {
        // Ticks while the prompt shows reuse it; ActivityLaunchListener clears it for the next one.
        if (manager.showDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setMessage(message);
            builder.setPositiveButton(TR.string.gg_identity_confirm, new ActivityLaunchListener(this));
            manager.showDialog = builder.create();
        }

        manager.showDialog.show();
        // Not cancelable, so back presses and outside touches leave it up and only the confirm
        // button moves on.
        manager.showDialog.setCancelable(false);
    }
}
