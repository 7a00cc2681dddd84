/*
 * Holds the SDK's single controller. preInit stores the Application and loads pack config and
 * resources. init copies the run config into AppConfig and the static flags, builds the managers,
 * and only then publishes the instance. release tears them down and clears it. Between those
 * calls, getters hand out managers and config values, and the badge and notice request callbacks
 * post their UI work to the main thread. Privacy consent and the permission step persist in
 * SharedPreferences. Login flags, float position, badge JSON and the order cache live only in
 * memory.
 */
package com.galvolin.engine.controller;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.lifecycle.ProcessLifecycleOwner;

import app.milevio.ResourceFieldInitializer;
import config.AppConfig;
import floatwindow.FloatWindow;
import login.LoginAdapter;

import com.galvolin.engine.GalvolinRunConfig;
import com.galvolin.engine.manager.EventManager;
import com.galvolin.engine.manager.impl.ActivityTracker;
import com.galvolin.engine.manager.impl.EventManagerImpl;
import com.galvolin.engine.thirdplatform.ThirdPlatformManagerImpl;
import com.galvolin.engine.track.TrackManagerImpl;
import com.galvolin.entity.Order;
import com.galvolin.entity.User;
import com.galvolin.event.PlatformReleaseEvent;
import com.galvolin.heartbeat.AntiAddictionManager;
import com.galvolin.heartbeat.ApplicationObserver;
import com.galvolin.heartbeat.HeartbeatManager;
import com.galvolin.manager.TrackManager;
import com.galvolin.network.GetBadgeRequest;
import com.galvolin.network.NetworkClient;
import com.galvolin.network.NetworkClientFactory;
import com.galvolin.network.UserEventsRequest;
import com.galvolin.ui.NotifyActivity;
import com.galvolin.utils.APMHelper;
import com.galvolin.utils.Debug;
import com.galvolin.utils.DynamicConfig;
import com.galvolin.utils.PackConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK 核心控制类：持有各个管理对象、运行配置与全局状态。
 * preInit 在 Application.onCreate 中执行，init 在 GalvolinPlatform.init 中执行。
 */
public class GalvolinController {

	private static final String TAG = "GalvolinController";

	/**
	 * 测试环境（test./dev.message. 地址，请求带 testing=1），由 RunConfig 的 debug 决定
	 */
	public static boolean testMode = false;

	/**
	 * 调试模式（WebView 调试），由 RunConfig 的 debug 决定
	 */
	public static boolean debugMode = false;

	/**
	 * Null before init and after release; getInstance returns it as is, so callers outside that
	 * window get null.
	 */
	private static GalvolinController instance;

	/**
	 * Set by preInit. The constructor reads it, so init before preInit fails with a
	 * NullPointerException.
	 */
	private static Application application;

	/**
	 * Assigned in init; release stops the heartbeat and anti-addiction loops through these fields.
	 */
	public HeartbeatManager heartbeatManager;
	public AntiAddictionManager antiAddictionManager;
	public BigDataManager bigDataManager;
	public SessionTracker sessionTracker;

	/**
	 * Kept for the controller's lifetime; most getters below read straight through to it.
	 */
	private final GalvolinRunConfig config;
	/**
	 * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
	 * them.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Survives restarts, unlike the in-memory fields; it holds the privacy and permission flags.
	 */
	private final SharedPreferences statePrefs;

	private EventManager eventManager;
	private UserSession userSession;
	private ActivityTracker activityManager;
	private ThirdPlatformManagerImpl thirdPlatformManager;
	private TrackManager trackManager;
	private SystemInfo systemInfo;
	private StatisticManager statisticManager;
	private NetworkClient client;

	/**
	 * 进度对话框，closeProgressDialog 时关闭
	 */
	private Dialog progressDialog;

	private boolean loginSuccess = false;
	private boolean thirdPlatform = false;

