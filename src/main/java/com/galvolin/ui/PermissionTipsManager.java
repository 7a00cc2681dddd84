/*
 * Shows a permission hint as a popup across the top of an activity, and removes it one second
 * after being told to. A single lazily created instance holds the current popup and a showing
 * flag. show builds and displays a new popup on the UI thread and sets the flag, and dismiss acts
 * only while the flag is set.
 */
package com.galvolin.ui;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvolin.utils.TR;

import config.AppConfig;

public class PermissionTipsManager {
    protected static PermissionTipsManager instance;

    /**
     * Created on the first call and reused afterwards. The instance holds the popup field that
     * dismiss reads.
     */
    public static PermissionTipsManager getInstance() {
        if (instance == null) {
            instance = new PermissionTipsManager();
        }
        return instance;
    }
    PopupWindow popupWindow;
    boolean tipsShowing = false;
    /**
     * Each call builds a fresh popup and replaces the field, so a later dismiss closes only the
     * most recently shown one. The text comes from AppConfig.permissionTips, or from the
     * gg_permission_tips string resource when that is null.
     */
    public void show(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View tipsLayout = LayoutInflater.from(activity).inflate(TR.layout.gg_dialog_tips, null);
                TextView tvTips = tipsLayout.findViewById(TR.id.gg_tv_tips);
                String tipsInfo = AppConfig.permissionTips;
                if (tipsInfo==null) {
                    tipsInfo = activity.getResources().getString(TR.string.gg_permission_tips);
                }
                tvTips.setText(tipsInfo);
                tipsLayout.measure(0, 0);

                DisplayMetrics dm = activity.getResources().getDisplayMetrics();  //PopupWindow提示栏弹出框的设置
                // Full screen width minus the start padding on both sides, and a fifth of the
                // screen height. For example, a 1080 x 2340 screen with a start padding of 24
                // gives a 1032 x 468 popup.
                int width = dm.widthPixels - tipsLayout.getPaddingStart() * 2;
                int height = dm.heightPixels / 5;
                // 创建提示框并且显示在界面顶部
                popupWindow = new PopupWindow(tipsLayout, width, height);
                popupWindow.setOutsideTouchable(false);
                // Not touchable, so the popup receives no touch events and cannot be closed by
                // tapping it.
                popupWindow.setTouchable(false);
                popupWindow.setBackgroundDrawable(null);
                popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                popupWindow.setAnimationStyle(TR.style.tivic_permission_tips);
                popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
                // Set inside the posted runnable, so a dismiss that runs before this runnable
                // finds the flag still false and does nothing.
                tipsShowing = true;
            }
        });
    }

    /**
     * Clears the flag at once, so repeated calls schedule only one dismissal, then closes the
     * popup after 1000 ms. new Handler() binds to the calling thread's Looper, so this must be
     * called on a thread that has one, such as the UI thread.
     */
    public void dismiss() {
        if (tipsShowing) {
            tipsShowing = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    popupWindow.dismiss();
                }
            }, 1000);
        }
    }
}
