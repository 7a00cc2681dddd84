/*
 * Shows server messages as swipeable pages: a JSON array from the intent extra "data" becomes one
 * NotifyFragment per message, plus a row of indicator dots. Each message flagged for reporting is
 * reported the first time its page is shown. Closing by the close button, the confirm button or
 * back goes through onCloseRequested. That method also asks the controller to exit when any
 * message was not cancelable.
 */
package com.galvolin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.network.ReportEventRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyActivity extends FragmentActivity {

    /**
     * Reads the outer fragments array directly, so it must only be attached after setupMessages
     * has filled that array.
     */
    public class MessagePagerAdapter extends FragmentPagerAdapter {

        public MessagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments[pos];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }
    }

    protected ViewPager viewPager;
    protected LinearLayout indicatorLayout;
    protected Button closeButton;
    protected Button confirmButton;
    protected MessagePagerAdapter pagerAdapter;

    /**
     * messages and fragments are parallel arrays: index i in each, and child i of the indicator
     * layout, belong to page i.
     */
    private MessageItem[] messages;
    private NotifyFragment[] fragments;
    private int currentPage = 0;
    /**
     * Stays true only when every message is cancelable.
     */
    private boolean allCancelable = true;

    /**
     * One non-cancelable message is enough to make closing request an exit through the controller.
     * In every case the activity finishes.
     */
    protected void onCloseRequested() {
        Debug.i("cancel??" + allCancelable);
        if (!allCancelable) {
            GalvolinController.getInstance().requestExitContext();
        }
        finish();
    }

    public static class MessageItem implements Serializable {
        public int id = 0;
        public String subject = "";
        public String content = "";
        public String url = "";
        public boolean reportFlag = false;
        public boolean cancelable = true;
        public String action = "";
        public String buttonName = "";

        public MessageItem() {
        }

        /**
         * Fields are read in order with getters that throw on a missing or mistyped key, so
         * parsing stops at the first bad field. Later fields keep their defaults. Example: a
         * missing "url" leaves url, reportFlag, cancelable, action and buttonName at their
         * defaults, so the message stays cancelable.
         */
        public MessageItem(JSONObject messageJson) {
            try {
                id = messageJson.getInt("id");
                subject = messageJson.getString("subject");
                content = messageJson.getString("content");
                url = messageJson.getString("url");
                reportFlag = messageJson.getBoolean("report");
                cancelable = messageJson.getBoolean("cancelable");
                action = messageJson.getString("action");
                buttonName = messageJson.getString("btn_name");
            } catch (JSONException e) {
                Debug.w(e);
            }
        }

        @Override
        public String toString() {
            return "MessageEvent [eventId=" + id + ", subject=" + subject + ", "
                    + "content=" + content + ", url=" + url + ", report=" + reportFlag + ", "
                    + "cancelable=" + cancelable + ", action=" + action + ", buttonName=" + buttonName + "]";
        }
    }

    /**
     * Both outcomes are only logged, and nothing is retried.
     */
    static class ReportEventTask extends ReportEventRequest {

        public ReportEventTask(int id) {
            super(id);
        }

        @Override
        protected void onReportFailed(int code, String msg) {
            Debug.i("reportEvent " + code);
        }

        @Override
        protected void onReportSucceeded(JSONObject result) {
            Debug.i("reportEvent " + result.toString());
        }
    }

    /**
     * The flag is cleared before the request is sent, so each message is sent at most once per
     * activity even when its page is revisited. A failed report is not sent again.
     */
    protected void reportMessage(MessageItem msg) {
        if (msg.reportFlag) {
            msg.reportFlag = false;
            ReportEventTask task = new ReportEventTask(msg.id);
            task.connect();

        }
    }

    /**
     * Builds all pages and dots in one pass over the array, then wires the pager. A parsing or
     * lookup exception, or a result with no pages, finishes the activity instead.
     */
    protected void setupMessages(String messagesData) {
        try {
            viewPager = findViewById(TR.id.gg_vp);
            indicatorLayout = findViewById(TR.id.gg_indicator);
            closeButton = findViewById(TR.id.gg_btn_close);
            confirmButton = findViewById(TR.id.gg_btn_confirm);
            // The confirm button is wired before parsing, so it works the same as close.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCloseRequested();
                }
            });
            JSONArray messageArray = new JSONArray(messagesData);
            List<MessageItem> messages = new ArrayList<MessageItem>();
            List<NotifyFragment> fragments = new ArrayList<NotifyFragment>();
            boolean allCancelable = true;
            for (int i = 0; i < messageArray.length(); i++) {
                JSONObject messageJson = messageArray.getJSONObject(i);
                // A "game_event" entry holds a JSON array as a string in "content", and each
                // element becomes its own page, using type, url and title. These pages are always
                // cancelable, never reported, and get a fixed button label. Bad content is logged,
                // and only that entry's remaining elements are skipped.
                if ("game_event".equals(messageJson.optString("action", ""))) {
                    String content = messageJson.optString("content", "[]");
                    try {
                        JSONArray contentArray = new JSONArray(content);
                        for (int j = 0; j < contentArray.length(); j++) {
                            JSONObject messageContentJson = contentArray.getJSONObject(j);
                            MessageItem message = new MessageItem();
                            message.action = messageContentJson.optString("type", "");
                            message.url = messageContentJson.optString("url", "");
                            message.subject = messageContentJson.optString("title", "");
                            message.reportFlag = false;
                            message.cancelable = true;
                            message.buttonName = "确定";
                            messages.add(message);
                            fragments.add(new NotifyFragment(message));
                            // The non-short-circuit & still keeps a running AND: once any message
                            // is non-cancelable the result stays false.
                            allCancelable = allCancelable & message.cancelable;
                            View view = new View(this);
                            view.setBackgroundResource(TR.drawable.gg_circle_indicator);
                            view.setEnabled(false);
                            // Dots are 30 by 30 pixels. The first gets no left margin, and every
                            // later one gets 10, so the spacing sits only between dots.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(30, 30);
                            if (fragments.size() > 1) {
                                layoutParams.leftMargin = 10;
                            }
                            indicatorLayout.addView(view, layoutParams);
                        }
                    } catch (JSONException ex) {
                        Debug.w(ex);
                    }
                } else {
                    // Every other action is parsed field by field by the MessageItem constructor.
                    MessageItem message = new MessageItem(messageJson);
                    messages.add(message);
                    fragments.add(new NotifyFragment(message));
                    allCancelable = allCancelable & message.cancelable;
                    View view = new View(this);
                    view.setBackgroundResource(TR.drawable.gg_circle_indicator);
                    view.setEnabled(false);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(30, 30);
                    if (fragments.size() > 1) {
                        layoutParams.leftMargin = 10;
                    }
                    indicatorLayout.addView(view, layoutParams);
                }
            }
            // The fields are replaced only when the whole array was processed without an
            // exception.
            this.messages = messages.toArray(new MessageItem[0]);
            this.fragments = fragments.toArray(new NotifyFragment[0]);
            this.allCancelable = allCancelable;
        } catch (Exception ex) {
            Debug.w(ex);
            finish();
            return;
        }
        // No pages (e.g. an empty game_event list): nothing to show.
        if (fragments.length == 0) {
            finish();
            return;
        }
        pagerAdapter = new MessagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        currentPage = 0;
        // Page 0 starts selected, so its dot is enabled by hand before any pager callback runs.
        indicatorLayout.getChildAt(0).setEnabled(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseRequested();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The highlight moves on every scroll callback to the given position, which is the
                // leftmost visible page. In the middle of a swipe it follows that page, and
                // currentPage keeps the last one so it can be switched off next time.
                indicatorLayout.getChildAt(currentPage).setEnabled(false);
                indicatorLayout.getChildAt(currentPage).setBackgroundResource(TR.drawable.gg_circle_indicator);
                indicatorLayout.getChildAt(position).setEnabled(true);
                indicatorLayout.getChildAt(position).setBackgroundResource(TR.drawable.gg_circle_indicator_selected);
                currentPage = position;
            }

            @Override
            public void onPageSelected(int position) {
                Debug.d("onPageSelected " + position + " r = " + messages[position].reportFlag);
                // Reporting is keyed to page selection, not to scrolling.
                reportMessage(messages[position]);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(0);
        // Page 0 is already current, so it is reported directly here rather than through the
        // selection listener.
        reportMessage(messages[0]);
    }

    @Override
    public void onBackPressed() {
        // Back acts like the close button, including the exit request for non-cancelable messages.
        onCloseRequested();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TR.layout.gg_notify_activity);
        // The JSON array of messages arrives as a string extra under "data".
        String content = getIntent().getStringExtra("data");
        setupMessages(content);
    }

    @Override
    protected void onDestroy() {
        // Logs whether all messages were cancelable as the activity is destroyed.
        Debug.i("Notify Activity onDestroy" + allCancelable);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent's "data" is not read, so an already running instance keeps its current
        // pages.
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