	/**
	 * 浮窗初始位置（requestLogin 带位置参数时设置）
	 */
	private Boolean showLeft = true;
	private int showY = -1;

	/**
	 * 最近一次小红点请求返回的 JSON
	 */
	private JSONObject requestBadgeInfo;

	/**
	 * 已创建订单，键为订单号
	 */
	private final Map<String, Order> orderCache = new HashMap<String, Order>();

	/**
	 * Private: only init creates the controller.
	 */
	private GalvolinController(GalvolinRunConfig config) {
		this.config = config;
		this.statePrefs = application.getSharedPreferences("GAVEAGME_SDK_STATE", Context.MODE_PRIVATE);
	}

	public static GalvolinController getInstance() {
		return instance;
	}

	public static Context getApplicationContext() {
		return application;
	}

	/**
	 * Compares the caller's looper with the main one; a worker thread without a looper gets null
	 * here and so false.
	 */
	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Application.onCreate 中执行：PackConfig 必须最先读取，其余开关依赖它。
	 */
	public static void preInit(Application app) {
		// Stored before anything else, since init's constructor reads it.
		application = app;
		PackConfig.init(app);
		ResourceFieldInitializer.initResources(app);
		APMHelper.getInstance().init(app);
		// Observes the lifecycle of the whole process rather than of one Activity.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationObserver());
		Debug.i(TAG, "preInit");
	}

	/**
	 * Builds every part before the instance is published, so a failing part (a missing tracker
	 * or third-platform class throws) leaves getInstance() as it was.
	 */
	public static void init(GalvolinRunConfig config) {
		Debug.i(TAG, "init");
		// These AppConfig statics are written before any manager below is built.
		AppConfig.hostPrefix = config.getHostPrefix();
		AppConfig.hostAddress = config.getHostAddress();
		AppConfig.eventAddress = config.getEventAddress();
		AppConfig.debugFlag = config.isDebug();
		AppConfig.permissionTips = config.getPermissionTips();
		// Both flags follow the single debug switch of the run config.
		testMode = config.isDebug();
		debugMode = config.isDebug();

		GalvolinController controller = new GalvolinController(config);

		// Each of these five is created and then given the config; release undoes them in exactly
		// the reverse order.
		controller.eventManager = new EventManagerImpl();
		controller.eventManager.init(config);
		controller.userSession = new UserSession();
		controller.userSession.init(config);
		controller.activityManager = new ActivityTracker();
		controller.activityManager.init(config);
		controller.thirdPlatformManager = new ThirdPlatformManagerImpl();
		controller.thirdPlatformManager.init(config);
		controller.trackManager = new TrackManagerImpl();
		controller.trackManager.init(config);

		controller.systemInfo = new SystemInfo();
		controller.statisticManager = new StatisticManager();
		controller.bigDataManager = new BigDataManager(application);
		// Must come after the BigDataManager because it writes into its logDb. start records the
		// first session_start right away.
		controller.sessionTracker = new SessionTracker(controller.bigDataManager.logDb);
		controller.sessionTracker.start();
		controller.client = NetworkClientFactory.create();
		controller.heartbeatManager = new HeartbeatManager(application);
		controller.antiAddictionManager = new AntiAddictionManager();

		Map<String, String> loginParams = new HashMap<String, String>();
		// Only wxAppId from the config reaches LoginAdapter.
		loginParams.put("wxAppId", config.getWxAppId());
		LoginAdapter.getInstance().init(application, loginParams);

		// Calling init again replaces the previous instance; only release stops an instance's
		// heartbeat and check loops.
		instance = controller;
	}

