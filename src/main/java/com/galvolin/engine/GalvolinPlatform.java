/*
 * Static entry point that the game calls; each call forwards to one platform instance and to
 * GalvolinController. init(Context, ...) loads the XML config, initialises the controller and
 * creates the instance, either this class or a proxy subclass chosen by extraSDK, then starts a
 * background version check. A successful check leads to privacyProcessor, whose
 * PrivacyAllowedEvent is handled by the handler registered in init, which reports SUCCESS for
 * non-proxy platforms. Activity lifecycle calls become events on the controller's event manager. A
 * login can be held in tempLoginHandler while permissions are requested and resumed afterwards.
 * Most static entry points catch and log exceptions.
 */
package com.galvolin.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import config.AppConfig;
import floatwindow.FloatWindow;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.engine.manager.impl.MileVioPaymentManagerImpl;
import com.galvolin.engine.manager.impl.ToolBarManagerImpl;
import com.galvolin.engine.manager.impl.UserManagerImpl;
import com.galvolin.entity.Track;
import com.galvolin.entity.User;
import com.galvolin.event.ExitEvent;
import com.galvolin.event.Handle;
import com.galvolin.event.PrivacyAllowedEvent;
import com.galvolin.event.exevent.ActivityBackPressedEvent;
import com.galvolin.event.exevent.ActivityConfigurationChangedEvent;
import com.galvolin.event.exevent.ActivityNewIntentEvent;
import com.galvolin.event.exevent.ActivityOnWindowFocusChangedEvent;
import com.galvolin.event.exevent.ActivityPauseEvent;
import com.galvolin.event.exevent.ActivityRequestPermissionsResultEvent;
import com.galvolin.event.exevent.ActivityRestartEvent;
import com.galvolin.event.exevent.ActivityResultEvent;
import com.galvolin.event.exevent.ActivityResumeEvent;
import com.galvolin.event.exevent.ActivityStartEvent;
import com.galvolin.event.exevent.ActivityStopEvent;
import com.galvolin.event.handler.AccountEventHandler;
import com.galvolin.event.handler.EventHandler;
import com.galvolin.event.handler.ExitHandler;
import com.galvolin.event.handler.PaymentHandler;
import com.galvolin.event.handler.UserLoginHandler;
import com.galvolin.event.handler.UserLogoutHandler;
import com.galvolin.manager.PaymentManager;
import com.galvolin.manager.ToolBarManager;
import com.galvolin.manager.TrackManager;
import com.galvolin.manager.UserManager;
import com.galvolin.network.CheckActivityRequest;
import com.galvolin.network.NetworkUtil;
import com.galvolin.network.UpdateUserInfoRequest;
import com.galvolin.ui.ExitDialog;
import com.galvolin.ui.PermissionSetActivity;
import com.galvolin.ui.PermissionTipsManager;
import com.galvolin.ui.PrivacyActivity;
import com.galvolin.ui.origin.OriginalLoginActivity;
import com.galvolin.ui.user.OpenActWebActivity;
import com.galvolin.ui.user.OriginalUserCenterWebActivity;
import com.galvolin.utils.Debug;
import com.galvolin.utils.DynamicConfig;
import com.galvolin.utils.NotProguard;
import com.galvolin.utils.PackConfig;
import com.galvolin.utils.TR;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
    平台抽象类: 实现跳转到各个渠道的[默认逻辑]
 */

public class GalvolinPlatform implements NotProguard {
    /**
     * Config loaded by init(Context, ...). getStaticConfig exposes it, and the isSupport* checks
     * and permissionSet read their extra attributes from it.
     */
    protected final GalvolinRunConfig staticConfig;

    /**
     * Set by init(config, callback) and cleared by release. Static entry points dereference it
     * without a null test, so before init or after release they hit a NullPointerException, which
     * most of them catch and log.
     */
    protected static GalvolinPlatform instance;

    /**
     * All three managers are built by createManager during construction. A proxy subclass can
     * supply its own implementations by overriding it, and the static login, pay and toolbar entry
     * points use these fields.
     */
    protected PaymentManager paymentManager;
    protected UserManager userManager;
    protected ToolBarManager toolbarManager;

    protected PlatformInitCompleteCallback callback;


    /**
     * Proxy subclasses are created by reflection in init, so they must keep this
     * (GalvolinRunConfig, PlatformInitCompleteCallback) constructor. createManager runs from
     * inside the constructor, so an override sees the subclass's own fields still at their default
     * values.
     */
    protected GalvolinPlatform(GalvolinRunConfig config, PlatformInitCompleteCallback callback) {
        this.callback = callback;
        this.staticConfig = config;
        createManager();
    }

    /**
     * The latest info passed to updateGameUserInfo; requestLogout sets it back to null.
     */
    public UserManager.GameUserInfo gameUserInfo;

