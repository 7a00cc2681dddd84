/*
 * Finds the login handler for a platform at run time through reflection, so this code compiles and
 * runs whether or not a platform's classes are present. Each platform maps to a fixed factory
 * class name, and that class must declare a static create(Map, Context) method that returns a
 * LoginHandler. Every lookup failure is logged and becomes a null result, which LoginAdapter
 * treats as the platform being unavailable.
 */
package login;

import android.content.Context;

import com.galvolin.utils.Debug;

import java.util.Map;

public class HandlerDiscovery {

    private static final String TAG = "HandlerDiscovery";

    // Package names for each login platform
    private static final String DOUYIN_PACKAGE = "com.milevio.login.douyin";
    private static final String WECHAT_PACKAGE = "com.milevio.login.wechat";


    /**
     * A null platform returns null. The default branch is reached only if a LoginPlatform constant
     * is added without a case here.
     */
    public static LoginHandler loadHandler(LoginPlatform platform, Map<String, String> config, Context appContext) {
        if (platform == null) {
            Debug.w(TAG, "Platform is null, cannot load handler");
            return null;
        }

        switch (platform) {
            case DOUYIN:
                return loadDouyinHandler(config, appContext);
            case WECHAT:
                return loadWechatHandler(config, appContext);
            default:
                Debug.w(TAG, "Unknown platform: " + platform);
                return null;
        }
    }

    private static LoginHandler loadDouyinHandler(Map<String, String> config, Context appContext) {
        String className = DOUYIN_PACKAGE + ".DouyinLoginHandlerFactory";
        try {
            Debug.i(TAG, "Attempting to load Douyin handler from: " + className);
            // Class.forName throws ClassNotFoundException when the factory class is absent from
            // the app.
            Class<?> factoryClass = Class.forName(className);
            java.lang.reflect.Method createMethod = factoryClass.getMethod("create", Map.class, Context.class);
            // Invoking with a null target works only because create is static. A result that is
            // not a LoginHandler fails the cast, and the generic catch turns it into null.
            LoginHandler handler = (LoginHandler) createMethod.invoke(null, config, appContext);
            Debug.i(TAG, "Successfully loaded Douyin handler");
            return handler;
        } catch (ClassNotFoundException e) {
            Debug.e(TAG, "Douyin module not found (ClassNotFoundException): " + className);
            e.printStackTrace();
            return null;
        } catch (NoClassDefFoundError e) {
            Debug.e(TAG, "Douyin module not found (NoClassDefFoundError): " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Debug.e(TAG, "Failed to load Douyin handler: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Follows the same steps and failure handling as the DOUYIN loader, using the WECHAT factory
     * class.
     */
    private static LoginHandler loadWechatHandler(Map<String, String> config, Context appContext) {
        String className = WECHAT_PACKAGE + ".WechatLoginHandlerFactory";
        try {
            Debug.i(TAG, "Attempting to load Wechat handler from: " + className);
            Class<?> factoryClass = Class.forName(className);
            java.lang.reflect.Method createMethod = factoryClass.getMethod("create", Map.class, Context.class);
            LoginHandler handler = (LoginHandler) createMethod.invoke(null, config, appContext);
            Debug.i(TAG, "Successfully loaded Wechat handler");
            return handler;
        } catch (ClassNotFoundException e) {
            Debug.e(TAG, "Wechat module not found (ClassNotFoundException): " + className);
            e.printStackTrace();
            return null;
        } catch (NoClassDefFoundError e) {
            Debug.e(TAG, "Wechat module not found (NoClassDefFoundError): " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Debug.e(TAG, "Failed to load Wechat handler: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
