/*
 * Main-thread step that schedules the app exit 1000 ms after the new-version dialog's exit button
 * is pressed.
 */
package com.galvolin.engine;

class NewVersionExitRunnable implements Runnable {
    final NewVersionExitClickListener outer;

    NewVersionExitRunnable(NewVersionExitClickListener outer){
        this.outer = outer;
    }

    @Override
    public void run() {
        GalvolinPlatform.requestAppExit(1000);
    }
}
