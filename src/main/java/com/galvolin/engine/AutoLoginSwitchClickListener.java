/*
 * Click handler for the switch button on the auto-login loading dialog. It abandons the pending
 * token login and sends the user to manual login.
 */
package com.galvolin.engine;

import android.app.Dialog;
import android.view.View;

import com.galvolin.network.LoginWithTokenRequest;

class AutoLoginSwitchClickListener implements View.OnClickListener {
    final AutoLoginRunnable outer;
    final LoginWithTokenRequest request;
    final Dialog dialog;

    AutoLoginSwitchClickListener(AutoLoginRunnable outer, LoginWithTokenRequest request, Dialog dialog){
        this.outer = outer;
        this.request = request;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Interrupting first makes the delay thread skip connect if its one-second wait has not
        // yet ended.
        request.interrupt();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        GalvolinPlatform.requestLogout(null);
        outer.outer.loginByMileVio(outer.handler);
    }
}
