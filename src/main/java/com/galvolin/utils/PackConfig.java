/*
 * Holds build constants and static switches read from the application's manifest meta-data.
 * APMHelper.init and OaidUtil.init read apmConfig, oaidConfig and the log-service keys from here.
 * Those features stay off until init runs, because their switches default to 0. init also pushes
 * the logging level into Debug.
 */
package com.galvolin.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackConfig implements NotProguard {
    public static final String sdkVersion = "3.7.0.6.Androidx";
    public static final String buildVersionName = sdkVersion;
    public static final int buildSerial = 3;
    public static final int buildVersion = 0;
    //AndroidManifest.xml中meta-data对应
    public static int oaidConfig;
    //AndroidManifest.xml中meta-data对应
    public static int tdConfig;
    //AndroidManifest.xml中meta-data对应
    public static int humeConfig;
    //AndroidManifest.xml中meta-data对应
    public static int trackVersion = 2;
    // <=1 输出d及以上日志，<=3 输出i及以上日志，<=5 输出w及以上日志，e日志始终输出
    public static int debugLevel = 1;


    //中间层配置
    public static int apmConfig; //阿里中间层(影响阿里日志服务、APM)

    //APM配置
    public static String END_POINT;
    public static String ACCESS_KEY_ID;
    public static String ACCESS_KEY_SECRET;

    public static String PLUGIN_APP_ID;
    public static String PLUGIN_LOG_PROJECT;


    public static int SCENE_TAG_SDK_INIT;
    public static int SCENE_TAG_SDK_LOGIN;
    public static int SCENE_TAG_SDK_PAYMENT;
    public static int SCENE_TAG_SDK_USERCENTER;
    public static int SCENE_TAG_SDK_EXIT;
    public static int SCENE_TAG_SDK_GAME;

    //TalkingData
    public static String TD_CHANNEL;
    public static String TD_TDID;

    public static void init(Application app) {
        try {
            ApplicationInfo appInfo = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            // A missing GG_DEBUG_LEVEL gives 3, so only i, w and e logs print; missing integer
            // keys below give 0, and missing string keys give null.
            debugLevel = appInfo.metaData.getInt("GG_DEBUG_LEVEL", 3);
            // Set before the two Debug.i calls below, so they already follow the configured level.
            Debug.debugLevel = debugLevel;
            oaidConfig = appInfo.metaData.getInt("GG_OAID_CONFIG");
            tdConfig = appInfo.metaData.getInt("GG_TD_CONFIG");
            humeConfig = appInfo.metaData.getInt("GG_HUME_CONFIG");
            // Overwrites the default of 2 with 0 when the key is absent.
            trackVersion = appInfo.metaData.getInt("GG_TRACK_VERSION");
            apmConfig = appInfo.metaData.getInt("GG_APM_CONFIG");
            END_POINT = appInfo.metaData.getString("END_POINT");
            ACCESS_KEY_ID = appInfo.metaData.getString("ACCESS_KEY_ID");
            ACCESS_KEY_SECRET = appInfo.metaData.getString("ACCESS_KEY_SECRET");
            PLUGIN_APP_ID = appInfo.metaData.getString("PLUGIN_APP_ID");
            PLUGIN_LOG_PROJECT = appInfo.metaData.getString("PLUGIN_LOG_PROJECT");

            Debug.i("SampleStudio SDK Version is " + sdkVersion);
            Debug.i("SampleStudio SDK DebugLevel is " + debugLevel);
        } catch (Exception e) {
            // A missing meta-data bundle throws on the first read. Fields read before the failure
            // keep their new values, and the rest keep their defaults.
            Debug.w("PackConfig", "PackConfig Init Exception");
            Debug.w("PackConfig", e);
        }
    }
}
