/*
 * Takes calls from game JS and routes them to MileVioSDKBridge. Either a generic entry passes an
 * apiId to dispatchSync, or a per-command entry with a single String argument calls the bridge
 * method of the same name. Every public entry first calls MainActivity.notifyGameJsAlive.
 * dispatchSync is the only branch point: fixed command names map to bridge calls, and every other
 * apiId goes to the bridge's reflective SDK call. Results of asynchronous actions such as login
 * and pay are not returned here. The bridge pushes them later to methods of this class named by
 * the string demo.HandleMessageUtils, so the package and class name must keep matching that
 * string.
 */
package demo;

import android.util.Log;

import layaair.game.browser.HandleMessageCallback;

/**
 * JS 调 Java 的入口：按 apiId 把消息分发到 {@link MileVioSDKBridge}。
 *
 * <p>每次调入先调用 {@link MainActivity#notifyGameJsAlive()}，通知宿主游戏 JS 已在运行。
 */
public class HandleMessageUtils {

    /**
     * The bridge uses the same tag, so both directions of traffic can be filtered together in
     * logcat.
     */
    private static final String LOG_TAG = "TianCi";

    // ------------------------------------------------------------------
    // JS → Java 通用入口
    // ------------------------------------------------------------------

    /** JS → Java 同步调用：返回分发结果。 */
    public static String handleSyncMessage(String apiId, String value) {
        Log.i(LOG_TAG, "[JS→Java] handleSyncMessage " + apiId + " " + value);
        // This is called once per entry. dispatchSync calls MileVioSDKBridge directly, not the
        // entry methods below, so it is not repeated.
        MainActivity.notifyGameJsAlive();
        // JS receives this string as is: an empty string for a null apiId, a status JSON for
        // actions and reports, or the bridge's own JSON for queries and pass-through calls.
        return dispatchSync(apiId, value);
    }

    /** JS → Java 异步调用：分发后回调固定的 dispatched。 */
    public static void handleAsyncMessage(String apiId, String value, HandleMessageCallback callback) {
        Log.i(LOG_TAG, "[JS→Java] handleAsyncMessage " + apiId + " " + value);
        MainActivity.notifyGameJsAlive();
        // The dispatch result is discarded, so a query such as getChannelId sent this way still
        // answers only with the fixed dispatched status.
        dispatchSync(apiId, value);
        // A null callback is allowed; the command is still dispatched, and JS simply gets no
        // reply.
        if (callback != null) {
            // For actions the bridge posts to the main thread, this fires before the SDK call has
            // run, so dispatched means queued, not finished.
            callback.callback("{\"status\":\"dispatched\"}");
        }
    }

    // ------------------------------------------------------------------
    // 各指令入口（游戏 JS → 本类 → MileVioSDKBridge），统一 (String data) 签名
    // ------------------------------------------------------------------

    public static void login(String data) {
        Log.i(LOG_TAG, "[JS→Java] login 入口, data=" + data);
        MainActivity.notifyGameJsAlive();
        // Returns at once; the outcome reaches JS later as a push under the command id login.
        MileVioSDKBridge.login(data);
    }

    public static void logout(String data) {
        Log.i(LOG_TAG, "[JS→Java] logout 入口, data=" + data);
        MainActivity.notifyGameJsAlive();
        MileVioSDKBridge.logout(data);
    }

    public static void pay(String data) {
        Log.i(LOG_TAG, "[JS→Java] pay 入口, data=" + data);
        MainActivity.notifyGameJsAlive();
        // The terminal payment status arrives later as a push under pay, not as a return value.
        MileVioSDKBridge.pay(data);
    }

    public static String reportUser(String data) {
        Log.i(LOG_TAG, "[JS→Java] reportUser 入口, data=" + data);
        MainActivity.notifyGameJsAlive();
        MileVioSDKBridge.reportUser(data);
        // Returns the bare string ok, not the {"status":"ok"} JSON that dispatchSync gives. The
        // SDK submission has only been queued at this point.
        return "ok";
    }

    public static void exitGame(String data) {
        Log.i(LOG_TAG, "[JS→Java] exitGame 入口, data=" + data);
        MainActivity.notifyGameJsAlive();
        // Any answer comes back later as an exitGame push, and on confirmation the activity is
        // finished.
        MileVioSDKBridge.exitGame(data);
    }

    public static void customerService(String data) {
        Log.i(LOG_TAG, "[JS→Java] customerService 入口, data=" + data);
        MainActivity.notifyGameJsAlive();
        // Nothing is pushed back for this command, and the method returns no value.
        MileVioSDKBridge.customerService(data);
    }

