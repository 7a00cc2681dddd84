/*
 * Hosts the game in one Activity. It calls GalvolinPlatform.init, and on success switches to the
 * main thread, registers the account-change listener and runs initEngine. initEngine creates the
 * engine plugin, places its view under the loading overlay and starts a 30-second fallback that
 * hides the overlay. Lifecycle, result and permission callbacks go to the SDK once isSdkInitCalled
 * is set, and to the plugin once isLoad is set. Static entry points reach the live instance
 * through sInstance and post UI work to mMainHandler. Back goes through the SDK exit dialog, and
 * destroying the task-root instance releases the SDK and ends the process.
 */
package demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tianci.xingkong.R;
import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.event.handler.AccountEventHandler;
import com.galvolin.event.handler.ExitHandler;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;
import layaair.game.Market.GameEngine;
import layaair.game.browser.NotchUtils;

public class MainActivity extends Activity {
	public static final String TAG = "TianCi";
	/**
	 * The plugin and its proxy stay null until initEngine runs, so every later use of mPlugin is
	 * gated by isLoad.
	 */
	private IPlugin mPlugin = null;
    private IPluginRuntimeProxy mProxy = null;
    /**
     * Becomes true only after initEngine has created mPlugin and attached its view. onPause,
     * onResume and onDestroy check it before touching the plugin.
     */
    boolean isLoad = false;
    boolean isExit = false;

    /** GalvolinPlatform.init 是否已成功执行 */
    private boolean isSdkInited = false;

    /**
     * GalvolinPlatform.init 是否已开始调用（无论成败）。
     * 置位后才把生命周期等事件透传给 SDK。
     */
    private boolean isSdkInitCalled = false;

    /**
     * 当前是否处于 resumed 状态。
     * 用于 initEngine() 内补发一次 onResume 给引擎。
     */
    private boolean mResumed = false;

    /** 主线程 Handler，用于把 SDK 回调 / 引擎事件切回主线程操作 UI */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** 启动加载页根视图（对应 R.id.loadView），收起时 visibility=gone */
    private View mLoadView = null;
    /** 启动加载页文案（对应 R.id.loadTips），按加载阶段切换 */
    private TextView mLoadTips = null;
    /** 启动加载页是否已收起（保证只隐藏一次） */
    private boolean mLoadingHidden = false;
    /** 兜底：游戏 JS 在该时长内未回调 notifyGameJsAlive → 强制收起加载页 */
    private static final long LOADING_FALLBACK_MS = 30000L;

    /** 闪屏 dialog，销毁时若仍在显示则关闭 */
    public static SplashDialog mSplashDialog;

