package login;

import android.app.Activity;
import android.content.Context;

/**
 * Instances come from a module factory's static create(Map, Context), found by HandlerDiscovery.
 */
public interface LoginHandler {

    /**
     * Handle login request
     */
    void login(Activity activity, LoginCallback callback);

    /**
     * Check if the login module is available
     */
    boolean isAvailable(Context context);

    /**
     * Release resources held by the handler
     */
    void release();
}
