/*
 * Forwards the Application's attach, create and terminate callbacks to GalvolinPlatform, so a
 * game's Application can extend it instead of forwarding them itself.
 */
package com.galvolin.engine;

import android.app.Application;
import android.content.Context;

/**
 * SDK 的 Application 基类：游戏的 Application 继承它（或自行转发下面三个回调）。
 */
public class GalvolinApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        GalvolinPlatform.onApplicationAttachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GalvolinPlatform.onApplicationCreate(this);
    }

    @Override
    public void onTerminate() {
        // Terminate is forwarded before the superclass call, while attach and create forward after
        // it.
        GalvolinPlatform.onApplicationTerminate(this);
        super.onTerminate();
    }
}
