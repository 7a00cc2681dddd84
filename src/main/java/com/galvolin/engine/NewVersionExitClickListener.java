/*
 * Exit button of the new-version dialog. It posts the delayed app exit to the main thread instead
 * of exiting inside the click callback.
 */
package com.galvolin.engine;

import android.content.DialogInterface;

import com.galvolin.engine.controller.GalvolinController;

class NewVersionExitClickListener implements DialogInterface.OnClickListener {
    final ShowNewVersionRunnable outer;

    NewVersionExitClickListener(ShowNewVersionRunnable outer){
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GalvolinController.getInstance().post2MainThread(new NewVersionExitRunnable(this));
    }
}
