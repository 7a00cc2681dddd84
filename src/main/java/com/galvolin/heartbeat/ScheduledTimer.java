/*
 * Wraps java.util.Timer so callers supply a listener instead of a TimerTask; each tick runs onTick
 * on the timer's single background thread.
 */
package com.galvolin.heartbeat;

import java.util.Timer;
import java.util.TimerTask;

public class ScheduledTimer {

    public interface TimerListener {
        void onTick();
    }

    private final Timer timer;
    private TimerTask task;
    private TimerListener listener;

    public ScheduledTimer() {

        timer = new Timer();

    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so both managers create a new
     * ScheduledTimer on every start.
     */
    public void cancel() {

        if (timer != null) {
            timer.cancel();
        }

        if (task != null) {
            task.cancel();
        }

    }

    public void schedule(long delay, long period) {

        task = new TimerTask() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onTick();
                }
            }
        };

        timer.schedule(task, delay, period);

    }

    public void setListener(TimerListener listener) {
        this.listener = listener;
    }
}
