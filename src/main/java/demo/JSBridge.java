package demo;

/**
 * Bridge between the game's JS side and the Android side.
 */
public class JSBridge {
    /** 当前的 MainActivity，由 MainActivity.onCreate 设置 */
    public static MainActivity mMainActivity;
}