    /** 当前 Activity 实例（给静态加载文案方法定位用） */
    private static MainActivity sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 已有任务时再次以 LAUNCHER+MAIN 拉起入口 Activity：直接 finish 自己，回到原 Activity。
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    action != null && action.equals(Intent.ACTION_MAIN)) {
                // This instance also skips the SDK release and process exit in onDestroy, because
                // it is still not the task root there.
                finish();
                return;
            }
        }
        // Set after the duplicate check, so it keeps pointing at the running instance.
        sInstance = this;

        // 全屏窗口设置
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);           // 全屏，状态栏会被隐藏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);              // 由窗口绘制系统栏背景
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);       // 导航栏透明
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 供 JSBridge 使用的 Activity 引用
        JSBridge.mMainActivity = this;

        // The layout must be set before the findViewById calls below. It supplies loadView,
        // loadTips and layout_main, which initEngine later fills.
        setContentView(R.layout.activity_main);

        // 启动加载页
        mLoadView = findViewById(R.id.loadView);
        mLoadTips = findViewById(R.id.loadTips);
        showLoadTips(R.string.loading_init); // 阶段1：初始化SDK
        Log.d(TAG, "t1 " + System.currentTimeMillis());

        // SDK 初始化：成功后注册账号事件并 initEngine。
        initSdk();
	}
	private void initSdk() {
		Log.i(TAG, "→ initSdk: GalvolinPlatform.init 开始调用");
		// Set before init rather than in its callback, so onStart and onResume arriving while init
		// is still pending already reach the SDK. isSdkInited, by contrast, is set only on
		// success.
		isSdkInitCalled = true; // 标记进入透传阶段（不等 init 回调）
		GalvolinPlatform.init(MainActivity.this, new GalvolinPlatform.PlatformInitCompleteCallback() {
			@Override
			public void onPlatformInitComplete(int code) {
				// Only code 0 counts as success. Any other value shows a toast and ends the
				// process with System.exit(0), so the engine is never created without the SDK.
				if (code == 0) {
					Log.i(TAG, "← init onPlatformInitComplete 成功 code=" + code);
					// 切回主线程注册 AccountEvent + initEngine；Activity 已结束则不再继续。
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							// The Activity may have finished between the callback and this posted
							// run. Returning here keeps an engine view from being added to a
							// window that is going away.
							if (isFinishing() || isDestroyed()) return;
							isSdkInited = true;
							// 阶段2：加载引擎
							showLoadTips(R.string.loading_engine);
							// 注册浮窗切账回调 AccountEvent
							Log.i(TAG, "registerAccountEvent 注册浮窗切账回调");
							// Only onAccountChange reaches the game, through
							// MileVioSDKBridge.notifyAccountChange. Login and logout are only
							// logged.
							GalvolinPlatform.registerAccountEvent(MainActivity.this, new AccountEventHandler() {
								@Override
								protected void onAccountLogin() {
									Log.i(TAG, "← AccountEvent onAccountLogin（预留，无需处理）");
								}
								@Override
								protected void onAccountLogout() {
									Log.i(TAG, "← AccountEvent onAccountLogout（预留，无需处理）");
								}
								@Override
								protected void onAccountChange() {
									// 玩家在浮窗切账成功 → 通知游戏侧
									Log.i(TAG, "← AccountEvent onAccountChange（浮窗切换账号）");
									MileVioSDKBridge.notifyAccountChange();
								}
							});
							Log.i(TAG, "init 完成，开始启动游戏引擎 initEngine");
							// This is the only call site of initEngine in this class, so the
							// engine is created once per successful init.
							initEngine();
						}
					});
				} else {
					Log.e(TAG, "GalvolinPlatform init 失败 code=" + code);
					Toast.makeText(MainActivity.this, "initError", Toast.LENGTH_LONG).show();
					System.exit(0);
				}
			}
		});
	}

    /**
     * Returns the most recently created instance that was not a dropped duplicate launch; it is
     * null before the first onCreate and is never cleared.
     */
    public static MainActivity getInstance() {
        return sInstance;
    }

    /**
     * Does nothing while mLoadTips is null, for example when the layout has no loadTips view.
     */
    private void showLoadTips(int resId) {
        if (mLoadTips != null) {
            mLoadTips.setText(resId);
        }
    }

	// ---- 启动加载页文案 ----
    // 由 JS 按加载阶段传入 key（script/start/update），映射到对应字符串切换文案；
    // 未知 key 或加载页已收起时忽略。
    public static void setLoadTipsFromJS(String key) {
        // equals is called on the literal inside tipsResId, so a null key maps to 0 instead of
        // throwing.
        final int resId = tipsResId(key);
        final MainActivity act = sInstance;
        // Checked first on the caller's thread to avoid posting at all, then again inside the
        // Runnable, because the page may be hidden between posting and running.
        if (act == null || resId == 0 || act.mLoadingHidden) return;
        act.mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (act.mLoadingHidden || act.mLoadTips == null) return; // 已收起加载页/不存在则忽略
                Log.i(TAG, "加载页文案(JS): " + key);
                act.mLoadTips.setText(resId);
            }
        });
    }

    /**
     * For example, "start" yields R.string.loading_start, while "foo" or null yields 0, which
     * setLoadTipsFromJS treats as "ignore".
     */
    private static int tipsResId(String key) {
        if ("script".equals(key)) return R.string.loading_script;
        if ("start".equals(key)) return R.string.loading_start;
        if ("update".equals(key)) return R.string.loading_update;
        return 0;
    }

    /**
     * 收起启动加载页，露出下面的游戏画布。只执行一次（再次调用 no-op）。
     * 由 notifyGameJsAlive 或 LOADING_FALLBACK_MS 超时触发。
     */
    private void hideLoadingPage(String reason) {
        // This flag lets the two triggers meet without conflict. If JS reports alive at 5 s, the
        // 30 s fallback later finds mLoadingHidden true and returns here.
        if (mLoadingHidden) return;
        mLoadingHidden = true;
        Log.i(TAG, "收起启动加载页（" + reason + "）");
        // Only the overlay is hidden. The engine view, added at index 0 beneath it, becomes
        // visible.
        if (mLoadView != null) mLoadView.setVisibility(View.GONE);
    }

    /**
     * 「游戏 JS 首次回调」通知：收起启动加载页。
     */
    public static void notifyGameJsAlive() {
        // Returns without posting when no instance exists yet or the page is already hidden. The
        // hide itself runs on the main thread.
        final MainActivity act = sInstance;
        if (act == null || act.mLoadingHidden) return;
        act.mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                act.hideLoadingPage("游戏JS首次回调");
            }
        });
    }

    public void initEngine() {
		Log.d(TAG, "t2 " + System.currentTimeMillis());
		// The proxy is attached and the option set before game_plugin_init, so both are in place
		// when the engine initializes.
		mProxy = new RuntimeProxy(this);
		mPlugin = new GameEngine(this);
        mPlugin.game_plugin_set_runtime_proxy(mProxy);
        mPlugin.game_plugin_set_option("localize", "false");
        mPlugin.game_plugin_init(3);
        // 把引擎视图加到 layout_main 的最底层
        View view = mPlugin.game_plugin_get_view();
        FrameLayout layout = findViewById(R.id.layout_main);
        // Index 0 puts the engine view below every existing child of layout_main, including the
        // loading overlay, which covers the canvas until hideLoadingPage.
        layout.addView(view, 0);
        // From here on, the pause, resume and destroy callbacks forward to mPlugin.
        isLoad = true;
		Log.d(TAG, "t3 " + System.currentTimeMillis());

        // 阶段3：加载游戏资源
        showLoadTips(R.string.loading_res);
        // 引擎在 onResume 之后才创建时，补发一次 onResume 给引擎。
        if (mResumed) {
            // Init finishes asynchronously, so onResume usually runs first while isLoad is false
            // and skips the plugin. Without this replay, the engine would miss its first resume
            // until the next pause/resume cycle.
            Log.i(TAG, "initEngine: 补齐 onResume 透传给引擎");
            mPlugin.game_plugin_onResume();
        }
        // 兜底：超时未收到游戏 JS 回调 → 强制收起加载页
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The timer starts when the engine is created, not in onCreate, so the 30000 ms
                // count begins after SDK init. It is never removed and relies on the once-only
                // flag in hideLoadingPage.
                hideLoadingPage("兜底超时30s");
            }
        }, LOADING_FALLBACK_MS);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("laya", "onActivityResult: requestCode " + requestCode);
        Log.d("laya", "onActivityResult: resultCode " + resultCode);
        Log.d("laya", "onActivityResult: intent " + data);
        Log.d("laya", "onActivityResult: intent " + (data == null));
        // init 调用后才透传给 SDK
        Log.i(TAG, "lifecycle onActivityResult(" + requestCode + "," + resultCode + ") 透传" + (isSdkInitCalled ? "" : "（init 前跳过）"));
        // The SDK receives every result once init was called. The engine gets only request codes
        // 21 and 23, and only when a GameEngine instance exists.
        if (isSdkInitCalled) GalvolinPlatform.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 21 || requestCode == 23) {
            if (GameEngine.getInstance() != null) {
                GameEngine.getInstance().onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so an initEngine running while paused does not replay
        // onResume to the engine.
        mResumed = false;
        super.onPause();
        // init 调用后才透传给 SDK
        Log.i(TAG, "lifecycle onPause → onActivityPause" + (isSdkInitCalled ? "" : "（init 前跳过透传）"));
        if (isSdkInitCalled) GalvolinPlatform.onActivityPause();
        if(isLoad){
            mPlugin.game_plugin_onPause();
        }
    }

    @Override
    protected void onResume() {
        // Set first, so an init callback handled after this point sees the Activity as resumed and
        // replays onResume to the engine.
        mResumed = true;
        // 恢复时重新隐藏导航栏
        hideNavigationBar();
        super.onResume();
        Log.d("0", "isXiaomi " + isXiaoMi(this));
        // Re-adds the translucent navigation flags only when isXiaoMi returns true.
        if(isXiaoMi(this)){
            translucentNavigation();
        }
        // init 调用后才透传给 SDK
        Log.i(TAG, "lifecycle onResume → onActivityResume" + (isSdkInitCalled ? "" : "（init 前跳过透传）"));
        if (isSdkInitCalled) GalvolinPlatform.onActivityResume();
        if(isLoad){
            mPlugin.game_plugin_onResume();
        }
    }

    /** 转发 Activity.onStart 给 SDK */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "lifecycle onStart → onActivityStart" + (isSdkInitCalled ? "" : "（init 前跳过透传）"));
        if (isSdkInitCalled) GalvolinPlatform.onActivityStart();
    }

    /** 转发 Activity.onStop 给 SDK */
    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "lifecycle onStop → onActivityStop" + (isSdkInitCalled ? "" : "（init 前跳过透传）"));
        if (isSdkInitCalled) GalvolinPlatform.onActivityStop();
    }

    /** 转发 Activity.onRestart 给 SDK */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "lifecycle onRestart → onActivityRestart" + (isSdkInitCalled ? "" : "（init 前跳过透传）"));
        if (isSdkInitCalled) GalvolinPlatform.onActivityRestart();
    }

    /** 转发 Activity.onNewIntent 给 SDK */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "lifecycle onNewIntent → onActivityNewIntent" + (isSdkInitCalled ? "" : "（init 前跳过透传）"));
        if (isSdkInitCalled) GalvolinPlatform.onActivityNewIntent(intent);
    }

    /** 转发 Activity.onConfigurationChanged 给 SDK */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "lifecycle onConfigurationChanged → onActivityConfigurationChanged" + (isSdkInitCalled ? "" : "（init 前跳过透传）"));
        if (isSdkInitCalled) GalvolinPlatform.onActivityConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 重复拉起的 Activity（非任务根）销毁时不释放 SDK、不结束进程
        if (!isTaskRoot()) {
            Log.i(TAG, "lifecycle onDestroy 跳过（非任务根，dup launch）");
            return;
        }

        doDestroy();
        Log.i(TAG, "lifecycle onDestroy → GalvolinPlatform.release()");
        // Release runs whenever init was called, even if it failed or its callback never arrived.
        // The plugin is destroyed only if the engine was loaded.
        if (isSdkInitCalled) GalvolinPlatform.release();
        if(isLoad){
            mPlugin.game_plugin_onDestroy();
        }
        // 结束本进程
        Log.i(TAG, "lifecycle onDestroy → System.exit");
        // Ending the process also drops static state such as sInstance, mSplashDialog and
        // JSBridge.mMainActivity, so a relaunch starts from a fresh process.
        System.exit(1);
    }

    private void doDestroy() {
        // mSplashDialog is static and may be null. Only a dialog that is still showing is
        // dismissed.
        if (mSplashDialog != null && mSplashDialog.isShowing()) {
            mSplashDialog.dismiss();
        }
    }

    /**
     * 返回键 → GalvolinPlatform.exit 退出接口。
     * init 前直接交给系统默认处理。
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed 触发 → GalvolinPlatform.exit" + (isSdkInitCalled ? "" : "（init 前，走系统默认）"));
        // Before init, the default handling finishes the Activity. For the task root, that goes on
        // to onDestroy and System.exit.
        if (!isSdkInitCalled) {
            super.onBackPressed();
            return;
        }
        GalvolinPlatform.exit(this, new ExitHandler() {
            @Override
            protected void onExit() {
                Log.i(TAG, "← exit onExit（玩家确认退出）");
                MileVioSDKBridge.notifyExit(true);
                // The game is told first through notifyExit(true). finish then leads to onDestroy,
                // which releases the SDK and ends the process.
                finish();
            }
            @Override
            protected void onCancel() {
                Log.i(TAG, "← exit onCancel（玩家取消退出）");
                // Cancel keeps the Activity running and only reports false to the game.
                MileVioSDKBridge.notifyExit(false);
            }
        });
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here and sent straight to onBackPressed, so it never reaches the
            // default key handling in super.onKeyDown.
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // init 调用后才透传给 SDK
        Log.i(TAG, "lifecycle onRequestPermissionsResult(" + requestCode + ") 透传" + (isSdkInitCalled ? "" : "（init 前跳过）"));
        if (isSdkInitCalled) GalvolinPlatform.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same split as onActivityResult: every code goes to the SDK after init, but only 19 and
        // 22 go to the engine.
        if (requestCode == 19 || requestCode == 22) {
            if (GameEngine.getInstance() != null) {
                GameEngine.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }

    /**
     * True only when grantResults is non-empty and has no PERMISSION_DENIED entry. requestCode and
     * permissions are not consulted. An empty array, as Android delivers for an interrupted
     * request, gives false.
     */
    boolean isAllPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否为开启了全面屏手势（force_fsg_nav_bar）的小米设备
     */
    public static boolean isXiaoMi(Context context) {
        // Both conditions must hold: an exact, case-sensitive manufacturer match, and a non-zero
        // force_fsg_nav_bar global setting. A missing setting reads as 0.
        return (Build.MANUFACTURER.equals("Xiaomi") && Settings.Global.getInt(context.getContentResolver(), "force_fsg_nav_bar", 0) != 0);
    }

    /**
     * 沉浸式状态&虚拟键
     */
    private void translucentNavigation() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("notch", "onAttachedToWindow: ");
        // getSafeHeight is called only when NotchUtils reports a notched display. Its return value
        // is not kept here.
        if(NotchUtils.isNotch(this)){
            NotchUtils.getSafeHeight(this);
        }
    }

    /**
     * 沉浸式全屏：隐藏导航栏和状态栏。
     * IMMERSIVE_STICKY：边缘滑动可临时唤出，之后自动隐藏。
     */
    private void hideNavigationBar() {
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // setSystemUiVisibility replaces the whole flag set, so repeated calls from onResume and
        // onWindowFocusChanged restore the same immersive state each time.
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * 焦点变化：透传给 SDK，并重新隐藏导航栏。
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "lifecycle onWindowFocusChanged(" + hasFocus + ") 透传" + (isSdkInitCalled ? "" : "（init 前跳过）"));
        if (isSdkInitCalled) GalvolinPlatform.onWindowFocusChanged(hasFocus);
        // Runs on both focus gain and focus loss, re-hiding the bars after any dialog or SDK
        // window has taken focus.
        hideNavigationBar();
    }

    @Override
    public void onTrimMemory(int level) {
        // Trim levels are forwarded only when GameEngine.getInstance() is non-null; otherwise they
        // are dropped.
        if (GameEngine.getInstance() != null) {
            GameEngine.getInstance().onTrimMemory(level);
        }
    }


}
