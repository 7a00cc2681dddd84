/*
 * Retry button of the version-check error dialog. It walks back through the runnable, the handler
 * and the check thread to the platform, then starts a fresh version check with the controller's
 * context as the activity.
 */
package com.galvolin.engine;

import android.app.Activity;
import android.content.DialogInterface;

import com.galvolin.engine.controller.GalvolinController;

class CheckErrorRetryClickListener implements DialogInterface.OnClickListener {
    final ShowCheckErrorRunnable outer;
    CheckErrorRetryClickListener(ShowCheckErrorRunnable outer){
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer.outer.outer.outer.checkVersion(true, (Activity) GalvolinController.getInstance().getContext());
    }
}
