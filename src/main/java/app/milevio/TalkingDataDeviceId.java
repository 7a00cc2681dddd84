/*
 * Keeps a reflective handle to TalkingDataSDK.getDeviceId(Context) so the device id can be read
 * later. initTalkingData stores the handle only when PackConfig.tdConfig is 0. Until then, or if
 * the lookup failed, getDeviceId returns null, and it also returns null when the call itself
 * throws.
 */
package app.milevio;

import android.content.Context;

import com.tendcloud.tenddata.TalkingDataSDK;
import com.galvolin.utils.Debug;
import com.galvolin.utils.PackConfig;

import java.lang.reflect.Method;

/**
 * 调用 TalkingData 工具方法获取设备id
 */
public class TalkingDataDeviceId {

    static Class<?> sdkClass;
    static Method getDeviceIdMethod;

    /**
     * 读取设备id
     */
    public static String getDeviceId(Context context){

        try {
            // The cached method is static, so invoke ignores the sdkClass receiver.
            if (getDeviceIdMethod!=null)
                return (String) getDeviceIdMethod.invoke(sdkClass,context);
        }catch(Exception e){
            Debug.w("SystemInfo", "TalkingData getDeviceId Exception");
            Debug.w("SystemInfo", e);
        }
        return null;

    }

    public static void initTalkingData(Context context) {
        try {
            // init
            Debug.i("SystemInfo", "PackConfig.tdConfig: " + PackConfig.tdConfig);
            if (PackConfig.tdConfig==0) {
                Debug.i("TalkingDataHelper", "TalkingData init: ");
                sdkClass = TalkingDataSDK.class;
                getDeviceIdMethod = TalkingDataSDK.class.getDeclaredMethod("getDeviceId",Context.class);
            }
        }catch(Exception e){
            Debug.w("SystemInfo", "TalkingData 初始化失败");
            Debug.w("SystemInfo", e);
        }
    }

}
