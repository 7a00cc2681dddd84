/*
 * Runs the version-check request on a background thread and holds the platform and activity that
 * the response handler uses later.
 */
package com.galvolin.engine;

import android.app.Activity;

class CheckVersionThread extends Thread {
    final GalvolinPlatform outer;
    final Activity activity;

    CheckVersionThread(GalvolinPlatform outer, Activity activity){
        this.outer = outer;
        this.activity = activity;
    }

    @Override
    public void run() {
        new VersionCheckHandler(this).connect();
    }

}
