/*
 * Carries one check's inputs onto a worker thread. run builds an AntiAddictionCheckRequest and
 * connects it, and that request reads manager and context back from this task to raise dialogs.
 */
package com.galvolin.heartbeat;

import android.content.Context;

class AntiTimeCheckTask implements Runnable {
    final AntiAddictionManager manager;
    final String token;
    final String userId;
    final String appId;
    final String channelId;
    final Context context;

    AntiTimeCheckTask(AntiAddictionManager manager, String token, String userId, String appId, String channelId, Context context) {
        this.manager = manager;
        this.token = token;
        this.userId = userId;
        this.appId = appId;
        this.channelId = channelId;
        this.context = context;
    }

    @Override
    public void run() {
        new AntiAddictionCheckRequest(this, token, userId, appId, channelId).connect();
    }
}
