/*
 * Represents one scheduled order status check for a DelayQueue: it holds the order id, how many
 * checks have been made, and the wall-clock time when it becomes due. Both the queue ordering and
 * the remaining delay are derived from that due time.
 */
package com.galvolin.engine.track;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class OrderStatusCheckTask implements Delayed {
    protected String orderId;
    protected int counter;
    private final long dueTime;

    public OrderStatusCheckTask(String orderId, int counter, long delay, TimeUnit unit) {
        this.counter = counter;
        this.orderId = orderId;
        // A negative delay is clamped to zero, so the task is due at once. For example, delay 60
        // in SECONDS gives now plus 60000 ms.
        dueTime = System.currentTimeMillis() + unit.toMillis(delay > 0 ? delay : 0);
    }

    public int getCounter() {
        return counter;
    }

    @Override
    public int compareTo(Delayed delayed) {
        OrderStatusCheckTask task = (OrderStatusCheckTask) delayed;
        return Long.compare(this.dueTime, task.dueTime);
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(dueTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public String toString() {
        return "OrderStatusTrackTask{" +
                "orderId='" + orderId + '\'' +
                ", counter=" + counter +
                ", time=" + dueTime +
                '}';
    }
}
