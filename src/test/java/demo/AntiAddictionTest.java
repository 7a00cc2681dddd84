/*
 * Drives the app end to end against the test server: guest login, the anti-addiction status loop
 * with its prompts, bind and identity screens with their errors, the heartbeat across foreground
 * and background, and the permission screen. Process foreground and background are simulated by
 * feeding lifecycle events to ProcessLifecycleOwner. Background threads are followed through the
 * server's request log, the log lines ShadowLog captures and the shown dialogs. Config switches
 * live in the shared server config and in DynamicConfig, so each test's changes are undone in
 * switchOff.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.entity.User;
import com.galvolin.event.handler.CheckUserTypeHandler;
import com.galvolin.event.handler.IdentityHandler;
import com.galvolin.ui.IdentityAuthenticationActivity;
import com.galvolin.ui.PermissionSetActivity;
import com.galvolin.ui.TouristsBindActivity;
import com.galvolin.utils.Debug;
import com.galvolin.utils.DynamicConfig;
import com.galvolin.utils.TR;

import config.AppConfig;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * server, startAndAgree, loginAsGuest, waitFor and idle come from AppTestBase.
 */
public class AntiAddictionTest extends AppTestBase {

    /**
     * This number passes VerifyUtil.checkIdCard. The weighted sum of its first 17 digits is 127,
     * 127 % 11 = 6, and "10X98765432".charAt(6) is 6, its last digit.
     */
    private static final String MINOR_ID = "110105201506010016";

    /** Turns the check_update switches back off (DynamicConfig keeps a switch until a reply names it). */
    @After
    public void switchOff() throws Exception {
        // Sets both close flags back to "1", so the next test's check_update reply turns the
        // heartbeat and the status loop off.
        server.updateConfig.put("close_heartbeat", "1").put("close_heartbeat_auth", "1");
        server.updateConfig.remove("heartbeat_time");
        server.updateConfig.remove("heartbeat_auth_time");
        // Restores the play allowance that the first test sets to 0.
        server.minorPlaySeconds = 5400;
        // The switches are static. Resetting them here keeps a test run after this one from
        // starting with them on.
        DynamicConfig.setHeartbeatEnable(false);
        DynamicConfig.setIdentityAuthenticationEnable(false);
    }

    @Test
    public void statusCheckLeadsGuestThroughBindAndIdentityUntilPlayLimit() throws Exception {
        // each start of the loop checks at once; a long interval keeps a later check from racing a prompt
        server.updateConfig.put("close_heartbeat_auth", "0").put("heartbeat_auth_time", 60);
        // Cleared so the start below does not count as already initialized.
        AppConfig.initialized = false;
        // The process is marked started before the activity starts, as a real launch would report
        // it.
        process(Lifecycle.Event.ON_START);
        MainActivity activity = startAndAgree();
        User user = loginAsGuest(activity);

        // -251: the prompt opens the bind screen; the bind reports the bound user type and closes it
        click(waitForDialog("游客账号请先绑定手机号"));
        TouristsBindActivity bind = started(activity, TouristsBindActivity.class);
        String phone = requestCode(bind);
        setText(bind, TR.id.gg_et_bind_verify_code, server.smsCode(phone));
        setText(bind, TR.id.gg_et_password, "secret123");
        // One-element array, so the anonymous handler can write the user type the test reads.
        int[] userType = {-1};
        GalvolinPlatform.getInstance().registerEventHandler(new CheckUserTypeHandler() {
            protected void onCheckUserSuccess(int type) {
                userType[0] = type;
            }

            protected void onClosedCheckUser() {
            }

            protected void onCheckUserFailed(String message) {
            }
        });
        bind.findViewById(TR.id.gg_bt_tourist_bind).performClick();
        waitFor("bind", bind::isFinishing);
        // User type 1 is reported after a successful bind.
        assertEquals(1, userType[0]);
        // The server now holds the phone number on the guest's user record.
        assertEquals(phone, server.users.get(user.getUserId()).mobile);

        // back from the background the loop runs again: -252 opens identity verification
        process(Lifecycle.Event.ON_STOP);
        process(Lifecycle.Event.ON_START);
        click(waitForDialog("请先完成实名认证"));
        IdentityAuthenticationActivity identity = started(activity, IdentityAuthenticationActivity.class);
        setText(identity, TR.id.gg_et_identity_authentication_username, "张小明");
        setText(identity, TR.id.gg_et_identity_authentication_id, MINOR_ID);
        identity.findViewById(TR.id.gg_btn_identity_authentication).performClick();
        waitFor("identity", identity::isFinishing);

        // code 0 plays on: its first success fetches the type-10 notices, as the verification did
        waitFor("notices", () -> requests("/message/api/get-event", "type", "10", "user_id", user.getUserId()) == 2);
        // Code 0 shows no prompt, so no dialog may still be showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());

        // once the minor's online time is used up, the next check shows the forbidden dialog; only its
        // button, which ends the app, leaves it
        server.minorPlaySeconds = 0;
        process(Lifecycle.Event.ON_STOP);
        process(Lifecycle.Event.ON_START);
        AlertDialog forbidden = waitForDialog("未成年人今日游戏时长已用完");
        // Not cancelable, so the back key cannot close it.
        assertFalse(shadowOf(forbidden).isCancelable());
        // Still two: the forbidden result fetches no notices.
        assertEquals(2, requests("/message/api/get-event", "type", "10", "user_id", user.getUserId()));
    }

