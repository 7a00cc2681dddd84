/*
 * Checks the default platform in the running demo app: which activity callbacks the SDK receives
 * as events, the pingback statistics the test server gets, how an init failure is reported, and
 * how device identifiers are made, persisted and sent. Recorder subscribes to every Event and
 * keeps only the Activity names, so the order of dispatch compares as one list. started() launches
 * the app, agrees to privacy and waits until the engine view sits in this activity's layout. sent
 * and awaitSent search only the server requests after an index taken before the action, so earlier
 * requests never match. SwitchesOnApp changes manifest meta-data before the application's own
 * onCreate reads it.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.aliyun.sls.android.core.SLSAndroid;
import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.engine.controller.SystemInfo;
import com.galvolin.entity.User;
import com.galvolin.event.Event;
import com.galvolin.event.Handle;
import com.galvolin.event.exevent.ActivityRequestPermissionsResultEvent;
import com.galvolin.event.exevent.ActivityResultEvent;
import com.galvolin.event.handler.EventHandler;
import com.galvolin.ui.origin.OriginalLoginActivity;
import com.galvolin.utils.TR;
import com.tendcloud.tenddata.TalkingDataSDK;
import com.tianci.xingkong.R;

import app.milevio.MediaUuidStore;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import layaair.game.Market.GameEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import standin.StandInServer.Request;

public class PlatformTest extends AppTestBase {

    /** Records the Activity*Event names the SDK dispatches (with the request code of result events). */
    public static class Recorder implements EventHandler {
        /**
         * Names in dispatch order, so a test can compare the whole sequence.
         */
        final List<String> events = new ArrayList<>();

        @Handle(Event.class)
        private void on(Event e) {
            String name = e.getClass().getSimpleName();
            // The request code is appended so result events for different codes stay
            // distinguishable.
            if (e instanceof ActivityResultEvent) name += " " + ((ActivityResultEvent) e).getRequestCode();
            if (e instanceof ActivityRequestPermissionsResultEvent) name += " " + ((ActivityRequestPermissionsResultEvent) e).getRequestCode();
            // The handler is registered for the base Event type and therefore sees every event;
            // the prefix keeps only activity callbacks.
            if (name.startsWith("Activity")) events.add(name);
        }
    }

    /** The demo app with the APM and OAID switches on in its manifest meta-data, set before the SDK reads them. */
    public static class SwitchesOnApp extends LayaApplication {
        @Override
        public void onCreate() {
            // The meta-data is changed in Robolectric's package info before super.onCreate,
            // because the SDK reads these switches during application start, before any activity
            // exists.
            Bundle meta = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData;
            meta.putInt("GG_APM_CONFIG", 1);
            meta.putInt("GG_OAID_CONFIG", 1);
            meta.putString("END_POINT", "http://apm.galvolin.test");
            meta.putString("PLUGIN_LOG_PROJECT", "demo-log");
            super.onCreate();
        }
    }

    /** Launches the app, agrees to privacy and waits until this activity holds the engine view. */
    private static ActivityController<MainActivity> started() {
        ActivityController<MainActivity> c = launch();
        // The privacy dialog appears asynchronously after launch.
        waitFor("privacy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(TR.id.gg_button_agree).performClick();
        // The view must be attached to this activity's layout_main; only existing is not enough.
        waitFor("engine view", () -> GameEngine.getInstance() != null && GameEngine.getInstance().game_plugin_get_view() != null
                && GameEngine.getInstance().game_plugin_get_view().getParent() == c.get().findViewById(R.id.layout_main));
        return c;
    }

    /** The first request to path after request number from whose key has the value. */
    private static Request sent(int from, String path, String key, String value) {
        List<Request> all = server.requests();
        // Requests before from are skipped; value.equals keeps a request without the key from
        // matching, since get then gives null.
        for (Request r : all.subList(from, all.size())) {
            if (r.path.equals(path) && value.equals(r.get(key))) return r;
        }
        // Null when no request matches yet; awaitSent polls until one appears.
        return null;
    }

    private static Request awaitSent(int from, String path, String key, String value) {
        waitFor(path + " " + value, () -> sent(from, path, key, value) != null);
        // Searched again after the wait because the polling lambda's result is not kept.
        return sent(from, path, key, value);
    }

    @Test
    public void lifecycleCallbacksReachSdkOnceInitWasCalledAndEngineForItsCodes() {
        ActivityController<MainActivity> c = started();
        MainActivity activity = c.get();
        Recorder recorder = new Recorder();
        GalvolinPlatform.getInstance().registerEventHandler(recorder);

        // Restart fires Restart, then Start and Resume, matching the expected order below.
        c.pause().stop().restart().resume().newIntent(new Intent());
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        c.configurationChange(config);
        c.windowFocusChanged(false);
        shadowOf(activity).callOnActivityResult(21, Activity.RESULT_OK, null);
        shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(22, new String[0], new int[0]);
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);
        // The SDK receives all four result callbacks, whichever request code they carry.
        assertEquals(Arrays.asList("ActivityPauseEvent", "ActivityStopEvent", "ActivityRestartEvent", "ActivityStartEvent",
                "ActivityResumeEvent", "ActivityNewIntentEvent", "ActivityConfigurationChangedEvent",
                "ActivityOnWindowFocusChangedEvent", "ActivityResultEvent 21", "ActivityResultEvent 5",
                "ActivityRequestPermissionsResultEvent 22", "ActivityRequestPermissionsResultEvent 7"), recorder.events);
        assertEquals(21, GameEngine.getInstance().lastActivityResultCode);
        // The engine's last codes stay 21 and 22 although 5 and 7 came later, so only some request
        // codes are forwarded to the engine.
        assertEquals(22, GameEngine.getInstance().lastPermissionsResultCode);

        // A launcher relaunch on top of the running game finishes before init: nothing of it reaches the SDK,
        // while the engine still gets its request codes.
        recorder.events.clear();
        Intent relaunch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<MainActivity> dup = Robolectric.buildActivity(MainActivity.class, relaunch);
        // Not being task root, this launcher intent makes the activity finish inside create.
        shadowOf(dup.get()).setIsTaskRoot(false);
        dup.create();
        assertTrue(dup.get().isFinishing());
        // Result callbacks on the finished duplicate still reach the engine, as the codes 23 and
        // 19 below show, while the recorder stays empty.
        shadowOf(dup.get()).callOnActivityResult(23, Activity.RESULT_OK, null);
        dup.get().onRequestPermissionsResult(19, new String[0], new int[0]);
        assertEquals(Collections.emptyList(), recorder.events);
        assertEquals(23, GameEngine.getInstance().lastActivityResultCode);
        assertEquals(19, GameEngine.getInstance().lastPermissionsResultCode);
    }

    @Test
    public void statisticsArePosted() {
        // Taken before starting, so the init events of this very start are found.
        int from = server.requests().size();
        MainActivity activity = started().get();
        Request init = awaitSent(from, "/api/pingback/event", "event_name", "init");
        assertEquals("1001", init.get("app_id"));
        assertEquals("1", init.get("channel_id"));
        assertEquals("1", init.get("platform_id"));
        assertEquals("0", init.get("ads_channel_id"));
        assertFalse(init.get("client_timestamp").isEmpty());
        awaitSent(from, "/api/pingback/event", "event_name", "init_success");

        // The OPEN action goes out 2 s after consent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Request open = awaitSent(from, "/api/pingback/action", "event", "OPEN");
        assertEquals("app", open.get("event_type"));
        // The OPEN action carries the device's udid from the system info.
        assertEquals(GalvolinController.getInstance().getSystemInfo().udid, open.get("udid"));

        LoginResult result = new LoginResult();
        // Opening the login screen posts request_login, and closing it posts login_cancel and
        // reports cancel to the game.
        OriginalLoginActivity login = openLogin(activity, result);
        awaitSent(from, "/api/pingback/event", "event_name", "request_login");
        login.findViewById(TR.id.gg_iv_close).performClick();
        assertEquals("cancel", result.outcome);
        awaitSent(from, "/api/pingback/event", "event_name", "login_cancel");

        HandleMessageUtils.reportTrackEvents("{\"event_name\":\"level_up\",\"event_data\":{\"level\":3}}");
        // The numeric level 3 in event_data arrives as the string "3".
        assertEquals("{\"level\":\"3\"}", awaitSent(from, "/api/pingback/event", "event_name", "level_up").get("event_data"));

        GalvolinPlatform.getInstance().sendActionInfo("share", "game", Collections.singletonMap("to", "friend"));
        Request share = awaitSent(from, "/api/pingback/action", "event", "share");
        assertEquals("game", share.get("event_type"));
        // The detail map is sent as a JSON string in event_detail.
        assertEquals("{\"to\":\"friend\"}", share.get("event_detail"));
    }

    @Test
    public void initFailureIsReported() {
        int from = server.requests().size();
        // Starts at 99 so the assertion proves the callback already ran, synchronously, with
        // INIT_FAILED.
        int[] code = {99};
        // Initialising with the application context fails, and that failure is posted as
        // init_failed.
        GalvolinPlatform.init(context(), result -> code[0] = result);
        assertEquals(GalvolinPlatform.PlatformInitCompleteCallback.INIT_FAILED, code[0]);
        awaitSent(from, "/api/pingback/event", "event_name", "init_failed");
    }

    @Test
    public void deviceInfoIsKeptAcrossStartsAndSentWithRequests() {
        // Cleared so the final null check shows a guest login under the default switches sets no
        // SLS user.
        SLSAndroid.userInfo = null;
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // The media-store row is backed by an in-memory stream so the bytes the SDK writes there
        // can be measured.
        shadowOf(context().getContentResolver()).registerOutputStream(row, image);
        started();
        SystemInfo info = GalvolinController.getInstance().getSystemInfo();
        String udid = info.udid;
        assertNotNull(udid);
        // The same udid is also kept in preferences.
        assertEquals(udid, MediaUuidStore.readUuidFromPreferences(context()));
        // The media-store copy: the game icon's image under the udid's name, written, then no longer pending.
        ShadowContentResolver resolver = shadowOf(context().getContentResolver());
        // The first insert names the image after the udid, with a .jpg suffix.
        assertEquals(udid + ".jpg", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertTrue(image.size() > 0);
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(row, update.getUri());
        // After writing, the row is updated with IS_PENDING 0, so the image stops being pending.
        assertEquals(0, (int) update.getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals(TalkingDataSDK.getDeviceId(context()), info.tdid);
        // The OAID stays null while the manifest switch is off.
        assertNull(info.oaid);

        // The next start finds the same udid.
        MainActivity again = restart();
        // The restarted app reads back the same udid rather than making a new one.
        assertEquals(udid, GalvolinController.getInstance().getSystemInfo().udid);

        int from = server.requests().size();
        loginAsGuest(again);
        Request guest = sent(from, "/api/usercenter/register_guest", "udid", udid);
        assertNotNull(guest);
        // Guest registration sends the udid, tdid, OS name, model and screen resolution.
        assertEquals(info.tdid, guest.get("tdid"));
        assertEquals("android", guest.get("os_name"));
        assertNotNull(guest.get("model"));
        assertNotNull(guest.get("screen_resolution"));
        assertNull(SLSAndroid.userInfo);
    }

    @Test
    @Config(application = SwitchesOnApp.class)
    public void oaidAndApmWhenTheManifestSwitchesThemOn() {
        // Checked before any activity starts: APM is configured from the meta-data during
        // application onCreate.
        assertEquals("http://apm.galvolin.test", SLSAndroid.credentials.endpoint);
        assertTrue(SLSAndroid.configuration.enableCrashReporter);
        MainActivity activity = started().get();
        String oaid = GalvolinController.getInstance().getSystemInfo().oaid;
        assertNotNull(oaid);
        int from = server.requests().size();
        User user = loginAsGuest(activity);
        assertNotNull(sent(from, "/api/usercenter/register_guest", "oaid", oaid));
        // With APM on, the guest's user id becomes the SLS user uid.
        assertEquals(user.getUserId(), SLSAndroid.userInfo.uid);
    }
}
