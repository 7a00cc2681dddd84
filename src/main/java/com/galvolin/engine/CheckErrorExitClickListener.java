/*
 * Exit button of the version-check error dialog. It posts the delayed app exit to the main thread
 * instead of exiting inside the click callback.
 */
package com.galvolin.engine;

import android.content.DialogInterface;

import com.galvolin.engine.controller.GalvolinController;

class CheckErrorExitClickListener implements DialogInterface.OnClickListener {
    final ShowCheckErrorRunnable outer;

    CheckErrorExitClickListener(ShowCheckErrorRunnable outer){
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GalvolinController.getInstance().post2MainThread(new CheckErrorExitRunnable(this));
    }
}
