/*
 * Runs the periodic anti-addiction check and shows its outcomes. startAntiAddictionCheckLoop reads
 * the active user's token and id once. A ScheduledTimer then ticks at the configured interval, and
 * each tick starts a new thread running AntiTimeCheckTask, whose request reports back through
 * showActivityDialog or showForbiddenDialog. Those post dialog work to the main thread, where
 * showDialog and forbidDialog are reused while set. stopAntiAddictionCheckLoop cancels and clears
 * the timer, and only then can a later start get past its already-running guard.
 */
package com.galvolin.heartbeat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;
import com.galvolin.utils.DynamicConfig;
import com.galvolin.utils.TR;

/**
 * 防沉迷管理类
 * <p>
 * 职责包括定时检查用户防沉迷状态，弹出提示框，跳转认证页，游客绑定页
 */
public class AntiAddictionManager {

    /**
     * Non-null while the loop runs; the start method returns early on it, and only
     * stopAntiAddictionCheckLoop sets it back to null.
     */
    private ScheduledTimer timer;

    /**
     * Holds only the thread started by the latest tick, so stopping interrupts that one and not
     * earlier checks that are still in flight.
     */
    private Thread checkThread;

    /**
     * Shared with ShowDialogTask and ActivityLaunchListener. Ticks while it shows reuse it; its
     * button clears it, so a later prompt is built with its own message and target activity.
     */
    AlertDialog showDialog;

    /**
     * Built on first use and reused afterwards, so a later forbidden call shows the first dialog
     * with its first message.
     */
    private AlertDialog forbidDialog;


    /**
     * 在主线程显示弹窗，点击弹窗确认按钮后，跳转指定页面
     *
     * @param context context
     * @param cls     class
     * @param message message
     */
    void showActivityDialog(Context context, Class cls, String message) {
        GalvolinController.getInstance().post2MainThread(new ShowDialogTask(this, context, message, cls));
    }

    /**
     * 在主线程显示禁止弹窗，点击确认按钮后停止检测并关闭App
     *
     * @param context context
     * @param message message
     */
    final void showForbiddenDialog(final Context context, final String message) {
        GalvolinController.getInstance().post2MainThread(new Runnable() {

            @Override
            public void run() {

                if (forbidDialog == null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(message);
                    builder.setPositiveButton(TR.string.gg_identity_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // 停止后台防沉迷健康检查
                            stopAntiAddictionCheckLoop();

                            // 关闭弹窗
                            forbidDialog.dismiss();

                            // 关闭App
                            System.exit(0);

                        }
                    });

                    forbidDialog = builder.create();
                }

                // setCancelable(false) keeps back presses and outside touches from dismissing it,
                // so the button, which exits the process, is the only way out.
                forbidDialog.show();
                forbidDialog.setCancelable(false);

            }
        });
    }

    /**
     * 停止后台防沉迷检测
     */
    public void stopAntiAddictionCheckLoop() {

        Debug.d("AntiAddictionManager", "stopAntiAddictionCheckLoop");

        try {
            if (checkThread != null) {
                checkThread.interrupt();
            }
        } catch (Exception e) {
            Debug.w(e);
        }

        try {
            // Reading the field once means the null check and the cancel act on the same timer
            // object.
            ScheduledTimer currentTimer = timer;
            if (currentTimer != null) {
                currentTimer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            Debug.w("AntiAddictionManager", e);
        }

    }

    /**
     * 启动后台防沉迷检测功能
     * 调用这个方法后，会根据实际获得的配置信息定时发送防沉迷校验
     *
     * @param context   上下文
     * @param channelId String 渠道ID
     */
    public void startAntiAddictionCheckLoop(final Context context, final String appId, final String channelId) {

        Debug.d("AntiAddictionManager", "startAntiAddictionCheckLoop");

        try {

            if (timer != null) {
                Debug.d("AntiAddictionManager", "timer already exist");
                return;
            }

            if (!GalvolinController.getInstance().hasActiveUser()) {
                Debug.d("AntiAddictionManager", "active user not exist");
                return;
            }

            // Token and user id are captured once here; ticks keep using them until the loop is
            // stopped and started again.
            final String token = GalvolinController.getInstance().getUserSession().getActiveUser().getToken();
            final String userId = GalvolinController.getInstance().getUserSession().getActiveUser().getUserId();

            // The interval is in seconds and is multiplied by 1000 below to get the timer's
            // milliseconds; a value of 60 gives a check every 60000 ms.
            long checkInterval = DynamicConfig.getIdentityAuthenticationInterval();

            Debug.d("AntiAddictionManager", "checkInterval: " + checkInterval * 1000L + " ms");

            timer = new ScheduledTimer();

            timer.setListener(new ScheduledTimer.TimerListener() {

                @Override
                public void onTick() {

                    try {

                        Debug.d("AntiAddictionManager", "timer is onSchedule...");

                        checkAntiTime(context, token, userId, appId, channelId);

                    } catch (Exception e) {
                        Debug.w("AntiAddictionManager", "timer onSchedule exception: ");
                        Debug.w("AntiAddictionManager", e);
                    }

                }
            });

            // A zero delay makes the first check run at once on the timer's thread, and later
            // checks follow with a fixed delay between tick starts.
            timer.schedule(0, checkInterval * 1000L);

        } catch (Exception e) {

            Debug.w("AntiAddictionManager", e);

        }

    }

    /**
     * 在子线程中请求校验用户防沉迷状态
     *
     * @param context   上下文
     * @param channelId String 渠道ID
     */
    public void checkAntiTime(Context context, String token, String userId, String appId, String channelId) {

        Debug.d("AntiAddictionManager", "checkAntiTime");

        // Each call makes a fresh thread, so a slow request does not hold up the timer thread and
        // several checks can overlap.
        checkThread = new Thread(new AntiTimeCheckTask(this, token, userId, appId, channelId, context));

        checkThread.start();
    }
}