	/**
	 * Sends PlatformReleaseEvent while the handlers are still registered, then stops the loops
	 * and releases the parts. Does nothing before init.
	 */
	public static void release() {
		// Read into a local once, so every step below works on the same controller.
		GalvolinController controller = instance;
		if (controller == null) {
			return;
		}
		Debug.i(TAG, "release");
		controller.eventManager.dispatchEvent(new PlatformReleaseEvent());
		// Both loops stop before any manager is released.
		controller.heartbeatManager.stopHeartbeat();
		controller.antiAddictionManager.stopAntiAddictionCheckLoop();
		LoginAdapter.getInstance().release();
		// Released in the reverse of init's build order: track, third platform, activity, user
		// session, then event last.
		controller.trackManager.release();
		controller.thirdPlatformManager.release();
		controller.activityManager.release();
		controller.userSession.release();
		controller.eventManager.release();
		// Cleared so getInstance returns null and a repeated release returns at once.
		instance = null;
	}

	public EventManager getEventManager() {
		return eventManager;
	}

	public UserSession getUserSession() {
		return userSession;
	}

	public ActivityTracker getActivityManager() {
		return activityManager;
	}

	public ThirdPlatformManagerImpl getThirdPlatformManager() {
		return thirdPlatformManager;
	}

	public TrackManager getTrackManager() {
		return trackManager;
	}

	public SystemInfo getSystemInfo() {
		return systemInfo;
	}

	public StatisticManager getStatisticManager() {
		return statisticManager;
	}

	public NetworkClient getClient() {
		return client;
	}

	/**
	 * The context passed to GalvolinPlatform.init (the game's Activity).
	 */
	public Context getContext() {
		return config.getContext();
	}

	/**
	 * The tracked active Activity, else the init context; used to start activities without
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	public Context getActiveContext() {
		Activity activity = activityManager.getActiveActivity();
		return activity != null ? activity : config.getContext();
	}

	public String getAppId() {
		return config.getAppId();
	}

	public String getAppKey() {
		return config.getAppKey();
	}

	public String getChannelId() {
		return config.getChannelId();
	}

	public String getPlatformId() {
		return config.getPlatformId();
	}

	public String getAdsChannelId() {
		return config.getAdsChannelId();
	}

	/**
	 * RunConfig language, or the device language when the config has none.
	 */
	public String getAppLanguage() {
		Locale locale = config.getLocale();
		// getLanguage gives only the language code, e.g. "zh" for a zh_CN locale.
		return locale != null ? locale.getLanguage() : Locale.getDefault().getLanguage();
	}

	/**
	 * 0 landscape, 1 portrait, 4 sensor (same values as ActivityInfo).
	 */
	public int getScreenOrientation() {
		return config.getScreenOrientation();
	}

	public void post2MainThread(Runnable runnable) {
		// Returns at once; runnables run later on the main thread in the order they were posted.
		mainHandler.post(runnable);
	}

	public void post2MainThreadDelayed(Runnable runnable, long delayMillis) {
		mainHandler.postDelayed(runnable, delayMillis);
	}

