package demo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.event.handler.UserLoginHandler;
import com.galvolin.ui.origin.OriginalLoginActivity;
import com.galvolin.utils.TR;

import config.AppConfig;

import java.io.IOException;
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
 * from the package manager, and the stand-in server on port 80 of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) server = StandInServer.start(80);
    }

    @After
    public void releaseSdk() {
        GalvolinPlatform.release();
        GalvolinController.release();
        ExportJavaFunction.calls.clear();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity and runs it until it waits. */
    @SuppressWarnings("unchecked")
    protected static ActivityController<MainActivity> launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        try {
            Class<MainActivity> cls = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(cls, intent).setup();
            idle();
            return controller;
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

    /** Logs in through the guest button of the login screen. */
    protected static User loginAsGuest(MainActivity activity) {
        LoginResult result = new LoginResult();
        OriginalLoginActivity login = openLogin(activity, result);
        login.findViewById(TR.id.gg_checkbox_privacy).performClick();
        login.findViewById(TR.id.gg_btn_guest_login).performClick();
        waitFor("guest login", () -> result.user != null && login.isFinishing());
        return result.user;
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
