/*
 * Lifecycle log entry that adds an event type and a millisecond timestamp to LogItem's key-value
 * map, and converts that time to and from "yyyy-MM-dd HH:mm:ss" text in the device's default time
 * zone.
 */
package lifecycle;

import com.galvolin.utils.Debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LifeCycleItem extends LogItem {
    private String type;
    private long timestamp;

    /**
     * Leaves type null and timestamp 0 until the setters fill them, as LifeCycleLogDb does when it
     * reads a row back.
     */
    public LifeCycleItem() {
        // constructor default
    }

    public LifeCycleItem(String name) {
        this.type = name;
        this.timestamp = System.currentTimeMillis();
    }

    public LifeCycleItem(String name, long timestamp) {
        this.type = name;
        this.timestamp = timestamp;
    }

    public String formatTime() {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return sdf.format(date);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            // parse reads only the leading pattern, so a trailing fraction such as ".0" from the
            // stored Timestamp text is ignored and sub-second precision is lost. On failure the
            // previous timestamp is kept.
            Date date = sdf.parse(timestamp);
            this.timestamp = date.getTime();
        } catch (Exception e) {
            Debug.w("LifeCycleItem");
            Debug.w(e);
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimestampSeconds() {
        // Integer division truncates, so 1999 ms gives 1.
        return timestamp / 1000;
    }
}
