/*
 * Token login request used for auto-login. When the request finishes it closes the loading dialog.
 * On success it hands the user data to the controller. On failure it logs out and opens the
 * interactive login screen through the platform.
 */
package com.galvolin.engine;

import android.app.Dialog;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.network.LoginWithTokenRequest;

class AutoLoginRequest extends LoginWithTokenRequest {
    final AutoLoginRunnable outer;
    final Dialog dialog;
    AutoLoginRequest(AutoLoginRunnable outer, String userId, String token, final Dialog dialog){
        super(userId, token);
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    protected void markFinished() {
        super.markFinished();
        // Checked with isShowing because the switch button may already have dismissed this dialog.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onLoginFailed(int errCode, String errMsg) {
        // outer.outer is the platform that started auto-login, and outer.handler is the game's
        // login handler.
        GalvolinPlatform.requestLogout(null);
        outer.outer.loginByMileVio(outer.handler);
    }

    @Override
    protected void onLoginSuccess(String userId, String displayName, String loginToken, String thirdPartyName, String thirdPartyUserId) {
        GalvolinController.getInstance().notifyTokenLoginSuccess(userId, displayName, loginToken, thirdPartyName, thirdPartyUserId);
    }
}
