/*
 * A draggable floating button built on a PopupWindow, shared as one instance that is shown over
 * the controller's current Activity. Touches go through the interceptor: a drag moves the window
 * under the finger, a release after a drag snaps it to the nearer side edge, and a tap either
 * restores a shrunken window or starts the activity and hides the message icon. Each release calls
 * scheduleHide, whose delayed message has minimize shrink the window to half size and save its
 * position, which show reads back later. posX, posY and state are shared by all of these paths.
 */
package floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.milevio.DisplayUtil;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.ui.user.OriginalUserCenterWebActivity;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

public class FloatWindow extends PopupWindow {

    private final String TAG = "FLOAT_WINDOW";

    private int screenWidth;
    private int screenHeight;
    /**
     * Side in pixels of the square window, converted from 40 dp; minimize halves it.
     */
    private int windowSize;

    /**
     * Top-left of the full-size window in screen pixels; -1, set in the constructor and used as
     * the preference default, means no position is known yet.
     */
    private float posX; // 窗口位置
    private float posY; // 窗口位置

    /**
     * Set on every event before the switch, so MOVE and UP measure the current point against downX
     * and downY.
     */
    private float touchRawX; // 当前触摸坐标
    private float touchRawY; // 当前触摸坐标

    private float downX; // 按下坐标
    private float downY; // 按下坐标
    private int touchSlop; // 最小的滑动距离

    private View msgIcon;

    public static final int STATE_NORMAL = 0;
    public static final int STATE_MINIMIZED = 1;
    public static final int STATE_MOVING = 2;
    /**
     * MINIMIZED is set only by minimize; scheduleHide and minimize act only in NORMAL, so a timer
     * firing mid-drag while MOVING does nothing.
     */
    private int state = STATE_NORMAL; // normal, minimized, moving

    private Handler handler;
    private Message hideMessage; // 隐藏消息

    /**
     * Built lazily by getInstance from the controller's context, which must be an Activity or the
     * cast fails; release clears it so the next getInstance builds a new window.
     */
    private static FloatWindow instance;

    public static FloatWindow getInstance() {
        if (instance == null) {
            instance = new FloatWindow((Activity) GalvolinController.getInstance().getContext());
        }
        return instance;
    }

    public FloatWindow(final Context context) {
        super();
        try {
            initSizes(context);
            Debug.d(TAG, "construct");
            Debug.d(TAG, "size: " + windowSize);
            Debug.d(TAG, "touchSlop: " + touchSlop);
            Debug.d(TAG, "width: " + screenWidth + ", height:" + screenHeight);

            // Negative values make show fall back to the saved position or the controller
            // defaults.
            this.posX = -1;
            this.posY = -1;

            // Each delayed message carries the position to shrink at in arg1 and arg2, so minimize
            // uses the origin captured when the timer was set.
            this.handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    FloatWindow.this.minimize(msg.arg1, msg.arg2);
                }
            };

            LayoutInflater inflater = LayoutInflater.from(context);
            final ConstraintLayout view = (ConstraintLayout) inflater.inflate(
                    TR.layout.gg_float_layout, null);

            view.setMinimumWidth(windowSize);
            view.setMinimumHeight(windowSize);
            setContentView(view);
            msgIcon = view.findViewById(TR.id.gg_iv_msg);

