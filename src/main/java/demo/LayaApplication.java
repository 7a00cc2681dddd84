/*
 * Application subclass whose onCreate first runs GalvolinApplication's own setup, then only writes
 * an info log line.
 */
package demo;

import android.util.Log;

import com.galvolin.engine.GalvolinApplication;

/**
 * 游戏侧 Application（demo），继承 {@link GalvolinApplication}。
 */
public class LayaApplication extends GalvolinApplication {
    private static final String LOG_TAG = "TianCi";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "LayaApplication onCreate（继承 GalvolinApplication【必接3.1】）");
    }
}
