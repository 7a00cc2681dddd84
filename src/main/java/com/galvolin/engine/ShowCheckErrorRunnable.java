/*
 * Builds and shows, on the main thread, the blocking dialog for a failed version check, with retry
 * and exit buttons.
 */
package com.galvolin.engine;

import android.app.AlertDialog;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.network.NetworkCode;
import com.galvolin.utils.TR;
import com.galvolin.utils.GalvolinString;

class ShowCheckErrorRunnable implements Runnable {
    final VersionCheckHandler outer;
    final int errCode;
    final String errMsg;

    ShowCheckErrorRunnable(VersionCheckHandler outer, int errCode, String errMsg){
        this.outer = outer;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    @Override
    public void run() {
        String title = GalvolinString.update_check_title_net_error;
        String message;
        // A missing network or a timeout gets the generic network message. Any other failure shows
        // the server text and code; for example, code 500 with errMsg "server" gives the failed
        // text followed by " server(500)".
        if(errCode == NetworkCode.NETWORK_NOT_AVAILABLE || errCode == NetworkCode.NETWORK_TIMED_OUT){
            message = GalvolinString.update_check_content_net_error;
        } else {
            message = GalvolinString.update_check_content_failed + " " + errMsg + "(" + errCode + ")";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(GalvolinController.getInstance().getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // Not cancellable, so the user must choose. Retry starts a fresh check, and if that also
        // fails, another dialog like this is shown; exit ends the app after one second.
        builder.setCancelable(false);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(TR.string.gg_update_retry, new CheckErrorRetryClickListener(this));

        builder.setNegativeButton(TR.string.gg_update_exit, new CheckErrorExitClickListener(this));

        builder.create().show();
    }
}
