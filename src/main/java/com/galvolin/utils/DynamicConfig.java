/*
 * Holds server-driven SDK switches as static fields with defaults, overwritten by init from a JSON
 * object. init only touches keys that are present, so absent keys keep whatever value the fields
 * already had, and the four feature flags can only move one way. A JSONException on any key stops
 * the remaining keys, keeps those already applied, and is logged rather than thrown. Other code
 * reads the values through the getters or directly through the public fields.
 */
package com.galvolin.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicConfig implements NotProguard {

    /**
     * Only changed through setInitSuccess; init never sets it.
     */
    private static Boolean isInitSuccess = false;

    // 连续登录间隔超时时间
    public static int identityAuthenticationInterval = 15 * 60;
    // 防沉迷心跳间隔时间
    public static int heartbeatInterval = 600;
    // 是否不展示用户协议
    public static Boolean privacyClose = false;
    // 是否开启防沉迷心跳
    public static boolean heartbeatEnable = false;
    // 是否开启多次登录认证检测
    public static boolean identityAuthenticationEnable = false;
    // 用户协议links
    public static String privacyUrl = "http://oss.sample-studio.example/static/public/html/privacy_protection.html";
    // 是否展示用户名注册
    private static Boolean isHiddenUserNameRegister = true;

    // uc的页面地址
    public static String ucUrl;
    // 游戏客服url
    public static String csUrl;
    // 游戏客服信息
    public static String csInfo;

    /**
     * 是否强制登录
     */
    public static boolean enableRequiredLogin = false;


    /**
     * Filled from close_login_wx, and left at 1 when the key is absent; the value is stored as
     * given, with no range check.
     */
    public static int wxLogin = 1;
    public static int dyLogin = 1;


    public static int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public static int getIdentityAuthenticationInterval() {
        return identityAuthenticationInterval;
    }

    public static Boolean getInitSuccess() {
        return isInitSuccess;
    }

    public static Boolean getIsHiddenUserNameRegister() {
        return isHiddenUserNameRegister;
    }

    public static boolean getPrivacyClose() {
        return privacyClose;
    }

    public static String getPrivacyUrl() {
        return privacyUrl;
    }

    public static void init(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                // 是否展示用户名注册
                if (jsonObject.has("close_user_register") && jsonObject.getString("close_user_register").equals("1")) {
                    // Reached only when close_user_register is "1"; this un-hides name
                    // registration, and no value passed to init sets it back to hidden.
                    setIsHiddenUserNameRegister(false);
                }
                // privacy_close "0" sets privacyClose to true; getString also coerces a numeric 0
                // to "0", so both forms match.
                if (jsonObject.has("privacy_close") && jsonObject.getString("privacy_close").equals("0")) {
                    setPrivacyClose(true);
                }
                if (jsonObject.has("privacy_url")) {
                    setPrivacyUrl(jsonObject.getString("privacy_url"));
                }
                // Unlike the getString checks above, get returns the raw value, so only a JSON
                // string "0" matches here; a numeric 0 is an Integer and leaves the heartbeat off.
                if (jsonObject.has("close_heartbeat") && jsonObject.get("close_heartbeat").equals("0")) {
                    setHeartbeatEnable(true);
                }
                if (jsonObject.has("heartbeat_time")) {
                    // getInt also accepts numeric strings such as "600"; the interval is stored as
                    // is, with no lower bound.
                    setHeartbeatInterval(jsonObject.getInt("heartbeat_time"));
                }
                if (jsonObject.has("close_heartbeat_auth") && jsonObject.get("close_heartbeat_auth").equals("0")) {
                    setIdentityAuthenticationEnable(true);
                }
                if (jsonObject.has("heartbeat_auth_time")) {
                    setIdentityAuthenticationInterval(jsonObject.getInt("heartbeat_auth_time"));
                }

                if (jsonObject.has("uc_url")) {
                    // ucUrl, csUrl and csInfo have no defaults and stay null until the server
                    // sends them.
                    ucUrl = jsonObject.getString("uc_url");
                }
                if (jsonObject.has("cs_url")) {
                    csUrl = jsonObject.getString("cs_url");
                }
                if (jsonObject.has("cs_info")) {
                    csInfo = jsonObject.getString("cs_info");
                }
                if (jsonObject.has("required_login")) {
                    // getBoolean accepts true/false or the strings "true"/"false"; any other value
                    // throws and skips the keys after this one.
                    enableRequiredLogin = jsonObject.getBoolean("required_login");
                }

                if (jsonObject.has("close_login_wx")) {
                    wxLogin = jsonObject.getInt("close_login_wx");
                }

                if (jsonObject.has("close_login_dy")) {
                    dyLogin = jsonObject.getInt("close_login_dy");
                }


            }
        } catch (JSONException e) {
            Debug.e("DynamicConfig", e);
        }
    }

    public static boolean isHeartbeatEnable() {
        return heartbeatEnable;
    }

    public static boolean isIdentityAuthenticationEnable() {
        return identityAuthenticationEnable;
    }

    public static void setHeartbeatEnable(boolean heartbeatEnable) {
        DynamicConfig.heartbeatEnable = heartbeatEnable;
    }

    public static void setHeartbeatInterval(int heartbeatInterval) {
        DynamicConfig.heartbeatInterval = heartbeatInterval;
    }

    public static void setIdentityAuthenticationEnable(boolean identityAuthenticationEnable) {
        DynamicConfig.identityAuthenticationEnable = identityAuthenticationEnable;
    }

    public static void setIdentityAuthenticationInterval(int identityAuthenticationInterval) {
        DynamicConfig.identityAuthenticationInterval = identityAuthenticationInterval;
    }

    public static void setInitSuccess(Boolean initSuccess) {
        isInitSuccess = initSuccess;
    }

    public static void setIsHiddenUserNameRegister(Boolean isHiddenUserNameRegister) {
        DynamicConfig.isHiddenUserNameRegister = isHiddenUserNameRegister;
    }

    public static void setPrivacyClose(Boolean privacyClose) {
        DynamicConfig.privacyClose = privacyClose;
    }

    public static void setPrivacyUrl(String privacyUrl) {
        DynamicConfig.privacyUrl = privacyUrl;
    }

}
