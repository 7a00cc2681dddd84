/*
 * Handles the confirm button of the shared prompt dialog by stopping the anti-addiction loop,
 * opening the prompt's target activity and releasing the dialog so the next prompt is built anew.
 */
package com.galvolin.heartbeat;

import android.content.DialogInterface;
import android.content.Intent;

class ActivityLaunchListener implements DialogInterface.OnClickListener {
    final ShowDialogTask task;

    ActivityLaunchListener(ShowDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        task.manager.stopAntiAddictionCheckLoop();
        Intent intent = new Intent(task.context, task.activityClass);
        intent.putExtra("openReturnButton", false);
        task.context.startActivity(intent);
        task.manager.showDialog.dismiss();
        task.manager.showDialog = null;
    }
}
