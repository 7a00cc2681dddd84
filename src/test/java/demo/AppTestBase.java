package demo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.event.handler.UserLoginHandler;
import com.galvolin.network.NetworkClient;
import com.galvolin.ui.SplashActivity;
import com.galvolin.ui.origin.OriginalLoginActivity;
import com.galvolin.utils.TR;

import config.AppConfig;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import layaair.game.Market.GameEngine;
import layaair.game.browser.ExportJavaFunction;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * Runs the app as Robolectric hosts it: LayaApplication from the manifest, the launcher activity
 * from the package manager and the activity it opens, and the stand-in server on port 80 of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) server = StandInServer.start(80);
    }

    @After
    public void releaseSdk() throws InterruptedException {
        // The test's requests are answered, and their answers run, before its SDK goes.
        awaitAnswers();
        GalvolinPlatform.release();
        GalvolinController.release();
        ExportJavaFunction.calls.clear();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity, the splash, and runs the main looper through its fade. */
    protected static SplashActivity startSplash() {
        return AppTestBase.<SplashActivity>start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName())).get();
    }

    /** Launches the app: the splash, whose fade the looper runs through, then the activity it opens, until it waits. */
    protected static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = start(shadowOf(startSplash()).getNextStartedActivity());
        idle();
        return controller;
    }

    /** Builds and sets up the activity that the intent names. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> start(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app, agrees to the privacy dialog when it shows, and waits until the engine is loaded. */
    protected static MainActivity startAndAgree() {
        GameEngine before = GameEngine.getInstance();
        MainActivity activity = launch().get();
        BooleanSupplier engineLoaded = () -> GameEngine.getInstance() != before
                && GameEngine.getInstance().game_plugin_get_view().getParent() != null;
        waitFor("privacy dialog or init", () -> ShadowAlertDialog.getLatestAlertDialog() != null || engineLoaded.getAsBoolean());
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        if (privacy != null && privacy.isShowing()) privacy.findViewById(TR.id.gg_button_agree).performClick();
        waitFor("engine view", engineLoaded);
        return activity;
    }

    /**
     * The app's next start: this run goes on past the OPEN action that consent schedules 2 s on, its
     * SDK is released as its process ends, and the app launches again.
     */
    protected static MainActivity restart() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        GalvolinPlatform.release();
        GalvolinController.release();
        return startAndAgree();
    }

    /**
     * Asks the SDK for a login as the game does, with the required permissions granted: the first
     * request of a fresh install only passes the permission step, the second opens the login screen.
     */
    protected static OriginalLoginActivity openLogin(MainActivity activity, UserLoginHandler handler) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConfig.requiredPermissions);
        GalvolinPlatform.requestLogin(activity, handler);
        idle();
        GalvolinPlatform.requestLogin(activity, handler);
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        OriginalLoginActivity login = Robolectric.buildActivity(OriginalLoginActivity.class, intent).setup().get();
        idle();
        return login;
    }

    /** Records what the SDK tells the game about a login. */
    protected static class LoginResult extends UserLoginHandler {
        User user;
        String outcome;

        @Override
        protected void onLoginSuccess(User u) {
            user = u;
            outcome = "success";
        }

        @Override
        protected void onUserCancel() {
            outcome = "cancel";
        }

        @Override
        protected void onLoginFailed() {
            outcome = "failed";
        }

        @Override
        protected void onTPLoginFailed(String message) {
            outcome = "tp_failed " + message;
        }
    }

    protected static void type(OriginalLoginActivity login, int id, String text) {
        waitFor("view " + id, () -> login.findViewById(id) != null);
        ((EditText) login.findViewById(id)).setText(text);
    }

    protected static void click(OriginalLoginActivity login, int id) {
        waitFor("view " + id, () -> login.findViewById(id) != null);
        login.findViewById(id).performClick();
        idle();
    }

    /** From the login home, with the privacy box ticked, to the account (password) stage. */
    protected static void toAccountLogin(OriginalLoginActivity login) {
        click(login, TR.id.gg_checkbox_privacy);
        click(login, TR.id.gg_btn_account_login);
    }

    /** From the login home to the phone registration, sending the number with password secret456. */
    protected static void registerPhone(OriginalLoginActivity login, String mobile) {
        toAccountLogin(login);
        click(login, TR.id.gg_btn_fast_registration);
        type(login, TR.id.gg_et_phone_number, mobile);
        type(login, TR.id.gg_et_password, "secret456");
        click(login, TR.id.gg_checkbox_privacy);
        click(login, TR.id.gg_btn_phone_registered_next);
    }

    /** Logs in through the guest button of the login screen. */
    protected static User loginAsGuest(MainActivity activity) {
        LoginResult result = new LoginResult();
        OriginalLoginActivity login = openLogin(activity, result);
        login.findViewById(TR.id.gg_checkbox_privacy).performClick();
        login.findViewById(TR.id.gg_btn_guest_login).performClick();
        waitFor("guest login", () -> result.user != null && login.isFinishing());
        return result.user;
    }

    /** Sets the network the SDK sees (null: none) and returns the one it had, for the test to give back. */
    protected static NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(network);
        return before;
    }

    /** Waits for the request threads under way to end, then runs the answers they posted. */
    protected static void awaitAnswers() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals(NetworkClient.class.getName() + "$1")) thread.join(20000);
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while network worker threads answer, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }
}