    /**
     * Asks the server whether the logged-in user has coupon, recharge or lottery activity for this
     * game user and server, and reports each as a count greater than zero. With no active user it
     * logs and returns without calling the listener. Request failures and JSON errors are only
     * logged, so the listener hears only about a parseable success.
     */
    public static void checkActivity(final String gameUserId, final String gameServerId, final CheckActivityRequestListener listener) {
        try {
            Debug.i("checkActivity");
            final User user = GalvolinController.getInstance().getUserSession().getActiveUser();
            if (user == null) {
                Debug.e("checkActivity activeUser is null  请登录后操作");
                return;
            }
            new CheckActivityRequest(user.getUserId(), user.getToken(), gameUserId, gameServerId) {
                @Override
                protected void onCheckActivityFailed(int errCode, String errMsg) {
                    Debug.e(errMsg);
                }

                @Override
                protected void onCheckActivitySuccess(JSONObject response) {
                    try {
                        Debug.e(response.toString());
                        // getInt throws JSONException when a key is missing or not numeric, and
                        // then the listener is not called at all.
                        int coupon_count = response.getInt("coupon_count");
                        int lottery_count = response.getInt("lottery_count");
                        int recharge_count = response.getInt("recharge_count");
                        // The listener takes coupon, recharge, lottery in that order. For example,
                        // coupon_count 2, lottery_count 0 and recharge_count 1 give
                        // hasActivity(true, true, false).
                        listener.hasActivity(coupon_count > 0, recharge_count > 0, lottery_count > 0);
                    } catch (JSONException e) {
                        Debug.e("CheckCouponRequest JSONException: " + e.getMessage());
                    }
                }
            }.connect();
        } catch (Exception e) {
            Debug.e("checkCoupon");
            Debug.e(e);
        }
    }

    /**
     * Checks whether the external storage Download folder already holds a file named like the last
     * segment of path. For example, ".../files/game.apk" is looked up as
     * <external>/Download/game.apk. A path with no '/' is used whole, because lastIndexOf returns
     * -1 and substring starts at 0.
     */
    private boolean checkDownloadFilePath(String path){
        String dirFilePath = Environment.getExternalStorageDirectory() + "/Download/" + path.substring(path.lastIndexOf("/")+1);
        File file = new File(dirFilePath);
        return file.exists();
    }

    /**
     * The handler is registered before the dialog opens, so it is in place for the ExitEvent sent
     * on confirm (code 0) or cancel (code 1). Each call registers the given handler again. doExit
     * is overridable, so a proxy can replace the dialog.
     */
    public static void exit(Activity activity, ExitHandler exitHandler){
        try {
            if (exitHandler != null) {
                GalvolinController.getInstance().getEventManager().registerEventHandler(exitHandler);
            }
            instance.doExit(activity);
        } catch (Exception e){
            Debug.e("exit");
            Debug.e(e);
        }
    }


