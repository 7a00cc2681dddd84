/*
 * Reads a channel string by reflectively calling a static getChannel(Context) on the Hume SDK
 * class, but only when PackConfig.humeConfig is 1. In any other case, or on any reflection or cast
 * failure, it returns null, and failures are logged.
 */
package app.milevio;

import android.content.Context;

import com.galvolin.utils.Debug;
import com.galvolin.utils.PackConfig;

import java.lang.reflect.Method;

/**
 * 使用反射调用 Hume 获取渠道号的 API
 */
public class HumeChannelProvider {

    static Class<?> channelClass;
    static Method getChannelMethod;

    /**
     * 读取渠道号
     */
    public static String readChannel(Context context){

        try {
            // init
            Debug.i("HumeSDK", "PackConfig.humeConfig: " + PackConfig.humeConfig);
            if (PackConfig.humeConfig==1) {
                channelClass = Class.forName("com.bytedance.hume.readapk.HumeSDK");
                getChannelMethod = channelClass.getDeclaredMethod("getChannel",Context.class);
                // The method is static, so invoke ignores the Class object passed as its receiver.
                return  (String) getChannelMethod.invoke(channelClass,context);
            }
        }catch(Exception e){
            Debug.w("HumeSDK", "HumeSDK 初始化失败");
            Debug.w("HumeSDK", e);
        }
        return null;


    }
}
