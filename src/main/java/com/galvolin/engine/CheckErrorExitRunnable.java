/*
 * Main-thread step that schedules the app exit 1000 ms after the error dialog's exit button is
 * pressed.
 */
package com.galvolin.engine;

class CheckErrorExitRunnable implements Runnable {
    final CheckErrorExitClickListener outer;

    CheckErrorExitRunnable(CheckErrorExitClickListener outer){
        this.outer = outer;
    }

    @Override
    public void run() {
        GalvolinPlatform.requestAppExit(1000);
    }
}
