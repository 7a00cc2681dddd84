/*
 * Ties the heartbeat and the anti-addiction loop to foreground state through AndroidX lifecycle
 * callbacks. ON_STOP stops both, and ON_START asks the controller to start both again. Each
 * handler catches and logs any exception, so a lifecycle event never throws from here.
 */
package com.galvolin.heartbeat;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

/**
 * app 进程前后台观察者
 * 用于在app前后台时，发送暂停、恢复心跳操作
 */
public class ApplicationObserver implements LifecycleObserver {

    // 程序切换到了后台
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onBackground() {
        try {

            Debug.d("Application", "onBackground");

            GalvolinController controller = GalvolinController.getInstance();

            if (controller != null) {

                // Each manager is checked for null on its own, so a missing one does not stop the
                // other from being stopped.
                if (controller.heartbeatManager != null) {
                    controller.heartbeatManager.stopHeartbeat();
                }

                if (controller.antiAddictionManager != null) {
                    controller.antiAddictionManager.stopAntiAddictionCheckLoop();
                }

            }

        } catch (Exception e) {
            Debug.w(e);
        }


    }

    // 程序切换到了前台
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onForeground() {

        Debug.d("Application", "onForeground");

        try {

            GalvolinController controller = GalvolinController.getInstance();

            if (controller != null) {

                controller.startHeartbeat();

                controller.startAntiAddictionCheck();
            }

        } catch (Exception e) {
            Debug.w(e);
        }

    }

}
