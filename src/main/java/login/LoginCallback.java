package login;

/**
 * The adapter's own failures use -1 or -2 with a plain-text message rather than JSON, delivered on
 * the main thread.
 */
public interface LoginCallback {
    
    /**
     * Login callback
     *
     * @param errorCode Login result error code
     * @param resultJson Login result data or error message
     */
    void onResult(int errorCode, String resultJson);
}
