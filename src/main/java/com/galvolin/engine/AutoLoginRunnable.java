/*
 * Runs on the main thread and chooses between token auto-login and manual login. With a cached
 * user it shows a loading dialog and wires the dialog, the request, the switch listener and the
 * delay thread together, so the switch can cancel before the request connects. Without one it logs
 * out and opens the login screen.
 */
package com.galvolin.engine;

import android.app.Dialog;
import android.view.View;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.event.handler.UserLoginHandler;
import com.galvolin.utils.TR;

class AutoLoginRunnable implements Runnable {             // 若登陆过 则进行自动登录
    final GalvolinPlatform outer;
    final UserLoginHandler handler;

    AutoLoginRunnable(GalvolinPlatform outer, UserLoginHandler loginHandler){
        this.outer = outer;
        this.handler = loginHandler;
    }

    @Override
    public void run() {
        User user = GalvolinController.getInstance().getUserSession().getCachedUser();
        if (user != null) {
            final Dialog d = new Dialog(GalvolinController.getInstance().getContext(), TR.style.tivic_fullscreen_transparent_dialog);
            AutoLoginRequest autoRequest = new AutoLoginRequest(this, user.getUserId(), user.getToken(), d);
            // The loading dialog built here replaces the request's own progress dialog.
            autoRequest.enableProgressDialog(false);
            d.setContentView(TR.layout.gg_login_loading);
            View iv = d.findViewById(TR.id.gg_btn_switch);
            iv.setOnClickListener(new AutoLoginSwitchClickListener(this, autoRequest, d));// 可关闭自动登录
            // Not cancellable, so the dialog closes only through the request's markFinished or
            // through the switch button.
            d.setCancelable(false);
            d.show();
            new AutoLoginDelayThread(this, autoRequest).start();
        } else {
            GalvolinPlatform.requestLogout(null);
            outer.loginByMileVio(handler);
        }
    }
}
