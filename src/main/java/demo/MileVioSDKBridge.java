/*
 * Connects game JS requests to GalvolinPlatform. Action calls are posted to the main-thread
 * Handler and return at once. Their outcomes arrive through SDK handler callbacks, are turned into
 * snake_case status JSON by jsonLogin, jsonPay or jsonStatus, and are handed to pushToJs, which
 * posts again and calls CallBackToJS on JS_CALLBACK_CLASS with the command id. getChannelId,
 * getAppId and the non-void branch of invokeSdkMethod run on the caller's thread.
 * MainActivity.getInstance() supplies the shared host activity, and each activity-based call
 * checks it before the SDK call.
 */
package demo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.entity.User;
import com.galvolin.event.PaymentEvent;
import com.galvolin.event.handler.ExitHandler;
import com.galvolin.event.handler.PaymentHandler;
import com.galvolin.event.handler.UserLoginHandler;
import com.galvolin.event.handler.UserLogoutHandler;
import com.galvolin.manager.PaymentManager;
import com.galvolin.manager.UserManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;

import layaair.game.browser.ExportJavaFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏 JS ↔ TianCi SDK（{@link GalvolinPlatform}）通信桥。
 *
 * <p>JS 调入的请求派发到主线程调用 SDK；SDK 结果写成 JSON，经
 * {@code ExportJavaFunction.CallBackToJS} 推回 {@code demo.HandleMessageUtils} 的同名方法。
 *
 * <p>所有入参/出参为 JSON 字符串，字段一律 snake_case。
 */
public class MileVioSDKBridge {

    /**
     * Same tag as HandleMessageUtils, so both directions of traffic appear under one logcat
     * filter.
     */
    private static final String LOG_TAG = "TianCi";

    /** JS 回调反射入口：HandleMessageUtils 必须在 demo 包下。 */
    public static final String JS_CALLBACK_CLASS = "demo.HandleMessageUtils";

    /** 主线程 Handler：SDK API 在 UI 线程调用。 */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // ------------------------------------------------------------------
    // 基础能力
    // ------------------------------------------------------------------