	public void showToast(final String message) {
		post2MainThread(new Runnable() {
			@Override
			public void run() {
				// Uses the init context from getContext, not getActiveContext.
				Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void closeProgressDialog() {
		post2MainThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the main thread. The field is cleared even when the dialog was null or
				// already hidden, so a repeated call does nothing.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		});
	}

	public void setLoginSuccess(boolean loginSuccess) {
		this.loginSuccess = loginSuccess;
	}

	public boolean hasActiveUser() {
		// True while UserSession has an active user.
		return userSession.getActiveUser() != null;
	}

	public void notifyTokenLoginSuccess(String userId, String displayName, String token, String thirdPlatformName,
			String thirdPlatformUserId) {
		// Only this path passes a third-platform name and user id; the other notify methods pass
		// null for both.
		userSession.notifyLoginSuccess(userId, displayName, token, thirdPlatformName, thirdPlatformUserId);
	}

	/**
	 * Argument order of LoginRequest.onLoginSuccess. The name typed to log in (username, else
	 * mobile) goes into the username history.
	 */
	public void notifyNormalLoginSuccess(String mobile, String username, String password, String userId,
			String displayName, String token) {
		// An empty or null username falls back to mobile. (mobile "a", username "") saves "a".
		// (mobile "a", username "b") saves "b". Both empty saves nothing.
		String loginName = username != null && !username.isEmpty() ? username : mobile;
		if (loginName != null && !loginName.isEmpty()) {
			userSession.saveHistoryUserName(loginName);
		}
		userSession.notifyLoginSuccess(userId, displayName, token, null, null);
	}

	/**
	 * Argument order of GuestLoginRequest.onSuccess.
	 */
	public void notifyGuestLoginSuccess(String userId, String token, String displayName) {
		// The parameters arrive as userId, token, displayName; displayName and token are swapped
		// here into UserSession's order.
		userSession.notifyLoginSuccess(userId, displayName, token, null, null);
	}

	/**
	 * Argument order of LoginWithCodeRequest.onLoginSuccess; isNewUser is handled by the caller.
	 */
	public void notifyLoginByCode(String mobile, String userId, String displayName, String token, String isNewUser) {
		userSession.notifyLoginSuccess(userId, displayName, token, null, null);
	}

	public void notifyRegisterSuccess(String userId, String displayName, String phoneNumber) {
		userSession.notifyRegisterSuccess(userId, displayName, phoneNumber);
	}

	/**
	 * Keeps the reply JSON for the user-center page and shows the float icon's dot when any
	 * route in its "data" object has a count above zero, e.g. {"code":0,"data":{".":2}}.
	 */
	public void requestBadge() {
		new GetBadgeRequest() {
			@Override
			protected void onGetBadgeSuccess(JSONObject data) {
				// Stored before it is checked, so getRequestBadgeInfo returns the reply even when
				// no count is positive.
				requestBadgeInfo = data;
				boolean hasBadge = false;
				// A missing or non-object "data" leaves hasBadge false, which hides the icon.
				JSONObject badges = data.optJSONObject("data");
				if (badges != null) {
					Iterator<String> keys = badges.keys();
					while (keys.hasNext()) {
						// optInt gives 0 for a missing or non-numeric value, so such routes never
						// light the dot. {"a":0,"b":"x"} hides the icon; {"a":0,"b":3} shows it.
						if (badges.optInt(keys.next()) > 0) {
							hasBadge = true;
						}
					}
				}
				// Copied into a final local so the inner Runnable can read it.
				final boolean show = hasBadge;
				// FloatWindow is built on first use and needs the main thread.
				post2MainThread(new Runnable() {
					@Override
					public void run() {
						if (show) {
							FloatWindow.getInstance().showIcon();
						} else {
							FloatWindow.getInstance().hideIcon();
						}
					}
				});
			}

			@Override
			protected void onGetBadgeFailed(int errorCode, String msg) {
				// On failure, the stored badge JSON and the icon keep their previous state.
				Debug.w(TAG, "requestBadge failed: " + errorCode + " " + msg);
			}
		}.connect();
	}

	/**
	 * Null until the first successful badge reply; it holds that reply's JSONObject.
	 */
	public Object getRequestBadgeInfo() {
		return requestBadgeInfo;
	}

	/**
	 * Shows the notices of the given type (e.g. 10 after login checks, 15 after privacy) in
	 * NotifyActivity; the reply's "data" array is passed as the extra "data".
	 */
	public void requestNotify(int type) {
		new UserEventsRequest(type) {
			@Override
			protected void onSuccess(JSONObject resultData) {
				final JSONArray notices = resultData.optJSONArray("data");
				// A missing or empty notice array opens nothing.
				if (notices == null || notices.length() == 0) {
					Debug.d(TAG, "requestNotify: no notice");
					return;
				}
				post2MainThread(new Runnable() {
					@Override
					public void run() {
						// The context is looked up when the runnable runs, not when the reply
						// arrives.
						Context context = getActiveContext();
						Intent intent = new Intent(context, NotifyActivity.class);
						// Passed as its JSON string, since an Intent extra cannot hold a
						// JSONArray.
						intent.putExtra("data", notices.toString());
						context.startActivity(intent);
					}
				});
			}

			@Override
			protected void onFailure(int code, String msg) {
				Debug.w(TAG, "requestNotify failed: " + code + " " + msg);
			}
		}.connect();
	}

	/**
	 * After a notice that cannot be cancelled: finishes the active Activity.
	 */
	public void requestExitContext() {
		// Whatever getActiveContext returns when the runnable runs, tracked Activity or init
		// context, is cast to Activity and finished.
		post2MainThread(new Runnable() {
			@Override
			public void run() {
				((Activity) getActiveContext()).finish();
			}
		});
	}

	/**
	 * Starts the UDP heartbeat when the server config enables it; the payload is a JSON object
	 * with app_id, udid and user_id.
	 */
	public void startHeartbeat() {
		if (DynamicConfig.isHeartbeatEnable()) {
			Map<String, String> message = new HashMap<String, String>();
			message.put("app_id", getAppId());
			// Whatever SystemInfo holds now; null if sensitiveInfoInit has not run yet.
			message.put("udid", systemInfo.udid);
			User user = userSession.getActiveUser();
			// user_id is null before any login.
			message.put("user_id", user == null ? null : user.getUserId());
			heartbeatManager.startHeartbeat(new JSONObject(message).toString());
		}
	}

	/**
	 * Starts the anti-addiction check loop when the server config enables it.
	 */
	public void startAntiAddictionCheck() {
		if (DynamicConfig.isIdentityAuthenticationEnable()) {
			// Passes the init context, not the active one.
			antiAddictionManager.startAntiAddictionCheckLoop(getContext(), getAppId(), getChannelId());
		}
	}

	public boolean isThirdPlatform() {
		return thirdPlatform;
	}

	public void setThirdPlatform(boolean thirdPlatform) {
		this.thirdPlatform = thirdPlatform;
	}

	public boolean isPrivacyAllowed() {
		// Defaults to false, so a fresh install counts as not yet consented.
		return statePrefs.getBoolean("PRIVACY_ALLOWED", false);
	}

	public void setAllowedPrivacyState() {
		// apply writes to disk in the background, but the next read in this process already sees
		// true.
		statePrefs.edit().putBoolean("PRIVACY_ALLOWED", true).apply();
	}

	/**
	 * True until the required-permission step has been done once.
	 */
	public boolean isTimeToRequirePermission() {
		// The stored flag defaults to false, so a fresh install returns true;
		// setPermissionRequireState flips it for good.
		return !statePrefs.getBoolean("PERMISSION_REQUIRED", false);
	}

	public void setPermissionRequireState() {
		statePrefs.edit().putBoolean("PERMISSION_REQUIRED", true).apply();
	}

	/**
	 * Boxed, so it can hold null; it starts as true.
	 */
	public Boolean getShowLeft() {
		return showLeft;
	}

	public void setShowLeft(Boolean showLeft) {
		this.showLeft = showLeft;
	}

	public int getShowY() {
		return showY;
	}

	public void setShowY(int showY) {
		this.showY = showY;
	}

	/**
	 * 上报 OPEN 行为（隐私同意 2 秒后由 GalvolinPlatform 调用）
	 */
	public void sendOpenAction() {
		// Passes an empty extra map; sendAction adds the app, device, user and timestamp fields
		// itself.
		statisticManager.sendAction("OPEN", "app", new HashMap<String, String>());
	}

	public void putOrderToCache(Order order) {
		// Keyed by order id, so a second order with the same id replaces the first.
		orderCache.put(order.getOrderId(), order);
	}

	public Order getOrderFromCache(String orderId) {
		// Null for an id that was never cached.
		return orderCache.get(orderId);
	}
}
