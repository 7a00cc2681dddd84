/*
 * Background thread that waits one second before connecting a token auto-login request.
 */
package com.galvolin.engine;

import com.galvolin.network.LoginWithTokenRequest;
import com.galvolin.utils.Debug;

class AutoLoginDelayThread extends Thread {
    final LoginWithTokenRequest request;
    final AutoLoginRunnable outer;

    AutoLoginDelayThread(AutoLoginRunnable outer, LoginWithTokenRequest request){
        this.outer = outer;
        this.request = request;
    }

    @Override
    public void run(){
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Debug.w(e);
        }

        // The one-second wait lets the switch button interrupt the request first; in that case
        // this thread never connects it.
        if (!request.isInterrupted()) {
            request.connect();
        }
    }
}