    @Test
    public void bindAndIdentityScreensShowErrors() throws Exception {
        MainActivity activity = startAndAgree();
        User user = loginAsGuest(activity);

        TouristsBindActivity bind = Robolectric.buildActivity(TouristsBindActivity.class).setup().get();
        String phone = requestCode(bind);
        // Wrong code in the same six-digit form: the code plus one, wrapped at 1000000. For
        // example 123456 becomes 123457, and 999999 becomes 000000.
        setText(bind, TR.id.gg_et_bind_verify_code, String.format("%06d", (Integer.parseInt(server.smsCode(phone)) + 1) % 1000000));
        bind.findViewById(TR.id.gg_bt_tourist_bind).performClick();
        waitFor("wrong code message", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code keeps the screen open for another try.
        assertFalse(bind.isFinishing());

        IdentityAuthenticationActivity identity = Robolectric.buildActivity(IdentityAuthenticationActivity.class).setup().get();
        String[] failure = {null};
        GalvolinPlatform.getInstance().registerEventHandler(new IdentityHandler() {
            protected void onSuccess(int age) {
            }

            protected void onFailed(String message) {
                failure[0] = message;
            }

            protected void onClosed(String message) {
            }
        });
        setText(identity, TR.id.gg_et_identity_authentication_username, "张小明");
        // Same number as RulesTest's refused one: the check character should be X but is 1.
        setText(identity, TR.id.gg_et_identity_authentication_id, "110105194912310021");
        identity.findViewById(TR.id.gg_btn_identity_authentication).performClick();
        idle();
        assertEquals("身份证号码格式不正确", ShadowToast.getTextOfLatestToast());
        // The screen clears the ID field after the local check fails.
        assertEquals("", ((EditText) identity.findViewById(TR.id.gg_et_identity_authentication_id)).getText().toString());
        // a 15-digit number passes the format check; the server refuses it
        setText(identity, TR.id.gg_et_identity_authentication_id, "110105491231002");
        identity.findViewById(TR.id.gg_btn_identity_authentication).performClick();
        waitFor("identity refused", () -> failure[0] != null);
        idle();
        assertEquals("身份信息无效", failure[0]);
        waitFor("refusal toast", () -> "身份信息无效".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(identity.isFinishing());
        // Only the fifteen-digit try reached the server; the locally refused number sent no
        // request.
        assertEquals(1, requests("/api/adult/update_user_status", "user_id", user.getUserId()));
    }

    @Test
    public void heartbeatRunsInForegroundOnly() throws Exception {
        // Heartbeat on, with an interval of 1.
        server.updateConfig.put("close_heartbeat", "0").put("heartbeat_time", 1);
        // The debug level is global and is restored in the outer finally.
        int level = Debug.debugLevel;
        try {
            process(Lifecycle.Event.ON_START);
            MainActivity activity = startAndAgree();
            // Debug level on, so heartbeat packets are logged and count() can see them.
            Debug.debugLevel = Debug.LEVEL_DEBUG;
            // JSON fragment that marks this user's heartbeat lines in the log.
            String payload = "\"user_id\":\"" + loginAsGuest(activity).getUserId() + "\"";
            waitFor("two heartbeats back", () -> count(payload, " from ") >= 2);

            process(Lifecycle.Event.ON_STOP);
            // the receive thread ends on the closed socket
            waitFor("receiver ended", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("HeartbeatManager.receiveLoop")));
            int received = count(payload, " from ");
            assertEquals(1, count("heartbeat (re)started"));

            process(Lifecycle.Event.ON_START);
            // The restart is logged during process() itself, so the count is checked without
            // waiting.
            assertEquals(2, count("heartbeat (re)started"));
            waitFor("heartbeats again", () -> count(payload, " from ") > received);

            // Back and forth again while a tick is under way and with the old receive thread woken
            // by the close only after the return: the stopped tick sends nothing, and the old thread
            // leaves the new heartbeat running.
            CountDownLatch tick = new CountDownLatch(1), woken = new CountDownLatch(1);
            CountDownLatch goTick = new CountDownLatch(1), goWoken = new CountDownLatch(1);
            List<Throwable> crashes = new CopyOnWriteArrayList<>();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            PrintStream stream = ShadowLog.stream;
            // An uncaught exception on any thread is collected instead of ending the run, so it
            // can be asserted empty.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
            // Drops every log line except the tick line and the receive-failure line. A thread
            // printing one of those two blocks here for up to 10 seconds until its latch is
            // released.
            ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
                @Override
                public void println(String line) {
                    boolean ticking = line.contains("timer is onSchedule");
                    if (!ticking && !line.contains("receive heartbeat packet failed")) return;
                    (ticking ? tick : woken).countDown();
                    // The stop interrupts the receive thread. The flag is cleared so await can
                    // block, then set again in finally so the thread still sees it.
                    boolean interrupted = Thread.interrupted(); // the stop interrupts the receive thread
                    try {
                        (ticking ? goTick : goWoken).await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    } finally {
                        if (interrupted) Thread.currentThread().interrupt();
                    }
                }
            };
            try {
                waitFor("a tick", () -> tick.getCount() == 0);
                // Stops while the tick is held mid-run.
                process(Lifecycle.Event.ON_STOP);
                waitFor("receive thread woken", () -> woken.getCount() == 0);
                goTick.countDown();
                // Gives the released tick time to finish, so an error it raises is in crashes
                // before the check.
                Thread.sleep(500);
                assertEquals(List.of(), crashes);
                process(Lifecycle.Event.ON_START);
                // A third start while the old receive thread is still held, so two receive loops
                // exist at once.
                assertEquals(3, count("heartbeat (re)started"));
                goWoken.countDown();
                // At most one receive loop left means the released old thread ended and did not
                // stop the new one.
                waitFor("old receiver ended", () -> Thread.getAllStackTraces().keySet().stream()
                        .filter(t -> Arrays.toString(t.getStackTrace()).contains("HeartbeatManager.receiveLoop")).count() < 2);
                int before = count(payload, " from ");
                waitFor("heartbeats go on", () -> count(payload, " from ") > before);
            } finally {
                // Releases both latches even after a failed assertion, so no thread stays blocked,
                // then restores the log stream and the handler.
                goTick.countDown();
                goWoken.countDown();
                ShadowLog.stream = stream;
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }
        } finally {
            Debug.debugLevel = level;
        }
    }

