/*
 * Forwards tracking events to trackers built by reflection from the run config, and follows up
 * finished orders with delayed status checks. A FINISH_ORDER event queues a check task. A
 * background thread takes due tasks from a DelayQueue and sends a check request, which either
 * reports a PURCHASE event back through trackEvent or requeues the task with a longer delay. The
 * queue and thread exist only if init loaded at least one tracker, and release stops the thread.
 */
package com.galvolin.engine.track;

import com.galvolin.engine.GalvolinRunConfig;
import com.galvolin.manager.TrackManager;
import com.galvolin.network.CheckOrderRequest;
import com.galvolin.utils.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TrackManagerImpl implements TrackManager {

    private final List<Tracker> trackerList = new ArrayList<Tracker>();

    public static final TimeUnit DEFAULT_DELAY_QUEUE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Both stay null unless init loaded at least one tracker; putOrderStatusCheckTask relies on
     * that null to skip scheduling.
     */
    private DelayQueueThread delayQueueThread;
    private DelayQueue<OrderStatusCheckTask> delayQueue;

    private class DelayQueueThread extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    // take blocks until the earliest task's due time has passed; the interrupt
                    // sent by shutdown ends the wait with InterruptedException, which leaves the
                    // loop.
                    OrderStatusCheckTask task = delayQueue.take();
                    Debug.e("DelayQueue take Element , Order is " + task.getOrderId());
                    requestOrderCheck(task);
                } catch (final InterruptedException e) {
                    Debug.e(e);
                    return;
                }
            }
        }

        protected void shutdown() {
            interrupt();
            try {
                // Waits at most 5000 ms for the loop to exit, so release does not block
                // indefinitely if the thread does not stop.
                join(5000L);
            } catch (final InterruptedException e) {
                Debug.w("TrackManagerImpl-DelayQueue", "Interrupted Exception");
                Debug.w(e);
            }
        }
    }

    /**
     * Counter limit: a first check at counter 1 plus retries at counters 2 and 3, so each order
     * gets at most three checks.
     */
    private static final int STATUS_CHECK_MAX_TIMES = 3;

    /**
     * Delay before the given order status check: 60s for the first, 120s for the second, 300s for the third.
     *
     * @param counter Order status check request times.
     * @return delayTimes
     */
    private long getDelayTime(int counter) {
        switch (counter) {
            case 2:
                return 60 * 2L;
            case 3:
                return 60 * 5L;
            case 1:
            default:
                return 60L;
        }
    }

    private void putOrderStatusCheckTask(String orderId, int counter, long delay) {
        if (delayQueue == null)
            return;
        OrderStatusCheckTask task = new OrderStatusCheckTask(orderId, counter, delay, DEFAULT_DELAY_QUEUE_TIME_UNIT);
        delayQueue.put(task);
    }

    private void requestOrderCheck(final OrderStatusCheckTask task) {
        new CheckOrderRequest(task.getOrderId(), null) {
            @Override
            protected void onCheckOrderFailed(int error_code, String message) {
                Debug.e("Order " + task.getOrderId() + " checked failed "
                        + error_code + "  , msg : " + message);
            }

            @Override
            protected void onCheckOrderSuccess(JSONObject obj) {
                String status = obj.optString("status");
                // Only the two status values "100" and "1000" count as paid. The resulting
                // PURCHASE event goes through trackEvent to every tracker and, since it is not
                // FINISH_ORDER, schedules no further check.
                if(status.equals("100") || status.equals("1000")){
                    Debug.i("Order " + task.getOrderId() + " finished Payment .");
                    trackEvent(new TrackManager.TrackEvent("PURCHASE")
                        .setExtraParams("amount", obj.optString("amount"))
                        .setExtraParams("product_id", obj.optString("product_id"))
                        .setExtraParams("product_name", obj.optString("product_name"))
                        .setExtraParams("product_description",obj.optString("product_description")));
                } else {
                    Debug.i("Order " + task.getOrderId() + " not finished .");

                    int counter = task.getCounter();
                    counter++;
                    // Example: a task with counter 3 becomes 4 here, exceeds the limit and is
                    // dropped; counter 2 becomes 3 and is requeued with 300 seconds.
                    if(counter <= STATUS_CHECK_MAX_TIMES) {
                        putOrderStatusCheckTask(task.getOrderId(), counter, getDelayTime(counter));
                    }
                }
            }
        }.connect();
    }

    @Override
    public void init(GalvolinRunConfig config) {

        for (TrackerConfig tc : config.getTrackerList()) {
            initTracker(tc);
        }

        // Without any tracker no queue or thread is created, so order checks are never scheduled.
        if (trackerList.size() > 0) {
            delayQueue = new DelayQueue<>();
            delayQueueThread = new DelayQueueThread();
            delayQueueThread.start();
        }
    }

    public void initTracker(TrackerConfig tc) {
        try {
            // Loads class <name>Tracker from com.milevio.ads.track, which needs a constructor
            // taking a Map.
            Class<?> c = Class.forName("com.milevio.ads.track." + tc.getName() + "Tracker");
            trackerList.add((Tracker) c.getDeclaredConstructor(
                    Map.class).newInstance(tc.getParams()));
        } catch (Exception e) {
            Debug.e(e);
            throw new RuntimeException("Cannot init this Tracker : "
                    + tc.getName());
        }
    }

    @Override
    public void release() {
        if (delayQueueThread != null) {
            delayQueueThread.shutdown();
        }
    }

    @Override
    public void trackEvent(TrackEvent ev) {
        if (ev.getEventName().equals("FINISH_ORDER")) {
            // Starts the check chain at counter 1 with a 60-second delay, before the event is
            // forwarded to the trackers.
            putOrderStatusCheckTask(ev.getExtraParam("orderId"), 1, getDelayTime(1));
        }
        for (Tracker t : trackerList) {
            t.trackEvent(ev);
        }
    }
}