    /**
     * Opens the activity web page for this game user and server. The product listener is stored
     * statically on OpenActWebActivity instead of being passed in the intent, and a failure to
     * start shows a toast.
     */
    public static void getActProductInfo(Activity activity, String gameUserId, String serverId, ProductInfoListener productInfoListener){
        try {
            Intent intent = new Intent(activity, OpenActWebActivity.class);
            intent.putExtra("gameUserId", gameUserId);
            intent.putExtra("serverId", serverId);
            activity.startActivity(intent);
            OpenActWebActivity.setProductInfoListener(productInfoListener);
        }catch (Exception e){
            Debug.e("getActProductInfo Exception " + e.getMessage());
            Toast.makeText(activity , "获取商品信息失败" , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the app id from the controller. If the lookup throws, the exception is logged and null
     * is returned.
     */
    public static String getAppID(){
        String result = null;
        try {
            result = GalvolinController.getInstance().getAppId();
            Debug.i("MileVioPlatform", "getAppID : " + result);
        }catch (Exception e){
            Debug.e("getAppID");
            Debug.e(e);
        }
        return result;
    }

    /**
     * Same lookup for the channel id, but errors are logged as warnings, and the result is logged
     * even when it is null.
     */
    public static String getChannel() {
        String result = null;
        try {
            result = GalvolinController.getInstance().getChannelId();
        }catch (Exception e){
            Debug.w("getChannelID");
            Debug.w(e);
        }
        Debug.i("MileVioPlatform", "getChannelID: " + result);
        return result;
    }

    public static String getChannelID() {
        return getChannel();
    }

    /**
     * Unlike the static entry points, this throws a RuntimeException instead of logging when init
     * has not run or release has cleared the instance.
     */
    public static GalvolinPlatform getInstance() {
        if(instance == null) {
            Debug.e("Platform", "MileVioPlatform has not init");
            throw new RuntimeException("Cannot get MileVioPlatform instance.");
        }
        return instance;
    }

    /**
     * context must be an Activity, because it is cast and stored as the active activity. Any
     * exception during these steps marks init as failed, reports INIT_FAILED to the callback and
     * sends the init-failed track event. Success is not reported here; it arrives later through
     * the PrivacyAllowedEvent handler.
     */
    public static void init(Context context, PlatformInitCompleteCallback callback){
        try{
            GalvolinRunConfig config = GalvolinRunConfig.initFromXML(context);
            // Must come before the steps below: track reporting, the activity manager and the
            // platform constructor's createManager all go through
            // GalvolinController.getInstance().
            GalvolinController.init(config);
            GalvolinController.getInstance().getSystemInfo().normalInfoInit(context);
            reportTrackEvents(Track.EVENTS_INIT, null);
            // A non-Activity context throws ClassCastException here; the catch below turns that
            // into INIT_FAILED.
            GalvolinController.getInstance().getActivityManager().setActiveActivity((Activity) context);
            // Creates the platform instance and starts the version-check thread. The check's
            // success sets init success and runs privacyProcessor, which leads to the
            // PrivacyAllowedEvent handled below.
            GalvolinPlatform.init(config, callback);
            // This handler receives the later events that finish init: the permission results and
            // the privacy decision.
            GalvolinController.getInstance().getEventManager().registerEventHandler(new EventHandler(){
                @Handle(ActivityRequestPermissionsResultEvent.class)
                private void onActivityRequestPermissions(ActivityRequestPermissionsResultEvent event) {
                    Debug.i("In SDK: onActivityRequestPermissionsResult");
                    String[] permissions = event.getPermissions();
                    try {
                        // Only results for the SDK's own permission request update the permission
                        // state and close the tips. Results from other requests skip this block
                        // but still reach the overlap test below.
                        if (event.getRequestCode() == PermissionHelper.REQUEST_CODE) {
                            GalvolinController.getInstance().setPermissionRequireState();
                            PermissionTipsManager.getInstance().dismiss();
                            // Resumes, once, a login that requestLogin stored while permissions
                            // were pending.
                            if (DynamicConfig.enableRequiredLogin && GalvolinPlatform.instance.tempLoginHandler!=null) {
                                Debug.i("enable requestLogin after permission check, continue login");
                                UserLoginHandler loginHandler = GalvolinPlatform.instance.tempLoginHandler;
                                GalvolinPlatform.instance.tempLoginHandler = null;
                                GalvolinPlatform.instance.userManager.requestLogin((Activity) GalvolinController.getInstance().getContext(), loginHandler);
                            }
                        }

                        // Intersects the SDK's required permissions with those in this result. For
                        // example, required {A, B} and result {B, C} leave {B}, size 1, so
                        // permission-dependent system info is initialised again. With no overlap
                        // nothing is re-read.
                        HashSet<String> set = new HashSet<>(Arrays.asList(AppConfig.requiredPermissions));
                        set.retainAll(Arrays.asList(permissions));
                        if (set.size() > 0) {
                            Debug.i("In SDK:  SDK Permissions Status MayChanged");
                            GalvolinController.getInstance().getSystemInfo().permissionRequiredInfoInit(GalvolinController.getInstance().getContext());
                        }

                    } catch (Exception e) {
                        Debug.w("onActivityRequestPermissions", e);
                    }
                }

                @Handle(PrivacyAllowedEvent.class)
                private void onPrivacyAllowed(PrivacyAllowedEvent event) {
                    Debug.i("In SDK: onPrivacyAllowed");
                    // Sensitive system info is gathered only at this point, once consent is given
                    // or the privacy switch is off.
                    GalvolinController.getInstance().getSystemInfo().sensitiveInfoInit(context);
                    // The OPEN action and OPEN track event go out 2000 ms later on the main
                    // thread.
                    GalvolinController.getInstance().post2MainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GalvolinController.getInstance().sendOpenAction();
                            GalvolinController.getInstance().getTrackManager().trackEvent(new TrackManager.TrackEvent("OPEN"));
                        }
                    }, 2000);

                    GalvolinController.getInstance().post2MainThread(new Runnable() {
                        @Override
                        public void run() {
                            // 权限系统dialog,非首次进客户端执行权限方法
                            if (!event.isFirstEnter) {
                                GalvolinController.getInstance().getSystemInfo().permissionRequiredInfoInit(GalvolinController.getInstance().getContext());
                            }

                            // 引导设置通知
                            GalvolinController.getInstance().requestNotify(15);

                            // Proxy platforms have isThirdPlatform set in init(config, callback),
                            // so SUCCESS is not reported to the callback here for them.
                            if (!GalvolinController.getInstance().isThirdPlatform()) {
                                GalvolinPlatform.notifyPlatformInitComplete(callback, PlatformInitCompleteCallback.SUCCESS);
                            }
                        }
                    });
                }
            });
        }catch (Exception e){
            Debug.e("MileVioPlatform", "初始化失败: ");
            Debug.e(e);
            // With init success false, both requestLogin overloads and requestOwnedProduct do
            // nothing.
            DynamicConfig.setInitSuccess(false);
            notifyPlatformInitComplete(callback, PlatformInitCompleteCallback.INIT_FAILED);
            reportTrackEvents(Track.EVENTS_INIT_FAILED,null);
        }
    }