    /**
     * 登录：在主线程调起 SDK 登录，终态（success / cancel / failed）推回 JS。
     */
    public static void login(final String data) {
        Log.i(LOG_TAG, "→ login 被调用, data=" + data);
        // Only the post happens on the caller's thread; every SDK work step runs later on the main
        // thread.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = MainActivity.getInstance();
                // A missing or finishing host still produces a push, so JS always gets exactly one
                // login result, here {"status":"failed"}.
                if (activity == null || activity.isFinishing()) {
                    Log.e(LOG_TAG, "login failed: MainActivity not ready");
                    pushToJs("login", jsonLogin("failed", null, null, null));
                    return;
                }
                // Each of the four handler callbacks pushes one login message, and only
                // onLoginSuccess fills the user fields.
                GalvolinPlatform.requestLogin(activity, new UserLoginHandler() {
                    @Override
                    protected void onLoginSuccess(User user) {
                        Log.i(LOG_TAG, "← login onLoginSuccess userId=" + user.getUserId()
                                + " name=" + user.getDisplayName());
                        pushToJs("login", jsonLogin("success",
                                user.getUserId(), user.getToken(), user.getDisplayName()));
                    }

                    @Override
                    protected void onUserCancel() {
                        Log.i(LOG_TAG, "← login onUserCancel（用户取消登录）");
                        pushToJs("login", jsonLogin("cancel", null, null, null));
                    }

                    @Override
                    protected void onLoginFailed() {
                        Log.i(LOG_TAG, "← login onLoginFailed（登录失败）");
                        pushToJs("login", jsonLogin("failed", null, null, null));
                    }

                    @Override
                    protected void onTPLoginFailed(String s) {
                        Log.w(LOG_TAG, "← login onTPLoginFailed（三方SDK失败透传）reason=" + s);
                        // The third-party reason is logged only; JS sees the same failed status as
                        // for onLoginFailed.
                        pushToJs("login", jsonLogin("failed", null, null, null));
                    }
                });
            }
        });
    }

    /**
     * 登出：结果（not_login / success）推回 JS。
     */
    public static void logout(final String data) {
        Log.i(LOG_TAG, "→ logout 被调用, data=" + data);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Unlike login and pay, logout neither reads nor checks the host activity.
                GalvolinPlatform.requestLogout(new UserLogoutHandler() {
                    @Override
                    protected void onUserNotLogin() {
                        Log.i(LOG_TAG, "← logout onUserNotLogin（用户未登录）");
                        pushToJs("logout", jsonStatus("not_login"));
                    }

                    @Override
                    protected void onLogoutSuccess(User user) {
                        Log.i(LOG_TAG, "← logout onLogoutSuccess userId=" + user.getUserId());
                        pushToJs("logout", jsonStatus("success"));
                    }
                });
            }
        });
    }

    /**
     * 支付：按 JSON 参数组装 PaymentRequest 调起 SDK 支付，终态推回 JS。
     */
    public static void pay(final String data) {
        Log.i(LOG_TAG, "→ pay 被调用, data=" + data);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = MainActivity.getInstance();
                // Same guard as login: a missing or finishing host is reported to JS as failed.
                if (activity == null || activity.isFinishing()) {
                    Log.e(LOG_TAG, "pay failed: MainActivity not ready");
                    pushToJs("pay", jsonPay("failed", null, null));
                    return;
                }
                JSONObject obj;
                try {
                    // A null data string becomes an empty object, so every field takes its
                    // default. Malformed JSON pushes failed before any request is built.
                    obj = new JSONObject(data == null ? "{}" : data);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "pay json error", e);
                    pushToJs("pay", jsonPay("failed", null, null));
                    return;
                }

                PaymentManager.PaymentRequest request = new PaymentManager.PaymentRequest();
                // Missing string keys become "" through optString, never null.
                request.setProductId(obj.optString("product_id"));
                request.setProductName(obj.optString("product_name"));
                request.setProductDescription(obj.optString("product_description"));
                // Defaults are product_type "0", currency "cny" and, below, amount 0 and count 1.
                request.setProductType(obj.optString("product_type", "0"));
                // optDouble also accepts numeric strings; for example, "amount":"6.5" gives 6.5f,
                // and a non-numeric value gives 0.
                request.setAmount((float) obj.optDouble("amount", 0d));
                request.setCurrency(obj.optString("currency", "cny"));
                request.setGameUserId(obj.optString("game_user_id"));
                request.setGameUsername(obj.optString("game_username"));
                request.setServerId(obj.optString("server_id"));
                request.setServerName(obj.optString("server_name"));
                request.setGameUserLevel(obj.optString("game_user_level"));
                request.setGameExtra(obj.optString("game_extra"));
                request.setCount(obj.optInt("count", 1));

                // JS can receive success, cancel, failed, token_unavailable or server_error, and
                // only success carries order_id and product_id.
                GalvolinPlatform.requestPay(activity, request, new PaymentHandler() {
                    @Override
                    protected void onPaymentSuccess(PaymentEvent event) {
                        Log.i(LOG_TAG, "← pay onPaymentSuccess orderId=" + event.getOrderId()
                                + " productId=" + event.getProductId());
                        pushToJs("pay", jsonPay("success",
                                event.getOrderId(), event.getProductId()));
                    }

                    @Override
                    protected void onUserCancel() {
                        Log.i(LOG_TAG, "← pay onUserCancel（用户取消支付）");
                        pushToJs("pay", jsonPay("cancel", null, null));
                    }

                    @Override
                    protected void onPaymentFailed() {
                        Log.i(LOG_TAG, "← pay onPaymentFailed（支付失败）");
                        pushToJs("pay", jsonPay("failed", null, null));
                    }

                    @Override
                    protected void onUserTokenUnavailable() {
                        Log.i(LOG_TAG, "← pay onUserTokenUnavailable（用户token验证失败）");
                        pushToJs("pay", jsonPay("token_unavailable", null, null));
                    }

                    @Override
                    protected void onServerError() {
                        Log.i(LOG_TAG, "← pay onServerError（服务器错误）");
                        pushToJs("pay", jsonPay("server_error", null, null));
                    }
                });
            }
        });
    }

    /**
     * 上报用户信息：提交给 SDK，不向 JS 推送结果。
     */
    public static void reportUser(final String data) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                JSONObject obj;
                try {
                    // A null data string still submits a GameUserInfo whose fields are all empty
                    // strings.
                    obj = new JSONObject(data == null ? "{}" : data);
                    // Key names differ from pay: here they are game_user_name and game_server_id,
                    // whereas pay reads game_username and server_id.
                    Log.i(LOG_TAG, "→ reportUser 被调用: type=" + obj.optString("type")
                            + " userId=" + obj.optString("game_user_id")
                            + " serverId=" + obj.optString("game_server_id")
                            + " level=" + obj.optString("game_user_level")
                            + " roleCreateAt=" + obj.optString("game_role_create_at"));
                    UserManager.GameUserInfo info = new UserManager.GameUserInfo();
                    info.setType(obj.optString("type"));
                    info.setGameUserId(obj.optString("game_user_id"));
                    info.setGameUserName(obj.optString("game_user_name"));
                    info.setGameServerId(obj.optString("game_server_id"));
                    info.setGameServerName(obj.optString("game_server_name"));
                    info.setGameUserLevel(obj.optString("game_user_level"));
                    info.setGameUserVipLevel(obj.optString("game_user_vip_level"));
                    info.setGameRoleCreateAt(obj.optString("game_role_create_at"));
                    // No result is pushed to JS; the entry method has already answered ok.
                    GalvolinPlatform.updateGameUserInfo(info);
                    Log.i(LOG_TAG, "reportUser 已提交 SDK: type=" + obj.optString("type"));
                } catch (JSONException e) {
                    // A malformed payload is only logged, and nothing is sent to the SDK or to JS.
                    Log.e(LOG_TAG, "reportUser json error", e);
                }
            }
        });
    }

    /**
     * 上报埋点事件：提交给 SDK，不向 JS 推送结果。
     *
     * @param data JSON 字符串：{@code {event_name: string; event_data?: object}}。
     */
    public static void reportTrackEvents(final String data) {
        Log.i(LOG_TAG, "→ reportTrackEvents 被调用, data=" + data);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                JSONObject obj;
                try {
                    obj = new JSONObject(data == null ? "{}" : data);
                    String eventName = obj.optString("event_name");
                    // A missing or empty event_name drops the event without any reply to JS.
                    if (eventName == null || eventName.isEmpty()) {
                        Log.e(LOG_TAG, "reportTrackEvents 跳过：event_name 为空");
                        return;
                    }
                    // optJSONObject returns null when event_data is absent or is not an object,
                    // for example a string, and the event is then sent with null extra.
                    JSONObject eventData = obj.optJSONObject("event_data");
                    HashMap<String, String> extra = null;
                    // An empty object also gives null extra, not an empty map; for example,
                    // {"event_name":"lv","event_data":{}} calls reportTrackEvents("lv", null).
                    if (eventData != null && eventData.length() > 0) {
                        extra = new HashMap<>();
                        Iterator<String> iter = eventData.keys();
                        while (iter.hasNext()) {
                            String k = iter.next();
                            // value 按 String 透传给 SDK
                            extra.put(k, eventData.optString(k));
                        }
                    }
                    GalvolinPlatform.reportTrackEvents(eventName, extra);
                    Log.i(LOG_TAG, "reportTrackEvents 已提交 SDK: event=" + eventName
                            + " extra=" + (extra == null ? "null" : extra.toString()));
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "reportTrackEvents json error", e);
                }
            }
        });
    }

    /**
     * 退出游戏：弹出 SDK 退出确认，确认则推 exit 并结束 Activity，取消则推 cancel。
     */
    public static void exitGame(final String data) {
        Log.i(LOG_TAG, "→ exitGame 被调用, data=" + data);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                final Activity act = MainActivity.getInstance();
                // Only null is checked here, not isFinishing, and nothing is pushed, so JS gets no
                // exitGame message in this case.
                if (act == null) {
                    Log.e(LOG_TAG, "exitGame 跳过: MainActivity 为空");
                    return;
                }

                GalvolinPlatform.exit(act, new ExitHandler() {
                    @Override
                    protected void onExit() {
                        Log.i(LOG_TAG, "← exitGame onExit（玩家确认退出）");
                        // pushToJs only queues the message, so finish() is requested without
                        // waiting for JS to receive exit.
                        pushToJs("exitGame", jsonStatus("exit"));
                        act.finish();
                    }

                    @Override
                    protected void onCancel() {
                        Log.i(LOG_TAG, "← exitGame onCancel（玩家取消退出）");
                        pushToJs("exitGame", jsonStatus("cancel"));
                    }
                });
            }
        });
    }

    // ------------------------------------------------------------------
    // 其他能力
    // ------------------------------------------------------------------

    /**
     * 联系客服：拉起 SDK 客服页面，不回调 JS。
     */
    public static void customerService(final String data) {
        Log.i(LOG_TAG, "→ customerService 被调用, data=" + data);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = MainActivity.getInstance();
                // Only a null host is checked, and JS is not told when the call is skipped.
                if (activity == null) {
                    Log.e(LOG_TAG, "customerService 跳过: MainActivity 为空");
                    return;
                }
                GalvolinPlatform.requestCustomerService(activity);
                Log.i(LOG_TAG, "customerService 已拉起客服页面");
            }
        });
    }

    /**
     * 显示隐私政策页面，不回调 JS。
     */
    public static void showPrivacy(final String data) {
        Log.i(LOG_TAG, "→ showPrivacy 被调用, data=" + data);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = MainActivity.getInstance();
                // As with customerService, a null host skips silently from the point of view of
                // JS.
                if (activity == null) {
                    Log.e(LOG_TAG, "showPrivacy 跳过: MainActivity 为空");
                    return;
                }
                GalvolinPlatform.showPrivacy(activity);
                Log.i(LOG_TAG, "showPrivacy 已弹出隐私政策页面");
            }
        });
    }

    /**
     * 获取渠道标识，同步返回 JSON。
     */
    public static String getChannelId(String data) {
        // Runs on the caller's thread without a post. If getChannelID returns null, org.json's put
        // drops the key, giving {"status":"success"} with no channel_id.
        try {
            JSONObject res = new JSONObject();
            res.put("status", "success");
            res.put("channel_id", GalvolinPlatform.getChannelID());
            Log.i(LOG_TAG, "→ getChannelId 被调用, 返回 channel_id=" + res.optString("channel_id"));
            return res.toString();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getChannelId 异常", e);
            // A JSONException from put falls back to a fixed failed literal.
            return "{\"status\":\"failed\"}";
        }
    }

    /**
     * 获取 AppId，同步返回 JSON。
     */
    public static String getAppId(String data) {
        try {
            JSONObject res = new JSONObject();
            res.put("status", "success");
            // Same pattern as getChannelId: if the SDK returns null, app_id is left out of the
            // success JSON.
            res.put("app_id", GalvolinPlatform.getAppID());
            Log.i(LOG_TAG, "→ getAppId 被调用, 返回 app_id=" + res.optString("app_id"));
            return res.toString();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getAppId 异常", e);
            return "{\"status\":\"failed\"}";
        }
    }

    /**
     * 通用 SDK 透传：从 {@code {method, data}} 取出方法名与参数，交给 {@link #invokeSdkMethod}。
     *
     * @param data JSON 字符串：{@code {method: string, data?: string}}。
     */
    public static String invokeSdk(final String data) {
        try {
            // Null or {} gives an empty method, which invokeSdkMethod refuses with unknown_method.
            JSONObject obj = new JSONObject(data == null ? "{}" : data);
            // Missing keys read as ""; for example, {"method":"getChannelID"} calls
            // invokeSdkMethod("getChannelID", ""). An object under data is passed as its JSON
            // text.
            return invokeSdkMethod(obj.optString("method"),
                    obj.optString("data"));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "invokeSdk json error", e);
            return "{\"status\":\"failed\"}";
        }
    }

    /**
     * 按方法名反射调用 {@link GalvolinPlatform} 的公共静态方法。
     * 候选参数形态依次为 {@code (Activity,String)}/{@code (Activity)}/{@code (String)}/{@code ()}。
     * <ul>
     *   <li>无返回值（void）→ 经 {@link #MAIN} 异步派发，返回 dispatched。</li>
     *   <li>有返回值 → 同步调用，结果以字符串放入 result 返回。</li>
     * </ul>
     * {@code method} 为 null/空、以 {@code "on"} 开头、或等于 {@code "release"} / {@code "getInstance"} 时不放行。
     *
     * @param method SDK 公共静态 API 名
     * @param data 传给 SDK 的字符串参数
     */
    public static String invokeSdkMethod(final String method, final String data) {
        // The name filter runs before any reflection. Names starting with "on", "release" and
        // "getInstance" never reach GalvolinPlatform.
        if (method == null || method.isEmpty() || method.startsWith("on")
                || "release".equals(method) || "getInstance".equals(method)) {
            // The prefix test is case-sensitive, so onPause is refused but OnPause is not, and
            // openUrl passes because it starts with "op".
            Log.w(LOG_TAG, "invokeSdk 不放行: " + method);
            return "{\"status\":\"unknown_method\"}";
        }
        try {
            Class<?> sdkCls = GalvolinPlatform.class;
            // The host is read once, and the two overloads that take an Activity are tried only
            // when it exists.
            MainActivity act = MainActivity.getInstance();
            Method m = null;
            Object[] args = null;
            // The first match wins. With a host present, an (Activity,String) overload is chosen
            // over a (String) one of the same name. Without a host, the lookup falls through to
            // (String) and then to the no-argument form.
            if (act != null
                    && (m = findStatic(sdkCls, method, Activity.class, String.class)) != null) {
                args = new Object[]{act, data};
            } else if (act != null && (m = findStatic(sdkCls, method, Activity.class)) != null) {
                args = new Object[]{act};
            } else if ((m = findStatic(sdkCls, method, String.class)) != null) {
                args = new Object[]{data};
            } else if ((m = findStatic(sdkCls, method)) != null) {
                args = new Object[0];
            }
            if (m == null) {
                // 宿主 Activity 未就绪且候选参数形态都不匹配时落到这里，仅返回 unknown_method
                Log.w(LOG_TAG, "invokeSdk 未找到 SDK 方法（或宿主未就绪）: " + method);
                return "{\"status\":\"unknown_method\"}";
            }
            // The return type alone decides the path: void methods are posted and answered with
            // dispatched, and others are called now.
            if (m.getReturnType() == void.class) {
                // 无返回值：主线程异步派发
                final Method fm = m;
                // Final copies let the anonymous Runnable capture the chosen method and arguments.
                final Object[] fargs = args;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null receiver is allowed because findStatic returns only static
                            // methods. A failure here is only logged, since JS has already been
                            // told dispatched.
                            fm.invoke(null, fargs);
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "invokeSdk 调用失败: " + fm.getName(), ex);
                        }
                    }
                });
                Log.i(LOG_TAG, "invokeSdk 已派发: " + method);
                return "{\"status\":\"dispatched\"}";
            } else {
                // 有返回值：同步取值并返回
                Object ret = m.invoke(null, args);
                Log.i(LOG_TAG, "invokeSdk 同步返回: " + method + " → " + ret);
                JSONObject resp = new JSONObject();
                resp.put("status", "success");
                resp.put("result", String.valueOf(ret));
                return resp.toString();
            }
        } catch (Exception e) {
            // Reflection failures and exceptions thrown inside the SDK method, which arrive
            // wrapped by invoke, all become a failed status.
            Log.e(LOG_TAG, "invokeSdk 异常: " + method, e);
            return "{\"status\":\"failed\"}";
        }
    }

    /** 查找 {@code cls} 上匹配名称+参数且为 public static 的方法；找不到返回 null。 */
    private static Method findStatic(Class<?> cls, String name, Class<?>... paramTypes) {
        try {
            // getMethod matches public methods only, including inherited ones, by exact parameter
            // types; a missing match throws and is turned into null.
            Method m = cls.getMethod(name, paramTypes);
            // Instance methods with a matching signature are rejected, because invoke is always
            // called with a null receiver.
            return Modifier.isStatic(m.getModifiers()) ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // 外部触发
    // ------------------------------------------------------------------

    /**
     * SDK 浮窗账号切换时调用：通知 JS 退回登录界面。
     */
    public static void notifyAccountChange() {
        Log.i(LOG_TAG, "浮窗账号切换事件 → 通知 JS 退回登录界面");
        // Pushed under onAccountChange, whose entry in HandleMessageUtils only logs and marks JS
        // as alive.
        pushToJs("onAccountChange", jsonStatus("account_change"));
    }

    /**
     * 把退出确认结果通知 JS。
     *
     * @param exit true=玩家选择退出，false=玩家取消
     */
    public static void notifyExit(boolean exit) {
        Log.i(LOG_TAG, "退出确认结果 → 通知 JS: " + (exit ? "exit" : "cancel"));
        // Uses the same exitGame command id and status values as the exitGame handler, so JS
        // receives both kinds of result in one form.
        pushToJs("exitGame", jsonStatus(exit ? "exit" : "cancel"));
    }

    // ------------------------------------------------------------------
    // 与 JS 通信的工具
    // ------------------------------------------------------------------

    /**
     * Java → JS：在主线程经 {@link ExportJavaFunction#CallBackToJS} 把结果推给
     * {@link #JS_CALLBACK_CLASS} 的同名方法。
     */
    private static void pushToJs(final String commandId, final String message) {
        // Always posts, even when already on the main thread, so the push runs after the current
        // message has finished.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "→JS CallBackToJS " + commandId + " " + message);
                ExportJavaFunction.CallBackToJS(JS_CALLBACK_CLASS, commandId, message);
            }
        });
    }

    private static String jsonStatus(String status) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", status);
            return o.toString();
        } catch (JSONException e) {
            // An empty object is returned if put fails, so callers always get valid JSON text.
            return "{}";
        }
    }

    /** 登录终态 JSON：success 带齐 user 字段，cancel/failed 只给 status。 */
    private static String jsonLogin(String status, String userId, String token, String displayName) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", status);
            // org.json's put removes a key when the value is null, so jsonLogin("cancel", null,
            // null, null) yields just {"status":"cancel"}.
            o.put("user_id", userId);
            o.put("token", token);
            o.put("display_name", displayName);
            return o.toString();
        } catch (JSONException e) {
            return "{\"status\":\"failed\"}";
        }
    }

    /** 支付终态 JSON：success 带 order_id + product_id，其他只给 status。 */
    private static String jsonPay(String status, String orderId, String productId) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", status);
            // Null values drop their keys, so every non-success status serializes as
            // {"status":...} alone.
            o.put("order_id", orderId);
            o.put("product_id", productId);
            return o.toString();
        } catch (JSONException e) {
            return "{\"status\":\"failed\"}";
        }
    }
}
