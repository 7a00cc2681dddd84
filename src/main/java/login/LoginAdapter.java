/*
 * Process-wide entry point for platform logins: init copies the caller's settings, asks
 * HandlerDiscovery for each platform's handler and keeps only those that load. login and
 * isAvailable consult that handler map, so a platform whose module did not load reports failure
 * instead of throwing. Failure results are posted to the main thread, and release frees every
 * handler and clears the map, after which init can run again.
 */
package login;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvolin.utils.Debug;

import java.util.HashMap;
import java.util.Map;

/**
 * Login adapter that manages multiple login handlers
 * Implements on-demand loading - only loads handlers when init() is called
 */
public class LoginAdapter {

    private static final String TAG = "LoginAdapter";

    private static LoginAdapter instance;

    /**
     * Holds only handlers that loaded, so a missing key means the platform is unavailable.
     */
    private final Map<LoginPlatform, LoginHandler> handlers = new HashMap<>();
    /**
     * The factory of each platform receives this same map instance, not the caller's params.
     */
    private final Map<String, String> config = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context appContext;
    private boolean initialized = false;

    private LoginAdapter() {
    }

    public static synchronized LoginAdapter getInstance() {
        if (instance == null) {
            instance = new LoginAdapter();
        }
        return instance;
    }

    /**
     * Posting to the main looper makes the callback run later on the UI thread, even when login
     * fails on another thread.
     */
    private void notifyCallback(LoginCallback callback, int code, String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(code, msg);
            }
        });
    }

    private void loadHandler(LoginPlatform platform) {
        LoginHandler handler = HandlerDiscovery.loadHandler(platform, config, appContext);
        if (handler != null) {
            handlers.put(platform, handler);
            Debug.i(TAG, "Loaded handler for platform: " + platform.getCode());
        } else {
            Debug.i(TAG, "No handler found for platform: " + platform.getCode());
        }
    }

    /**
     * Initialize the login adapter
     * Must be called before login can be used
     */
    public void init(Context context, Map<String, String> params) {
        // Repeat calls are ignored until release resets the flag, and new params passed in the
        // meantime are not applied.
        if (initialized) {
            Debug.w(TAG, "LoginAdapter already initialized");
            return;
        }

        // Keeps the application context so that no Activity is held after its lifetime ends.
        this.appContext = context.getApplicationContext();

        // Cache configuration
        config.clear();
        if (params != null) {
            config.putAll(params);
        }

        Debug.i(TAG, "Initializing LoginAdapter...");

        // Load handlers for each platform
        loadHandler(LoginPlatform.DOUYIN);
         loadHandler(LoginPlatform.WECHAT);


        initialized = true;
        Debug.i(TAG, "LoginAdapter initialized, loaded handlers: " + handlers.keySet());
    }

    /**
     * Perform login operation
     */
    public void login(Context context, LoginPlatform platform, LoginCallback callback) {
        Debug.i(TAG, "login called: platform=" + platform + ", context=" + context);

        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        LoginHandler handler = handlers.get(platform);
        if (handler != null) {
            try {
                // The cast throws ClassCastException for a non-Activity context, and that error,
                // like any exception from the handler, is reported as code -2. On success, only
                // the handler decides how and when the callback runs.
                handler.login((Activity) context, callback);
            } catch (Exception e) {
                Debug.w(TAG, "Error during login: " + platform.getCode());
                notifyCallback(callback, -2, "Login failed: " + e.getMessage());
            }
        } else {
            String msg = "Login platform not available: " + platform.getCode();
            Debug.w(TAG, msg);
            // Code -1 covers both a call before init and a platform whose handler did not load.
            notifyCallback(callback, -1, msg);
        }
    }

    /**
     * Check if a platform is available
     */
    public boolean isAvailable(LoginPlatform platform) {
        // appContext is null only before the first init. After release it stays set, but the empty
        // map still yields false.
        if (appContext == null) {
            return false;
        }

        LoginHandler handler = handlers.get(platform);
        if (handler == null) {
            return false;
        }

        try {
            return handler.isAvailable(appContext);
        } catch (Exception e) {
            Debug.w(TAG, "Error checking platform availability: " + platform.getCode());
            return false;
        }
    }

    public void release() {
        Debug.i(TAG, "Releasing LoginAdapter...");
        // A release that fails is logged and skipped, so the remaining handlers are still
        // released.
        for (Map.Entry<LoginPlatform, LoginHandler> entry : handlers.entrySet()) {
            try {
                entry.getValue().release();
            } catch (Exception e) {
                Debug.w(TAG, "Error releasing handler for platform: " + entry.getKey().getCode());
            }
        }
        handlers.clear();
        initialized = false;
        Debug.i(TAG, "LoginAdapter released");
    }
}
