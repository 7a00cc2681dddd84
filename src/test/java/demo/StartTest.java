/*
 * Drives the app's start-up under Robolectric against the shared server held by AppTestBase. It
 * covers the splash screen, the privacy dialog on a first start and its absence once consent is
 * stored, the loading tips as init proceeds, and the outcomes of the update check. It also checks
 * that the first script call hides the loading page. Exits that the app queues on the main looper
 * are pulled out before they run, so refusal and give-up paths can be asserted without ending the
 * process. Server fields a test changes are restored in finally blocks because later tests share
 * the same server.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.event.AccountEvent;
import com.galvolin.ui.SplashActivity;
import com.galvolin.utils.GalvolinString;
import com.galvolin.utils.TR;
import com.tianci.xingkong.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import layaair.game.Market.GameEngine;
import layaair.game.browser.ExportJavaFunction;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsPrivacyAndAgreeCompletesInit() {
        MainActivity activity = launch().get();
        TextView tips = activity.findViewById(R.id.loadTips);
        assertEquals(activity.getString(R.string.loading_init), tips.getText().toString());
        List<String> shown = new ArrayList<>();
        // Records every tips text set after this point, in order. The initial loading_init text
        // was checked before the watcher was attached, so the list should hold exactly the engine
        // text and then the resource text.
        tips.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        waitFor("privacy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // By the time the privacy dialog is up, the update check has already reached the server.
        assertNotNull(server.lastRequest("/api/server/check_update"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(TR.id.gg_button_agree).performClick();
        // The wait ends on the last tips text, so by then every earlier tips change has been
        // recorded in the list.
        waitFor("engine view", () -> activity.getString(R.string.loading_res).equals(tips.getText().toString()));
        assertTrue(GalvolinController.getInstance().isPrivacyAllowed());
        assertEquals(Arrays.asList(activity.getString(R.string.loading_engine), activity.getString(R.string.loading_res)), shown);
        ViewGroup main = activity.findViewById(R.id.layout_main);
        // The engine view sits at index 0 under the loading view at index 1, so the loading view
        // covers it until hidden.
        assertSame(GameEngine.getInstance().game_plugin_get_view(), main.getChildAt(0));
        assertSame(activity.findViewById(R.id.loadView), main.getChildAt(1));
        // the account event handler registered after init forwards an account change to JS
        GalvolinController.getInstance().getEventManager().dispatchEvent(new AccountEvent(2));
        // Idling lets the handler's work on the main looper finish before the recorded JS calls
        // are checked; each recorded call holds its method name at index 1.
        idle();
        assertTrue(ExportJavaFunction.calls.stream().anyMatch(c -> c[1].equals("onAccountChange")));
    }

    @Test
    public void splashShowsItsArtThenOpensTheMainActivity() {
        // Taken before the splash starts, so the elapsed time covers its whole stay.
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = startSplash();
        ViewGroup container = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((BitmapDrawable) ((ImageView) container.getChildAt(0)).getDrawable()).getBitmap());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash stays at least splash_duration milliseconds, a number parsed from a string.
        // For example, "2000" needs the clock to have moved 2000 ms by the time the next activity
        // was started.
        assertTrue(SystemClock.uptimeMillis() - start >= Long.parseLong(GalvolinString.splash_duration));
        assertEquals(GalvolinString.main_activity, next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusingPrivacySchedulesExit() {
        launch();
        waitFor("privacy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(TR.id.gg_button_refuse).performClick();
        // A positive delay shows the exit was queued for later rather than run at once. Removing
        // it keeps the exit from ever running in this process.
        assertTrue(takeScheduledExit() > 0);
        assertFalse(GalvolinController.getInstance().isPrivacyAllowed());
    }

    @Test
    public void secondStartWithConsentGoesStraightThrough() {
        // Stores consent under the preferences file and key the app keeps its privacy state in, so
        // the launch finds it already given. commit writes synchronously, so the value is in place
        // before the activity starts.
        context().getSharedPreferences("GAVEAGME_SDK_STATE", Context.MODE_PRIVATE).edit().putBoolean("PRIVACY_ALLOWED", true).commit();
        MainActivity activity = launch().get();
        TextView tips = activity.findViewById(R.id.loadTips);
        waitFor("engine view", () -> activity.getString(R.string.loading_res).equals(tips.getText().toString()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstJsCallHidesLoadingPageAndJsSetsTips() {
        MainActivity activity = startAndAgree();
        TextView tips = activity.findViewById(R.id.loadTips);
        // Tips from JS are given by key, and "script" selects loading_script.
        MainActivity.setLoadTipsFromJS("script");
        idle();
        assertEquals(activity.getString(R.string.loading_script), tips.getText().toString());
        // Any call from JS, here getChannelId with an empty argument, hides the loading view.
        HandleMessageUtils.getChannelId("");
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.loadView).getVisibility());
        // Once the loading view is gone, further tips from JS are ignored: "start" leaves the
        // script text in place.
        MainActivity.setLoadTipsFromJS("start");
        idle();
        assertEquals(activity.getString(R.string.loading_script), tips.getText().toString());
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws Exception {
        // Serving a version code one above the installed one makes the check report an update,
        // e.g. 8 when 7 is installed.
        int installed = context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionCode;
        server.latestVersionCode = installed + 1;
        server.latestVersionName = "9.9";
        try {
            MainActivity activity = launch().get();
            waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ShadowAlertDialog shadow = shadowOf(dialog);
            assertEquals(activity.getString(TR.string.gg_check_update), shadow.getTitle().toString());
            // The message gives the version as name(code), e.g. 9.9(8).
            assertTrue(shadow.getMessage().toString().contains("9.9(" + (installed + 1) + ")"));
            assertEquals(activity.getString(TR.string.gg_update_exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            // Pressing update ends in a toast here rather than a started browser. Start-up stops
            // before the privacy step, so consent stays unset.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("请下载浏览器", ShadowToast.getTextOfLatestToast());
            assertFalse(GalvolinController.getInstance().isPrivacyAllowed());
        } finally {
            // Reset even when an assertion fails, because the server is shared with later tests.
            server.latestVersionCode = 0;
            server.latestVersionName = "";
        }
    }

    @Test
    public void failedCheckRetriesAndExits() {
        // A non-zero code makes the server's check_update fail with that code and
        // checkUpdateFailMsg, which the dialog message ends with.
        server.checkUpdateFailCode = 5;
        try {
            launch();
            waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(first).getMessage().toString().endsWith(server.checkUpdateFailMsg + "(5)"));
            // Counted before the retry, so exactly one new check_update request can be attributed
            // to the button press.
            long checks = checkUpdates();
            first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The retry fails again, and a new dialog object replaces the first; comparing
            // identity tells the two apart.
            waitFor("second error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
            assertEquals(checks + 1, checkUpdates());
            // Giving up on the second failure queues the exit, which is then taken off the queue.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertTrue(takeScheduledExit() > 0);
        } finally {
            server.checkUpdateFailCode = 0;
        }
    }

    private static long checkUpdates() {
        // Counts every check_update request the server has recorded so far.
        return server.requests().stream().filter(r -> r.path.equals("/api/server/check_update")).count();
    }

    /** Removes requestAppExit's delayed System.exit from the main looper without running it; returns its delay, -1 if none. */
    private static long takeScheduledExit() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // The queue's monitor guards its linked message list, so holding it keeps the list stable
        // while mMessages and each next field are walked by reflection.
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                Runnable r = m.getCallback();
                // The exit runnable is recognised by its class being declared inside a method
                // named requestAppExit, as an anonymous or local class there would be.
                if (r != null && r.getClass().getEnclosingMethod() != null && r.getClass().getEnclosingMethod().getName().equals("requestAppExit")) {
                    // getWhen is an uptimeMillis timestamp, so a when of 5000 with a current
                    // uptime of 2000 gives a delay of 3000.
                    long delay = m.getWhen() - SystemClock.uptimeMillis();
                    // Removing the callback through its target handler drops the message, so later
                    // idling of the looper never runs the exit.
                    m.getTarget().removeCallbacks(r);
                    return delay;
                }
            }
        }
        return -1;
    }
}