    @Test
    public void permissionSetOpensSettingsForEachRow() {
        MainActivity activity = startAndAgree();
        // The app-details intent for this package is given a resolving settings activity in
        // Robolectric's package manager.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.AppDetails";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, settings);

        GalvolinPlatform.permissionSet(activity);
        PermissionSetActivity screen = started(activity, PermissionSetActivity.class);
        ListView list = screen.findViewById(TR.id.gg_list_permission);
        // Three rows. The loop clicks rows 1 and 2; row 0 is not clicked.
        assertEquals(3, list.getAdapter().getCount());
        for (int row = 1; row < 3; row++) {
            list.getAdapter().getView(row, null, list).findViewById(TR.id.gg_permission_setting).performClick();
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
            assertEquals(details.getData(), intent.getData());
        }
    }

    /**
     * The process lifecycle event as the app's ProcessLifecycleOwner gives it; Robolectric does not
     * create the manifest's lifecycle provider that reports activity starts and stops to it.
     */
    private static void process(Lifecycle.Event event) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
    }

    /**
     * Inside waitFor, scans every dialog shown so far for a showing AlertDialog whose message
     * equals the text exactly. If several match, the last one found is returned.
     */
    private static AlertDialog waitForDialog(String message) {
        AlertDialog[] found = {null};
        waitFor("dialog " + message, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && message.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void click(AlertDialog dialog) {
        // Clicks the positive button, then idles so the main-looper work the click posted runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Builds the activity of this class that the given one started. */
    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        List<Intent> intents = new ArrayList<>();
        // Drains every intent the activity started. Intents of other classes are discarded, so a
        // later call will not find them.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) intents.add(i);
        for (Intent i : intents) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                // Builds and sets up the started activity from its own intent, so the extras it
                // was started with reach it.
                return Robolectric.buildActivity(cls, i).setup().get();
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not started: " + intents);
    }

    /** Types a new phone number on the bind screen and asks the stand-in for its SMS code. */
    private static String requestCode(TouristsBindActivity bind) {
        // 139 plus the last eight digits of nanoTime, zero-padded. For example nanoTime
        // 1234567890123 gives 13967890123. Eleven digits starting with 1 pass verifyMobile, and
        // each call yields a number the server has not seen.
        String phone = String.format("139%08d", System.nanoTime() % 100000000L);
        setText(bind, TR.id.gg_et_phone_number, phone);
        bind.findViewById(TR.id.gg_tv_get_validate_code).performClick();
        waitFor("sms code", () -> server.smsCode(phone) != null);
        return phone;
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Stand-in requests to the path whose parameters have the given values. */
    private static int requests(String path, String... params) {
        int n = 0;
        for (StandInServer.Request r : server.requests()) {
            boolean all = r.path.equals(path);
            // params alternate key and value. A request counts only if its path matches and every
            // listed key has exactly that value.
            for (int i = 0; i < params.length; i += 2) all = all && params[i + 1].equals(r.get(params[i]));
            if (all) n++;
        }
        return n;
    }

    /** Log lines that contain every given text. */
    private static int count(String... texts) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log items without a message never count.
            boolean all = item.msg != null;
            for (String t : texts) all = all && item.msg.contains(t);
            if (all) n++;
        }
        return n;
    }
}