    /**
     * extraSDK picks a proxy class by name, e.g. "Foo" loads
     * com.galvolin.engine.sdkproxy.FooPlatformProxy. A null, blank or "Galvolin" value (any
     * case) uses this class. The blank test trims the value but the class name does not.
     * Reflection errors are thrown to the caller.
     */
    public static void init(GalvolinRunConfig config, PlatformInitCompleteCallback callback) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        String extraSDK = config.getExtraAttribute("extraSDK");
        if (extraSDK != null && !extraSDK.trim().equals("") && !extraSDK.equalsIgnoreCase("Galvolin")) {
            // Set before the proxy is constructed, so its constructor and createManager already
            // see isThirdPlatform as true.
            GalvolinController.getInstance().setThirdPlatform(true);
            String cls_name = "com.galvolin.engine.sdkproxy." + extraSDK + "PlatformProxy";
            instance = (GalvolinPlatform) Class.forName(cls_name)
                    .getConstructor(GalvolinRunConfig.class, PlatformInitCompleteCallback.class)
                    .newInstance(config, callback);
        } else {
            instance = new GalvolinPlatform(config, callback);
        }
        // Runs for both kinds of instance. The check runs on its own thread, so init returns
        // before any result arrives.
        instance.checkVersion(config.enableCheckVersion(), (Activity) config.getContext());
    }

    /**
     * Only the exact string "true" enables this; "TRUE", any other value, a missing attribute, or
     * a missing instance (whose NullPointerException is caught) all give false.
     */
    public static boolean isSupportCheckActivity(){
        try{
            String result = instance.getStaticConfig().getExtraAttribute("isSupportCheckActivity");
            return (result != null && result.equals("true"));
        }catch (Exception e){
            Debug.w(e);
        }
        return false;
    }

    /**
     * Same rule as isSupportCheckActivity, applied to the isSupportSubscribe attribute.
     */
    public static boolean isSupportSubscribe(Activity activity){
        try{
            String result = instance.getStaticConfig().getExtraAttribute("isSupportSubscribe");
            return (result != null && result.equals("true"));
        }catch (Exception e){
            Debug.w(e);
        }
        return false;
    }

    /**
     * A null callback is allowed and skipped.
     */
    protected static void notifyPlatformInitComplete(PlatformInitCompleteCallback callback, int result) {
        if (callback != null) {
            callback.onPlatformInitComplete(result);
        }
    }

    /**
     * Each on* lifecycle method here wraps the Android callback in an event and dispatches it
     * through the controller's event manager, so handlers registered there can react. Failures are
     * logged instead of being thrown back into the activity.
     */
    public static void onActivityBackPressed() {
        Debug.i("onActivityBackPressed");
        try{
            GalvolinController.getInstance().getEventManager().dispatchEvent(new ActivityBackPressedEvent());
        }catch (Exception e){
            Debug.e("onActivityBackPressed throw exception");
            Debug.e(e);
        }
    }

    public static void onActivityConfigurationChanged(Configuration configuration) {
        Debug.i("onActivityConfigurationChanged");
        try{
            GalvolinController.getInstance().getEventManager().dispatchEvent(new ActivityConfigurationChangedEvent(configuration));
        }catch (Exception e){
            Debug.e("onActivityConfigurationChanged throw exception");
            Debug.e(e);
        }
    }

    public static void onActivityNewIntent(Intent intent){
        Debug.i("onActivityNewIntent");
        try{
            GalvolinController.getInstance().getEventManager().dispatchEvent(new ActivityNewIntentEvent(intent));
        }catch (Exception e){
            Debug.e("onActivityNewIntent throw exception");
            Debug.e(e);
        }
    }

    public static void onActivityPause() {
        Debug.i("onActivityPause");
        try{
            GalvolinController.getInstance().getEventManager().dispatchEvent(new ActivityPauseEvent());
        }catch (Exception e){
            Debug.e("onActivityPause throw exception");
            Debug.e(e);
        }
    }

    public static void onActivityRestart() {
        Debug.i("onActivityRestart");
        try{
            GalvolinController.getInstance().getEventManager().dispatchEvent(new ActivityRestartEvent());
        }catch (Exception e){
            Debug.e("onActivityRestart throw exception");
            Debug.e(e);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.i("onActivityResult");
        try{
            GalvolinController.getInstance().getEventManager().dispatchEvent(new ActivityResultEvent(requestCode, resultCode, data));
        }catch (Exception e){
            Debug.e("onActivityResult throw exception");
            Debug.e(e);
        }
    }

    public static void onActivityResume() {
        Debug.i("onActivityResume");
        try{
            GalvolinController.getInstance().getEventManager().dispatchEvent(new ActivityResumeEvent());
        }catch (Exception e){
            Debug.e("onActivityResume throw exception");
            Debug.e(e);
        }
    }

    public static void onActivityStart() {
        Debug.i("onActivityStart");
        try{
            GalvolinController.getInstance().getEventManager().dispatchEvent(new ActivityStartEvent());
        }catch (Exception e){
            Debug.e("onActivityStart throw exception");
            Debug.e(e);
        }
    }

    public static void onActivityStop() {
        Debug.i("onActivityStop");
        try{
            GalvolinController.getInstance().getEventManager().dispatchEvent(new ActivityStopEvent());
        }catch (Exception e){
            Debug.e("onActivityStop throw exception");
            Debug.e(e);
        }
    }

    public static void onApplicationAttachBaseContext(Context context) {
        Debug.i("onApplicationAttachBaseContext");
    }

    /**
     * context must be the Application object because of the cast. This only pre-initialises the
     * controller; the platform instance comes from init.
     */
    public static void onApplicationCreate(Context context){
        Debug.i("onApplicationCreate");
        GalvolinController.preInit((Application) context);
    }
    /**
     * Releases the controller only; the platform instance is cleared separately by release.
     */
    public static void onApplicationTerminate(Context context){
        Debug.i("onApplicationTerminate");
        GalvolinController.release();
    }

    /**
     * Feeds the permission handler registered in init(Context, ...), which also resumes a login
     * held in tempLoginHandler.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Debug.i("onRequestPermissionsResult");
        try{
            GalvolinController.getInstance().getEventManager().dispatchEvent(
                    new ActivityRequestPermissionsResultEvent(
                            requestCode,
                            permissions,
                            grantResults
                    )
            );
        }catch (Exception e){
            Debug.e("onRequestPermissionsResult throw exception");
            Debug.e(e);
        }
    }

    /**
     * Besides dispatching the event, shows the toolbar when the window gains focus and hides it
     * when focus is lost. With no instance, the NullPointerException is logged after the event has
     * already been dispatched.
     */
    public static void onWindowFocusChanged(boolean focused) {
        Debug.i("ActivityOnWindowFocusChanged");
        try{
            GalvolinController.getInstance().getEventManager().dispatchEvent(new ActivityOnWindowFocusChangedEvent(focused));
            if(focused){
                instance.getToolbarManager().show();
            } else {
                instance.getToolbarManager().hide();
            }
        }catch (Exception e){
            Debug.e("ActivityOnWindowFocusChanged throw exception");
            Debug.e(e);
        }
    }

    /**
     * Opens the user-center web activity at the given route. A failure to start is logged and a
     * toast is shown.
     */
    public static void openActInfo(Activity activity, String route){
        try {
            Intent intent = new Intent(activity, OriginalUserCenterWebActivity.class);
            intent.putExtra("route", route);
            activity.startActivity(intent);
        }catch (Exception e){
            Debug.e("openCouponInfo Exception ");
            Toast.makeText(activity , "跳转优惠券页失败" , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the permission settings screen only when the config lists extra permissions. With an
     * empty map nothing happens.
     */
    public static void permissionSet(Activity activity) {
        try{
            if(instance.getStaticConfig().getExtraPermissionMap().size() > 0){
                Intent intent = new Intent(activity , PermissionSetActivity.class);
                activity.startActivity(intent);
            }
        }catch (Exception e){
            Debug.w(e);
        }
    }

    public static void registerAccountEvent(Activity activity, AccountEventHandler accountEventHandler){
        try {
            Debug.i("registerAccountEvent");
            instance.toolbarManager.registerAccountEvent(activity, accountEventHandler);
        } catch (Exception e){
            Debug.e("registerAccountEvent");
            Debug.e(e);
        }
    }

    /**
     * Releases the toolbar and drops the instance. Afterwards getInstance throws, and the static
     * entry points log NullPointerExceptions until init runs again.
     */
    public static void release() {
        Debug.i("GalvolinPlatform", "release");
        if(instance != null) {
            if(instance.toolbarManager != null) {
                instance.toolbarManager.release();
            }
            instance = null;
        }
    }

    /**
     * Posts a pingback to the events host's /api/pingback/event. It sends the app, platform,
     * channel and ads-channel ids, the event name, the client time in milliseconds and the track
     * version. data travels as one JSON string under event_data; for example, {level=5} becomes
     * {"level":"5"}.
     */
    public static void reportTrackEvents(String event,HashMap<String,String> data) {
        try {
            String url = NetworkUtil.getEventsAddress() + "/api/pingback/event";
            Map<String, String> params = new HashMap<>();
            params.put("app_id", GalvolinController.getInstance().getAppId());
            params.put("platform_id", GalvolinController.getInstance().getPlatformId());
            params.put("channel_id",  GalvolinController.getInstance().getChannelId());
            params.put("ads_channel_id",  GalvolinController.getInstance().getAdsChannelId());
            params.put("event_name", event);
            params.put("client_timestamp", System.currentTimeMillis()+"");
            params.put("track_version", String.valueOf(PackConfig.trackVersion));

            try {
                if (data == null) {
                    // An explicit null value keeps the event_data key present in params.
                    params.put("event_data", null);
                } else {
                    JSONObject json = new JSONObject(data);
                    String detail = json.toString();
                    params.put("event_data", detail);
                }
            } catch (Exception e) {
                Debug.w("reportTrackEvents", e);
                // A JSON failure drops the whole event instead of sending it without data.
                return;
            }

            GalvolinController.getInstance().getStatisticManager().postEvent(url, params, true);

        } catch (Exception e){
            Debug.e("trackEvents");
            Debug.e(e);
        }
    }

    /**
     * Ends the process with System.exit(0) after delayTime ms on the main thread. No activity is
     * finished first.
     */
    public static void requestAppExit(int delayTime) {
        GalvolinController.getInstance().post2MainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                Debug.i("requestAppExit");
                System.exit(0);
            }
        }, delayTime);
    }

    /**
     * Delegates to the overridable customerService. Any exception, including one from a missing
     * instance, is only logged as a warning.
     */
    public static void requestCustomerService(Activity activity) {
        try{
            instance.customerService(activity);
        }catch (Exception e){
            Debug.w(e);
        }
    }

    public static void requestDeleteUser(){
        try{
            instance.deleteUser();
        }catch (Exception e){
            Debug.w(e);
        }
    }

    /**
     * Login handler held back while the SDK's permission request runs. It is stored only when
     * enableRequiredLogin is on. The permission-result handler and requestPermission's callback
     * each clear it before requesting login, so a second path that finds it null does nothing.
     */
    private UserLoginHandler tempLoginHandler = null;

    /**
     * Does nothing until the version check has set init success. When the controller says
     * permissions must be required now, login is not started. On the main thread the handler is
     * stored (only with enableRequiredLogin) and the permission request begins. Without
     * enableRequiredLogin, this login is not resumed later.
     */
    public static void requestLogin(final Activity activity, final UserLoginHandler loginHandler) {
        try{
            if (DynamicConfig.getInitSuccess()) {
                if (GalvolinController.getInstance().isTimeToRequirePermission()) {
                    Debug.i("需拉进行权限逻辑处理, 本次登录阻断");
                    GalvolinController.getInstance().post2MainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (DynamicConfig.enableRequiredLogin) {
                                instance.tempLoginHandler = loginHandler;
                            }
                            instance.requestPermission((Activity)GalvolinController.getInstance().getContext());
                        }
                    });
                } else {
                    instance.userManager.requestLogin(activity, loginHandler);
                }
            }
        }catch (Exception e){
            Debug.e("requestLogin");
            Debug.e(e);
        }
    }

    /**
     * Skips the permission gate of the other overload. After starting login it stores the
     * defaultLeft flag and defaultY value in the controller.
     */
    public static void requestLogin(final Activity activity, Boolean defaultLeft, int defaultY, final UserLoginHandler loginHandler) {
        try{
            if(DynamicConfig.getInitSuccess()) {
                instance.userManager.requestLogin(activity, loginHandler);
                GalvolinController.getInstance().setShowLeft(defaultLeft);
                GalvolinController.getInstance().setShowY(defaultY);
            }
        }catch (Exception e){
            Debug.e("requestLogin");
            Debug.e(e);
        }
    }

    public static void requestLoginByOPPO(){
        try{
            instance.loginByOPPO();
        }catch (Exception e){
            Debug.w(e);
        }
    }

    /**
     * After the user manager logs out, clears big-data user state, resets the session tracker and
     * forgets gameUserInfo. If the logout call throws, those later steps are skipped.
     */
    public static void requestLogout(UserLogoutHandler logoutHandler) {
        try{
            instance.userManager.requestLogout(logoutHandler);
            // 大数据 移除user相关状态
            GalvolinController.getInstance().bigDataManager.clearUserState();
            GalvolinController.getInstance().sessionTracker.reset();
            instance.gameUserInfo = null;
        }catch (Exception e){
            Debug.e("requestLogout");
            Debug.e(e);
        }
    }

    /**
     * Unlike most entry points, any exception reaches the caller here, including a
     * NullPointerException before init.
     */
    public static void requestOwnedProducts(OwnedProductRequestListener listener) {
        instance.requestOwnedProduct(listener);
    }

    /**
     * The paymentManager chosen by createManager handles the request. If it throws, the error is
     * only logged and this method does not call paymentHandler itself.
     */
    public static void requestPay(Activity activity, PaymentManager.PaymentRequest request, final PaymentHandler paymentHandler) {
        try {
            Debug.e("requestPayclick");
            instance.paymentManager.requestPay(activity, request, paymentHandler);
        } catch (Exception e){
            Debug.e("requestPay");
            Debug.e(e);
        }
    }

    /**
     * Makes the dialog a square of 0.77 times the real screen height in landscape, or 0.77 times
     * the width in portrait. For example, a 1080x2400 portrait screen gives 831x831 pixels. Any
     * other orientation keeps the current size, but the transparent background is still applied.
     */
    public static void setDialogShape(final Activity activity, final AlertDialog dialog) {
        Window window = dialog.getWindow();
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metric);
        int screenHeight = metric.heightPixels;
        int screenWidth = metric.widthPixels;
        WindowManager.LayoutParams lp = window.getAttributes();
        int orientation = activity.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            lp.width = (int) (screenHeight * 0.77);
            lp.height = (int) (screenHeight * 0.77);
        } else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            lp.width = (int) (screenWidth * 0.77);
            lp.height = (int) (screenWidth * 0.77);

        }
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Shows the privacy policy for reading only, in a cancellable dialog on the main thread.
     * Unlike privacyProcessor, it records no consent and dispatches no event.
     */
    public static void showPrivacy(final Activity activity) {
        GalvolinController.getInstance().post2MainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View content = activity.getLayoutInflater().inflate(TR.layout.gg_dialog_show_privacy_url, null);
                WebView privacyWebView = (WebView) content.findViewById(TR.id.gg_webview_dialog_show_privacy);
                privacyWebView.getSettings().setJavaScriptEnabled(true);
                privacyWebView.getSettings().setSupportZoom(true);
                privacyWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                privacyWebView.setWebChromeClient(new WebChromeClient());
                privacyWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        handler.cancel();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(activity, PrivacyActivity.class);
                        intent.putExtra("url", url);
                        activity.startActivity(intent);
                        return true;
                    }
                });
                privacyWebView.loadUrl(DynamicConfig.getPrivacyUrl());
                final AlertDialog dialog = builder
                        .setCancelable(true)
                        .create();
                // Content is set after show(), so it replaces the content that AlertDialog builds
                // when first shown.
                dialog.show();
                dialog.setContentView(content);
                Button btn = (Button) content.findViewById(TR.id.gg_button_show_privacy_agree);
                btn.setText(TR.string.gg_show_privacy_agree_continue);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // 调整弹窗宽度
                setDialogShape(activity, dialog);
            }
        });
    }

    /**
     * Passes the info to the user manager and to the server, then keeps it on the instance. Only
     * when isSupportCheckActivity is on and the type is exactly "EnterServer" does it check
     * activities, and the float window icon appears if any of the three counts is positive.
     */
    public static void updateGameUserInfo(final UserManager.GameUserInfo gameUserInfo) {
        try{
            instance.userManager.updateGameUserInfo(gameUserInfo);
            new UpdateUserInfoRequest(gameUserInfo).connect();
            instance.gameUserInfo = gameUserInfo;
            // 当前类型为进入游戏时调用checkActivity检查活动
            Debug.i("isSupportCheckActivity :" + isSupportCheckActivity());
            if(isSupportCheckActivity() && "EnterServer".equals(gameUserInfo.getType())){
                checkActivity(gameUserInfo.gameUserId, gameUserInfo.gameServerId, new CheckActivityRequestListener() {
                    @Override
                    public void hasActivity(boolean hasCoupon, boolean hasRecharge, boolean hasLottery) {
                        if (hasCoupon || hasRecharge || hasLottery) {
                            FloatWindow.getInstance().showIcon();
                        }
                    }
                });
            }
        }catch (Exception e){
            Debug.e("updateGameUserInfo");
            Debug.e(e);
        }
    }

    /**
     * Starts the version-check thread. On success its handler calls privacyProcessor with this
     * activity.
     */
    public void checkVersion(boolean checkNow, final Activity activity) { // 检测版本
        new CheckVersionThread(this, activity).start();
    }

    /**
     * Runs from the constructor. The toolbar takes the controller's context, so
     * GalvolinController must already be initialised.
     */
    protected void createManager() {
        userManager = new UserManagerImpl();
        paymentManager = new MileVioPaymentManagerImpl();
        toolbarManager = new ToolBarManagerImpl(GalvolinController.getInstance().getContext());
    }

    /**
     * Runs on the main thread. With neither csInfo nor csUrl set, a toast says the service is not
     * open yet. csInfo takes priority and is shown as a text dialog; otherwise csUrl is opened
     * with ACTION_VIEW.
     */
    protected void customerService(final Activity activity) {
        GalvolinController.getInstance().post2MainThread(new Runnable() {
            @Override
            public void run() {
                if (DynamicConfig.csUrl == null && DynamicConfig.csInfo == null) {
                    Toast.makeText(activity, "暂未开放", Toast.LENGTH_SHORT).show();
                } else {
                    if(DynamicConfig.csInfo != null){
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        builder.setTitle("客户服务");
                        builder.setMessage(DynamicConfig.csInfo);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog ad = builder.create();
                        ad.show();
                    } else {
                        Uri uri = Uri.parse(DynamicConfig.csUrl);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        // Checking that an app resolves the intent avoids
                        // ActivityNotFoundException; the second resolve only feeds the debug logs.
                        if(intent.resolveActivity(activity.getPackageManager()) != null) {
                            ComponentName cn = intent.resolveActivity(activity.getPackageManager());
                            Debug.d("onlineService: " + cn);
                            Debug.d("onlineService: " + cn.getClassName());
                            Debug.d("onlineService: " + cn.getPackageName());
                            activity.startActivity(intent);
                        } else {
                            Toast.makeText(activity, "无法打开系统浏览器", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing in this class, so requestDeleteUser has an effect only in a subclass that
     * overrides it.
     */
    protected void deleteUser() {
    }

    /**
     * Confirm dispatches ExitEvent(0) and clears the controller's login flag; cancel dispatches
     * ExitEvent(1). Any ExitHandler registered by exit receives these events.
     */
    protected void doExit(final Activity activity) {
        ExitDialog.getInstance().exit(activity, new ExitDialog.ExitCallback() {
            @Override
            public void onConfirm() {
                notifyExitSuccess();
            }

            @Override
            public void onCancel() {
                notifyCancelExit();
            }
        });
    }

    public UserManager.GameUserInfo getGameUserInfo() {
        return gameUserInfo;
    }

    public GalvolinRunConfig getStaticConfig() {
        return this.staticConfig;
    }

    public ToolBarManager getToolbarManager() {
        return toolbarManager;
    }

    public TrackManager getTrackManager() {
        return GalvolinController.getInstance().getTrackManager();
    }

    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * Starts the built-in login activity from the controller's active context and registers
     * loginHandler with the event manager. Auto-login's fallback paths reach login here after
     * logging out.
     */
    protected void loginByMileVio(UserLoginHandler loginHandler){
        Intent intent = new Intent(GalvolinController.getInstance().getActiveContext(), OriginalLoginActivity.class);
        GalvolinController.getInstance().getActiveContext().startActivity(intent);
        GalvolinController.getInstance().getEventManager().registerEventHandler(loginHandler);
    }

    /**
     * Empty here, so requestLoginByOPPO has an effect only when a subclass overrides this.
     */
    protected void loginByOPPO(){ }

    protected void notifyCancelExit() {
        GalvolinController.getInstance().getEventManager().dispatchEvent(new ExitEvent(1));
    }

    protected void notifyExitSuccess() {
        GalvolinController.getInstance().getEventManager().dispatchEvent(new ExitEvent(0));
        GalvolinController.getInstance().setLoginSuccess(false);
    }

    /**
     * Reached from a successful version check. When the privacy switch is on and consent is not
     * yet stored, it posts a non-cancellable consent dialog to the main thread: agreeing stores
     * consent and dispatches PrivacyAllowedEvent(true), and refusing exits after one second. In
     * every other case PrivacyAllowedEvent(false) is dispatched at once on the calling thread.
     */
    protected void privacyProcessor(final Activity activity) {
        if(DynamicConfig.getPrivacyClose()) {
            Debug.i("隐私策略开关开启");
            //1、首次进入或玩家未为同意隐私协议-》弹窗提示阅读隐私协议；2、非首次进入(且玩家已同意隐私协议)-》直接进入
            if(!GalvolinController.getInstance().isPrivacyAllowed()){
                    Debug.i("首次进入或玩家未同意隐私协议");
                    //首次进入或玩家未为同意隐私协议-》弹窗提示阅读隐私协议
                    GalvolinController.getInstance().post2MainThread(new Runnable() {
                        @Override
                        public void run() {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            View content = activity.getLayoutInflater().inflate(TR.layout.gg_dialog_privacy_url, null);
                            WebView privacyWebView = (WebView) content.findViewById(TR.id.gg_webview_dialog_privacy);
                            // 0 is fully transparent ARGB, so the dialog background shows through
                            // the page.
                            privacyWebView.setBackgroundColor(0);
                            privacyWebView.getSettings().setJavaScriptEnabled(true);
                            privacyWebView.getSettings().setSupportZoom(true);
                            privacyWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                            privacyWebView.setWebChromeClient(new WebChromeClient());
                            privacyWebView.setWebViewClient(new WebViewClient(){
                                @Override
                                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                    handler.cancel();
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    Intent intent = new Intent(activity, PrivacyActivity.class);
                                    intent.putExtra("url", url);
                                    activity.startActivity(intent);
                                    return true;
                                }
                            });
                            privacyWebView.loadUrl(DynamicConfig.getPrivacyUrl());
                            final AlertDialog dialog = builder
                                    .setCancelable(false)
                                    .create();
                            dialog.show();
                            dialog.setContentView(content);
                            Button btn = (Button) content.findViewById(TR.id.gg_button_agree);
                            btn.setText(TR.string.gg_privacy_agree_continue);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // 同意隐私，setAllowedPrivacyState -> 延迟两秒OPEN事件上报
                                    Debug.i("用户同意隐私协议");
                                    // Stored before dispatching, so on the next launch
                                    // isPrivacyAllowed takes the else branch and the dialog is
                                    // skipped.
                                    GalvolinController.getInstance().setAllowedPrivacyState();
                                    GalvolinController.getInstance().getEventManager().dispatchEvent(new PrivacyAllowedEvent(true));
                                    dialog.dismiss();
                                }
                            });
                            Button btnExit = (Button) content.findViewById(TR.id.gg_button_refuse);
                            btnExit.setText(TR.string.gg_privacy_refuse_exit);
                            btnExit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Debug.i("拒绝隐私，关闭应用");
                                    // Refusing consent exits the whole app after 1000 ms; init
                                    // never completes on this path.
                                    requestAppExit(1000);
                                }
                            });
                            // 调整弹窗宽度
                            setDialogShape(activity, dialog);
                        }
                    });

            } else {
                // 非首次进入(且玩家已同意隐私协议)-》直接通知已同意隐私
                Debug.i("非首次进入(且玩家已同意隐私协议)");
                GalvolinController.getInstance().getEventManager().dispatchEvent(new PrivacyAllowedEvent(false));
            }
        } else {  //为未开启进行隐私处理的渠道
            Debug.d("隐私策略开关关闭");
            GalvolinController.getInstance().getEventManager().dispatchEvent(new PrivacyAllowedEvent(false));
        }
    }

    public void registerEventHandler(EventHandler eventHandler) {
        Debug.i("registerEventHandler");
        GalvolinController.getInstance().getEventManager().registerEventHandler(eventHandler);
    }

    /**
     * Hands the cached-user check to AutoLoginRunnable on the main thread, because that step
     * creates and shows a dialog.
     */
    protected void requestAutoLogin(final Activity activity, final UserLoginHandler loginHandler) {    // 请求自动登录
        GalvolinController.getInstance().post2MainThread(new AutoLoginRunnable(this, loginHandler));
    }

    /**
     * After init success, a non-null listener gets onFailed(-1, "this channel not support").
     * Before init succeeds, or with a null listener, nothing is called back. Proxies can override
     * this.
     */
    public void requestOwnedProduct(OwnedProductRequestListener ownedProductRequestListener) {
        try{
            if(DynamicConfig.getInitSuccess() ){
                if (ownedProductRequestListener!= null) {
                    ownedProductRequestListener.onFailed(-1, "this channel not support");
                    return;
                }
            }
        } catch (Exception e){
            Debug.e("requestOwnedProduct");
            Debug.e(e);
        }
    }

    /**
     * Runs the permission check against the controller's current activity. When the check
     * finishes, a login held in tempLoginHandler is resumed with the activity passed here, if the
     * permission-result event has not already resumed it.
     */
    protected void requestPermission            (final Activity activity) {
        PermissionHelper.checkAccess((Activity)GalvolinController.getInstance().getContext(), new PermissionHelper.CheckCallback() {
            @Override
            public void onChecked() {
                if (DynamicConfig.enableRequiredLogin && GalvolinPlatform.instance.tempLoginHandler != null) {
                    GalvolinPlatform platform = GalvolinPlatform.instance;
                    UserLoginHandler loginHandler = platform.tempLoginHandler;
                    platform.tempLoginHandler = null;
                    platform.userManager.requestLogin(activity, loginHandler);
                }
            }
        });
    }

    /**
     * Serialises data into one JSON string under event_detail and sends it with the event name and
     * type through the statistic manager. For example, {step=2} is sent as event_detail
     * {"step":"2"}.
     */
    public void sendActionInfo(String event, String eventType,Map<String, String> data) {
        JSONObject json = new JSONObject(data);
        String detail = json.toString();
        Map<String,String> params = new HashMap<>();
        params.put("event_detail", detail);
        GalvolinController.getInstance().getStatisticManager().sendAction(event,eventType, params);
    }

    public void unRegisterEventHandler(EventHandler eventHandler) {
        Debug.i("unRegisterEventHandler");
        GalvolinController.getInstance().getEventManager().unregisterEventHandler(eventHandler);
    }
    /**
     * Result codes for onPlatformInitComplete. This class reports SUCCESS from the privacy handler
     * in init and INIT_FAILED from init's catch block.
     */
    public interface PlatformInitCompleteCallback extends NotProguard {
        public static int SUCCESS = 0;
        public static int NETWORK_FAILED = -1;
        public static int INIT_FAILED = -2;
        public static int WRONG_CONFIG = -3;
        public void onPlatformInitComplete(int result);
    }
}