            setWidth(windowSize);
            setHeight(windowSize);
            // Not focusable and not outside-touchable, so touches beyond the small window still
            // reach the Activity.
            setFocusable(false);
            ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
            setBackgroundDrawable(drawable);
            setOutsideTouchable(false);
            setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returns true in every case, so the window consumes every event it receives.
                    try {
                        FloatWindow.this.touchRawX = event.getRawX();
                        FloatWindow.this.touchRawY = event.getRawY();
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Debug.d(TAG, "ACTION_DOWN");
                                downX = event.getRawX();
                                downY = event.getRawY();
                                break;

                            case MotionEvent.ACTION_MOVE:
                                float x = downX - touchRawX;
                                float y = downY - touchRawY;
                                // A drag starts once either axis moved at least touchSlop, the
                                // same test that makes the release a move rather than a tap.
                                if (Math.abs(x) >= touchSlop || Math.abs(y) >= touchSlop) {
                                    state = STATE_MOVING;
                                    // A touch within half a window of the top pins it to the top
                                    // edge: with windowSize 120, a touch at y 40 gives posY 0.
                                    if (touchRawY < windowSize * 1.0 / 2) {
                                        // 上边沿
                                        posX = (float) (event.getRawX() - windowSize * 1.0 / 2);
                                        posY = 0;

                                    } else if (touchRawY > screenHeight - windowSize * 1.0 / 2) {
                                        // 下边沿
                                        posX = (float) (event.getRawX() - windowSize * 1.0 / 2);
                                        // With screenHeight 1920 and windowSize 120, a touch near
                                        // the bottom gives posY 1800.
                                        posY = screenHeight - windowSize;
                                    } else {
                                        // 中间
                                        posX = (float) (event.getRawX() - windowSize * 1.0 / 2);
                                        // Centres the window under the finger: a touch at (500,
                                        // 900) with windowSize 120 gives (440, 840).
                                        posY = (float) (event.getRawY() - windowSize * 1.0 / 2);
                                    }
                                    Debug.d(TAG, "ACTION_MOVE, " + posX + ", " + posY);
                                    update((int) posX, (int) posY);
                                }
                                break;

                            // Every release, tap or drag, ends by rescheduling the shrink; after a
                            // restore tap the state is back to NORMAL, so a new timer is queued.
                            case MotionEvent.ACTION_UP:
                                Debug.d(TAG, "ACTION_UP, " + posX + "," + posY + ", status: " + state);
                                x = downX - touchRawX;
                                y = downY - touchRawY;
                                if (Math.abs(x) < touchSlop && Math.abs(y) < touchSlop) {// 点击状态
                                    Debug.d(TAG, "is click");
                                    if (state == STATE_MINIMIZED) {
                                        Debug.d(TAG, "is minimize, normalize ");
                                        // posX and posY still hold the full-size origin minimize
                                        // was given, and update(x, y) resets the size to
                                        // windowSize, which undoes the shrink.
                                        update((int) posX, (int) posY);
                                        state = STATE_NORMAL;
                                    } else {
                                        context.startActivity(new Intent(context, OriginalUserCenterWebActivity.class));
                                        hideIcon();
                                    }
                                } else {// 移动状态
                                    Debug.d(TAG, "is move-end");
                                    state = STATE_NORMAL;
                                    // Snaps to the nearer side: with screenWidth 1080 and
                                    // windowSize 120, a release at x 700 gives posX 960.
                                    if (touchRawX < screenWidth * 1.0 / 2) {
                                        posX = 0;
                                    } else {
                                        posX = screenWidth - windowSize;
                                    }
                                    // Vertical position follows the release point with no top or
                                    // bottom clamp here.
                                    posY = (float) (event.getRawY() - windowSize * 1.0 / 2);

                                    update((int) posX, (int) posY);
                                }

                                // 延时缩小
                                scheduleHide();
                                break;
                        }
                    } catch (Exception e) {
                        // Errors are logged and the event is still reported as handled.
                        Debug.w(TAG, e);
                    }

                    return true;
                }
            });

        } catch (Exception e) {
            // Construction errors are logged rather than thrown, so getInstance can still return a
            // window whose setup stopped partway.
            Debug.w(TAG, "init error");
            Debug.w(TAG, e);
        }
    }

    protected void initSizes(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop(); // 最小的滑动距离
        this.windowSize = DisplayUtil.dp2px(40);
    }

    private void minimize(int originX, int originY) {
        try{
            // Runs only for a visible window in NORMAL state; a later tap or drag changes the
            // state or replaces the queued message.
            if (state == STATE_NORMAL && isShowing()) {
                Debug.d(TAG, "minimize");
                // Dismisses and shows again at the origin from the message, then shrinks in place.
                instance.dismiss();
                instance.showAtLocation(((Activity) GalvolinController.getInstance().getContext()).getWindow().getDecorView(), Gravity.NO_GRAVITY, originX,
                        originY);

                // 改变其大小
                if (isLeftSide()) {
                    update(originX, originY, windowSize / 2, windowSize / 2);
                } else {
                    // On the right side the half-size window is shifted right by half: posX 960
                    // and windowSize 120 give x 1020, width 60, so its right edge stays at 1080.
                    update(originX + windowSize / 2, originY, windowSize / 2, windowSize / 2);
                }

                state = STATE_MINIMIZED;

                // Saves posX and posY, not the shifted x, so a restore places the full window
                // where it was.
                savePosition(GalvolinController.getInstance().getContext());
            }
        }catch (Exception e){
            Debug.w(TAG, e);
        }

    }

    /**
     * Both overloads end up resizing, so every move and restore through this one brings the window
     * back to full windowSize.
     */
    @Override
    public void update(int x, int y) {
        update(x, y, windowSize, windowSize);
    }

    @Override
    public void update(int x, int y, int width, int height) {
        // Passes force true so the position and size are applied even when they seem unchanged.
        super.update(x, y, width, height, true);
    }

    public void hide() {
        try{
            if (instance != null && isShowing()) {
                Debug.d(TAG, "hide");
                // Resets to full size at the stored position before dismissing.
                update((int) posX, (int) posY);
                Debug.d(TAG, "window dismiss");
                instance.dismiss();
            }
        }catch (Exception e){
            Debug.w(TAG, e);
        }
    }

    protected void loadPosition(Context context) {
        Debug.d(TAG, "loadFloatWindowPosition");
        // Same file and keys that savePosition writes; -1 comes back when nothing is saved.
        SharedPreferences mSharedPreferences = context.getSharedPreferences("MILEVIO_FLOAT_WINDOW", Context.MODE_PRIVATE);
        this.posX = mSharedPreferences.getInt("FLOAT_WINDOW_X", -1);
        this.posY = mSharedPreferences.getInt("FLOAT_WINDOW_Y", -1);
    }

    public void hideIcon() {
        // The visibility change is posted through the controller's post2Main thread helper rather
        // than applied here; GONE also removes the icon from layout.
        GalvolinController.getInstance().post2MainThread(new Runnable() {
            @Override
            public void run() {
                msgIcon.setVisibility(View.GONE);
            }
        });
    }

    protected void savePosition(Context context) {
        Debug.d(TAG, "recordFloatWindowPosition");

        SharedPreferences mSharedPreferences = context.getSharedPreferences("MILEVIO_FLOAT_WINDOW", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("FLOAT_WINDOW_X", (int) posX);
        editor.putInt("FLOAT_WINDOW_Y", (int) posY);
        // apply queues the write without waiting for it to reach storage.
        editor.apply();
    }

    public void adjustToScreen(final Context context) {
        // 分辨率变化时，调整窗口位置
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Rescales in proportion only when the size changed: posX 960 on width 1080 becomes about
        // 1706.7 on width 1920, then clamps to width minus windowSize if it overflows.
        if (screenWidth != this.screenWidth || screenHeight != this.screenHeight) {
            Debug.d(TAG, "屏幕尺寸变化，更新位置信息");
            float beforeWidth = this.screenWidth;
            float beforeHeight = this.screenHeight;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;

            // An unknown position (-1) is left unscaled so show still loads or initialises it.
            if (this.posX >= 0 && this.posY >= 0) {
                this.posX = this.posX / beforeWidth * screenWidth;
                this.posY = this.posY / beforeHeight * screenHeight;

                if (this.posX > screenWidth - windowSize) {
                    this.posX = screenWidth - windowSize;
                }
                if (this.posY > screenHeight - windowSize) {
                    this.posY = screenHeight - windowSize;
                }
                if (isShowing()) {
                    update((int) this.posX, (int) this.posY);
                }
            }
        }
    }

    protected boolean isLeftSide() {
        // The exact middle counts as the left side.
        if ((posX > screenWidth * 1.0 / 2))
            return false;
        else
            return true;
    }

    public void scheduleHide() {
        if (state == STATE_NORMAL && isShowing()) {
            // Drops any pending shrink so only the timer from the latest release fires, four
            // seconds later.
            this.handler.removeMessages(0);
            hideMessage = handler.obtainMessage();
            hideMessage.what = 0;
            hideMessage.arg1 = (int) posX;
            hideMessage.arg2 = (int) posY;
            this.handler.sendMessageDelayed(hideMessage, 4000); // 延时 4 秒
        }
    }

    /**
     * The handler is cleared here, so this window is not meant to be used again; getInstance
     * builds a new one because instance is also cleared.
     */
    public void release() {
        handler.removeMessages(0);
        dismiss();
        hideMessage = null;
        handler = null;
        instance = null;
    }

    public void show() {
        try{
            if (!instance.isShowing()) {
                Debug.d(TAG, "show");

                // 根据分辨率调整位置
                adjustToScreen(GalvolinController.getInstance().getContext());

                // Position sources in order: the held position, then saved preferences, then the
                // controller's defaults.
                if (this.posX < 0 || this.posY < 0) {
                    Debug.d(TAG, "尝试读取历史位置");
                    loadPosition(GalvolinController.getInstance().getContext());
                    if (this.posX < 0 || this.posY < 0) {
                        Debug.d(TAG, "无历史位置, 尝试通过 API 获取或进行初始化");

                        if (GalvolinController.getInstance().getShowLeft()) {
                            Debug.d(TAG, "API 设定浮窗初始位置置于左侧");
                            this.posX = 0;
                        } else {
                            this.posX = screenWidth;
                        }
                        // showY is accepted only within 0 to screenHeight minus half a window;
                        // with screenHeight 1920 and windowSize 120 that is 0 to 1860, otherwise
                        // posY becomes 960.
                        if (GalvolinController.getInstance().getShowY() >= 0 && GalvolinController.getInstance().getShowY() <= screenHeight - windowSize * 1.0 / 2) {
                            this.posY = GalvolinController.getInstance().getShowY();
                        } else {
                            this.posY = (float) (screenHeight * 1.0 / 2);
                        }
                    }
                }
                Debug.d(TAG, "浮窗位置, X: " + this.posX + ", Y: " + this.posY);
                // With NO_GRAVITY on the decor view, the two values are the top-left offset in
                // screen pixels.
                instance.showAtLocation(((Activity) GalvolinController.getInstance().getContext()).getWindow().getDecorView(), Gravity.NO_GRAVITY, (int) posX, (int) posY);
            }
        }catch (Exception e){
            Debug.w(TAG, e);
        }

    }

    public void showIcon() {
        GalvolinController.getInstance().post2MainThread(new Runnable() {
            @Override
            public void run() {
                msgIcon.setVisibility(View.VISIBLE);
            }
        });
    }

}
