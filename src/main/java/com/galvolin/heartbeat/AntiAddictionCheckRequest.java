/*
 * Turns the result of one user-status check into UI. Failure codes are mapped to a bind prompt, an
 * identity prompt or a blocking dialog, and success sends a one-time notification. Every dialog
 * goes through AntiAddictionManager, which posts the dialog work to the main thread, so these
 * callbacks never touch views themselves.
 */
package com.galvolin.heartbeat;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.network.CheckUserStatusRequest;
import com.galvolin.network.NetworkCode;
import com.galvolin.ui.IdentityAuthenticationActivity;
import com.galvolin.ui.TouristsBindActivity;
import com.galvolin.utils.Debug;

import config.AppConfig;

class AntiAddictionCheckRequest extends CheckUserStatusRequest {
    final AntiTimeCheckTask task;

    AntiAddictionCheckRequest(AntiTimeCheckTask task, String token, String userId, String appId, String channelId) {
        super(token, userId, null, null);
        this.task = task;
    }

    @Override
    protected void onCheckUserStatusFailed(int status, String msg) {
        try {
            // Codes not listed fall to default and change nothing, so the loop simply checks again
            // on its next tick.
            switch (status) {

                case NetworkCode.BIND_ACCOUNT:
                    Debug.i("AntiAddictionManager", "to TouristsBind");
                    task.manager.showActivityDialog(task.context, TouristsBindActivity.class, msg);
                    break;


                case NetworkCode.TOAST_ANTI_ADDICTION:
                    // On a third platform this status shows no prompt at all.
                    if (!GalvolinController.getInstance().isThirdPlatform()) {
                        Debug.i("AntiAddictionManager", "to IdentityAuthentication");
                        task.manager.showActivityDialog(task.context, IdentityAuthenticationActivity.class, msg);
                    }
                    break;

                case NetworkCode.CHANNEL_OFFLINE:
                // These three codes share one outcome: a non-cancelable dialog whose button stops
                // checking and ends the process.
                case NetworkCode.ONLINE_TIMEOUT:
                case NetworkCode.FORBID_LOGIN:
                    Debug.i("AntiAddictionManager", "status error， toast and forbidden");
                    task.manager.showForbiddenDialog(task.context, msg);
                    break;

                default:
                    Debug.i("AntiAddictionManager", "do nothing");
                    break;

            }
        } catch (Exception e) {
            Debug.w(e);
        }
    }

    @Override
    protected void onCheckUserStatusSuccess() {
        Debug.d("AntiAddictionManager", "onCheckAntiAddictionSuccess");

        // 仅在首次校验成功时通知一次
        if (!AppConfig.initialized) {
            GalvolinController.getInstance().requestNotify(10);
            AppConfig.initialized = true;
        }
    }
}