    public static void showPrivacy(String data) {
        Log.i(LOG_TAG, "[JS→Java] showPrivacy 入口, data=" + data);
        MainActivity.notifyGameJsAlive();
        MileVioSDKBridge.showPrivacy(data);
    }

    public static String reportTrackEvents(String data) {
        Log.i(LOG_TAG, "[JS→Java] reportTrackEvents 入口, data=" + data);
        MainActivity.notifyGameJsAlive();
        MileVioSDKBridge.reportTrackEvents(data);
        // As with reportUser, ok only means the event was queued on the main thread.
        return "ok";
    }

    public static String getChannelId(String data) {
        Log.i(LOG_TAG, "[JS→Java] getChannelId 入口, data=" + data);
        MainActivity.notifyGameJsAlive();
        // Synchronous: JS gets the bridge's JSON, either a success status with channel_id or a
        // failed status.
        return MileVioSDKBridge.getChannelId(data);
    }

    public static String getAppId(String data) {
        Log.i(LOG_TAG, "[JS→Java] getAppId 入口, data=" + data);
        MainActivity.notifyGameJsAlive();
        return MileVioSDKBridge.getAppId(data);
    }

    /**
     * onAccountChange 占位入口：仅记录日志。
     */
    public static void onAccountChange(String data) {
        // The bridge's notifyAccountChange pushes under this same name, and this entry only logs
        // it and marks JS as alive.
        Log.i(LOG_TAG, "[JS] onAccountChange 回调注册/占位, data=" + data);
        MainActivity.notifyGameJsAlive();
    }

    /** 兜底透传 {@code {method, data}}（method 为 SDK 静态方法名）。 */
    public static String invokeSdk(String data) {
        Log.i(LOG_TAG, "[JS→Java] invokeSdk 入口, data=" + data);
        MainActivity.notifyGameJsAlive();
        // data must be a JSON object with method and data. Malformed JSON yields a failed status,
        // and an empty method yields unknown_method.
        return MileVioSDKBridge.invokeSdk(data);
    }

    // ------------------------------------------------------------------
    // 内部分发
    // ------------------------------------------------------------------

    /**
     * 按 apiId 分发到 {@link MileVioSDKBridge}：动作类返回 dispatched，上报类返回 ok，
     * 查询类返回查询结果；未知 apiId 交给 {@link MileVioSDKBridge#invokeSdkMethod} 反射调 SDK。
     *
     * @return 回给 JS 的 JSON 字符串；apiId 为 null 时返回空串。
     */
    private static String dispatchSync(String apiId, String value) {
        // A switch on a null String throws NullPointerException, so null is answered with an empty
        // string before the switch.
        if (apiId == null) {
            return "";
        }
        // Matching is exact and case-sensitive; for example, "Login" is not a listed case and
        // falls to the reflective default.
        switch (apiId) {
            case "login":
                MileVioSDKBridge.login(value);
                break;
            case "logout":
                MileVioSDKBridge.logout(value);
                break;
            case "pay":
                MileVioSDKBridge.pay(value);
                break;
            case "exitGame":
                MileVioSDKBridge.exitGame(value);
                break;
            case "getChannelId":
                // Query results are returned unchanged, as the bridge builds them.
                return MileVioSDKBridge.getChannelId(value);
            case "getAppId":
                return MileVioSDKBridge.getAppId(value);
            case "reportUser":
                MileVioSDKBridge.reportUser(value);
                // Report commands answer with an ok status even though the bridge only queues the
                // SDK submission.
                return "{\"status\":\"ok\"}";
            case "reportTrackEvents":
                MileVioSDKBridge.reportTrackEvents(value);
                return "{\"status\":\"ok\"}";
            case "customerService":
                MileVioSDKBridge.customerService(value);
                break;
            case "showPrivacy":
                MileVioSDKBridge.showPrivacy(value);
                break;
            case "invokeSdk":
                // Here value is unwrapped as {method, data}, whereas the default branch uses apiId
                // itself as the method name and value as the raw argument.
                return MileVioSDKBridge.invokeSdk(value);
            // Any unlisted apiId is treated as a GalvolinPlatform method name. For example,
            // "notifyExit" is looked up on the SDK class, not on MileVioSDKBridge, and returns
            // unknown_method.
            default: {
                // 未登记的 apiId：按方法名反射调 SDK 公共静态方法
                return MileVioSDKBridge.invokeSdkMethod(apiId, value);
            }
        }
        // Reached only from the cases that break: login, logout, pay, exitGame, customerService
        // and showPrivacy.
        return "{\"status\":\"dispatched\"}";
    }
}
