package demo;

import layaair.game.IMarket.IPluginRuntimeProxy;

/**
 * Runtime proxy handed to the game engine plugin.
 */
public class RuntimeProxy implements IPluginRuntimeProxy {
    private MainActivity mActivity;

    public RuntimeProxy(MainActivity activity) {
        mActivity = activity;
    }
}
