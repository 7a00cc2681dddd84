/*
 * Starts the log service library's crash and block monitoring, using the credentials and switches
 * that PackConfig.init reads from the manifest, so that call has to come first. getInstance hands
 * out one shared helper. init does nothing unless PackConfig.apmConfig is 1, and any failure
 * inside it is logged rather than thrown. setUserTag and updateUtdid pass user and device
 * identifiers straight to the library.
 */
package com.galvolin.utils;

import app.milevio.MediaUuidStore;

import android.content.Context;
import android.util.Log;

import com.aliyun.sls.android.core.SLSAndroid;
import com.aliyun.sls.android.core.configuration.Configuration;
import com.aliyun.sls.android.core.configuration.Credentials;
import com.aliyun.sls.android.core.configuration.UserInfo;

public class APMHelper {

    private static APMHelper apmHelper = null;

    private APMHelper() {}

    /**
     * Double-checked locking: the unlocked test skips the monitor after the first call, and the
     * second test inside the lock stops two racing threads from each building a helper.
     */
    public static APMHelper getInstance() {
        if (apmHelper == null) {
            synchronized (APMHelper.class) {
                if (apmHelper == null)
                    apmHelper = new APMHelper();
            }
        }
        return apmHelper;
    }


    private void onUpdateSLS() {
        Credentials credentials = new Credentials();
        credentials.accessKeyId = "your access key id";
        credentials.accessKeySecret = "your access key secret";
        credentials.securityToken = "your access security token";
        credentials.endpoint = "your endpoint";
        credentials.project = "your project";
        SLSAndroid.setCredentials(credentials);
    }

    public void init(Context context) {
        try {
            if (PackConfig.apmConfig == 1) {
                Debug.d("APM", "APM init PackConfig.END_POINT = " + PackConfig.END_POINT);

                // Every credential field is copied from PackConfig, so a meta-data entry that is
                // absent reaches the library as null.
                Credentials credentials = new Credentials();
                credentials.instanceId = PackConfig.PLUGIN_APP_ID;
                credentials.endpoint = PackConfig.END_POINT;
                credentials.project = PackConfig.PLUGIN_LOG_PROJECT;
                credentials.accessKeyId = PackConfig.ACCESS_KEY_ID;
                credentials.accessKeySecret = PackConfig.ACCESS_KEY_SECRET;
                // 设置诊断日志等级
                SLSAndroid.setLogLevel(Log.DEBUG);
                // 设置设备唯一标识 UTDID
                // WARN: 该方法调用需要置于 SLSAndroid 的 init 方法之前
                SLSAndroid.setUtdid(context, MediaUuidStore.readUuidFromPreferences(context));
                SLSAndroid.initialize(context, credentials, new SLSAndroid.OptionConfiguration() {
                    @Override
                    public void onConfiguration(Configuration configuration) {
                        // The chained assignment sets both crash reporting and block detection to
                        // true.
                        configuration.enableCrashReporter = configuration.enableBlockDetection = true;
                        Debug.d("APM", "APM init success ");
                    }
                });

            }

        } catch (Exception e) {
            // Catching here keeps a bad configuration from propagating out of init; the stack
            // trace goes out at warning level.
            Debug.w("APM", "Init Exception");
            Debug.w(e);
        }
    }

    /**
     * 设置用户的虚拟id
     */
    public void setUserTag(UserInfo userInfo) {
        SLSAndroid.setUserInfo(userInfo);
    }


    /**
     * 更新设备的 UTDID
     */
    public void updateUtdid(Context context, String utdid) {
        Debug.d("SLSAndroid updateUtdid: " + utdid);
        SLSAndroid.setUtdid(context, utdid);
    }
}
