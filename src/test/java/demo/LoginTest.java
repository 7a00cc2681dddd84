/*
 * Exercises logins and registrations by typing into and clicking the login screen's views, with
 * accounts prepared directly on the test server through the SDK's own request classes. The seq
 * counter gives each test fresh phone numbers and user names, so accounts made by earlier tests in
 * the same run never collide with new ones. Successful flows end in loggedIn, which checks that
 * the game's handler heard exactly one success, that the screen closed and that the session holds
 * the same user. Refused flows instead check the server's message as a toast, a return to the
 * login home and that no login was reported.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.network.IdentifyCodeRequest;
import com.galvolin.network.RegisterMobileRequest;
import com.galvolin.network.RegisterUserRequest;
import com.galvolin.ui.origin.OriginalLoginActivity;
import com.galvolin.utils.GalvolinString;
import com.galvolin.utils.TR;

import config.AppConfig;

import java.time.Duration;

import layaair.game.Market.GameEngine;
import layaair.game.browser.ExportJavaFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Logins and registrations through the login screen's own views. */
public class LoginTest extends AppTestBase {
    /**
     * Shared by newMobile and newName and never reset, so each call in a run yields a distinct
     * suffix.
     */
    private static int seq = 1000;

    /**
     * Example: with seq at 1000 this returns 13905551000, eleven digits, and moves seq to 1001;
     * numbers stay eleven digits while seq has four digits.
     */
    private static String newMobile() {
        return "1390555" + (seq++);
    }

    /**
     * Example: with seq at 1001 this returns lgt1001abc; because seq is shared, a name and a
     * number made in one run never share a suffix.
     */
    private static String newName() {
        return "lgt" + (seq++) + "abc";
    }

    /** Counts the successes the game's handler gets. */
    private static class Counting extends LoginResult {
        /**
         * Counts calls to onLoginSuccess, so loggedIn can tell one success from a repeated
         * delivery that the single user field would hide.
         */
        int successes;

        @Override
        protected void onLoginSuccess(User u) {
            // The base class still records the user and outcome that the other checks read.
            super.onLoginSuccess(u);
            successes++;
        }
    }

    /** The stand-in's account with this mobile or user name. */
    private static StandInServer.User serverUser(String key) {
        // The account map is shared with the server's threads, so it is scanned under the server's
        // lock; a key matches either the mobile or the user name, and the first match wins.
        synchronized (server) {
            for (StandInServer.User u : server.users.values()) if (key.equals(u.mobile) || key.equals(u.username)) return u;
        }
        return null;
    }

    /** Waits for the game's handler to get the login (once) and the login screen to close. */
    private static User loggedIn(Counting result, OriginalLoginActivity login) {
        // Both conditions are awaited together because the handler may be told before the screen
        // finishes, or the other way round.
        waitFor("login success", () -> result.user != null && login.isFinishing());
        // Draining the main looper once more gives a late second success a chance to arrive before
        // the count is checked.
        idle();
        assertEquals(1, result.successes);
        // The handler's user and the session's active user must be equal.
        assertEquals(result.user, GalvolinController.getInstance().getUserSession().getActiveUser());
        return result.user;
    }

    /** A phone account made through the SDK's own requests, as a prior install would have. */
    private static void phoneAccount(String mobile, String password) {
        // Asks the server to send a code to the number; the callbacks are empty because the result
        // is checked on the server.
        new IdentifyCodeRequest(mobile) {
            protected void onSuccess() {}
            protected void onFailure(int code, String msg) {}
        }.connect();
        // The request completes off the test thread, so the code is polled for before it is used.
        waitFor("code", () -> server.smsCode(mobile) != null);
        // Registering with that code and password makes the account exist before the test opens
        // the login screen.
        new RegisterMobileRequest(mobile, server.smsCode(mobile), password) {
            protected void onRegisterSuccess(String userId, String user, String m, String pwd) {}
            protected void onFailure(int code, String msg) {}
        }.connect();
        // Waiting for the account keeps the test from opening the screen before the server has it.
        waitFor("phone account", () -> serverUser(mobile) != null);
    }

    private static void nameAccount(String name, String password) {
        // Name accounts need no code, so one request makes them.
        new RegisterUserRequest(name, password) {
            protected void onRegisterSuccess(String user, String pwd, String userId, String displayName) {}
            protected void onFailure(int code, String msg) {}
        }.connect();
        waitFor("account", () -> serverUser(name) != null);
    }

    @Test
    public void phoneCodeLoginRegistersNewNumberThroughJs() throws Exception {
        MainActivity activity = startAndAgree();
        // Granting the required permissions up front lets the permission step pass without a
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConfig.requiredPermissions);
        MileVioSDKBridge.login("{}"); // the first request only passes the permission step
        idle();
        MileVioSDKBridge.login("{}");
        idle();
        // The second bridge call started the login screen from the game's activity; its intent is
        // used to build that screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        OriginalLoginActivity login = Robolectric.buildActivity(OriginalLoginActivity.class, intent).setup().get();
        idle();

        String mobile = newMobile();
        type(login, TR.id.gg_et_mobile, mobile);
        click(login, TR.id.gg_checkbox_privacy);
        // With the privacy box ticked, the mobile login click sends the first code and moves to
        // the code stage.
        click(login, TR.id.gg_btn_mobile_login);
        waitFor("code sent", () -> server.smsCode(mobile) != null);
        // once the countdown ends, the get-code button asks for a fresh code
        View getCode = login.findViewById(TR.id.gg_btn_get_code);
        // The get-code button is disabled while its countdown runs.
        waitFor("countdown", () -> !getCode.isEnabled());
        // Advancing the main looper by 61 seconds of scheduler time runs the countdown out with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(getCode.isEnabled());
        // The count before the click lets the wait below check that exactly one more code request
        // went out.
        long codeRequests = server.requests().stream().filter(r -> r.path.equals("/api/usercenter/get_identify_code")).count();
        click(login, TR.id.gg_btn_get_code);
        waitFor("code sent again", () -> !getCode.isEnabled()
                && server.requests().stream().filter(r -> r.path.equals("/api/usercenter/get_identify_code")).count() == codeRequests + 1);
        // Typing the code logs in with no extra click; since the number had no account, the server
        // makes one.
        type(login, TR.id.gg_et_mobile_input, server.smsCode(mobile));
        waitFor("js login", () -> ExportJavaFunction.calls.stream().anyMatch(c -> c[1].equals("login")));
        idle();

        StandInServer.User created = serverUser(mobile);
        assertNotNull(created);
        // The new number is also reported as a registration before the screen closes.
        waitFor("register noted and login screen closed", () -> logged("notifyRegisterSuccess") && login.isFinishing());
        // One login push only, even though a registration and a login both happened.
        assertEquals(1, ExportJavaFunction.calls.stream().filter(c -> c[1].equals("login")).count());
        JSONObject pushed = new JSONObject(ExportJavaFunction.calls.stream().filter(c -> c[1].equals("login")).findFirst().get()[2]);
        assertEquals("success", pushed.optString("status"));
        assertEquals(created.userId, pushed.optString("user_id"));
        assertEquals(created.token, pushed.optString("token"));
        assertEquals(mobile, pushed.optString("display_name"));
        // kept for the next start's auto login
        User cached = GalvolinController.getInstance().getUserSession().getCachedUser();
        assertEquals(created.userId, cached.getUserId());
        assertEquals(created.token, cached.getToken());
    }

    @Test
    public void accountLoginWithHistoryAndEye() {
        MainActivity activity = startAndAgree();
        String name = newName(), other = newName();
        nameAccount(name, "secret123");
        // Two names go into the shared preferences that hold the login history; only name has a
        // server account, so other is the one to remove.
        context().getSharedPreferences("GAVEAGME_USERNAME", 0).edit().putString(other, "1").putString(name, "2").commit();
        Counting result = new Counting();
        OriginalLoginActivity login = openLogin(activity, result);
        // toAccountLogin moves the screen to the user-name and password stage where the history
        // box lives.
        toAccountLogin(login);

        // history: shown, one removed, one picked
        assertEquals(View.VISIBLE, login.findViewById(TR.id.gg_box_username_history).getVisibility());
        // Clicking the history box opens a popup listing the saved names.
        click(login, TR.id.gg_box_username_history);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(TR.id.gg_lv_usernames);
        assertEquals(2, list.getAdapter().getCount());
        // The test does not rely on the adapter's order, so the row holding other is found first:
        // index 0 if it matches, else 1.
        int removed = list.getAdapter().getItem(0).equals(other) ? 0 : 1;
        list.getAdapter().getView(removed, null, list).findViewById(TR.id.gg_iv_name_clear).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // Removing a row also drops the name from the preferences.
        assertFalse(context().getSharedPreferences("GAVEAGME_USERNAME", 0).contains(other));
        // The field is emptied first so the fill below can only come from picking the row.
        type(login, TR.id.gg_et_username, "");
        // Picking the remaining row closes the popup and fills the user-name field.
        list.getAdapter().getView(0, null, list).findViewById(TR.id.gg_tv_username).performClick();
        assertFalse(popup.isShowing());
        assertEquals(name, ((EditText) login.findViewById(TR.id.gg_et_username)).getText().toString());

        // eye: the first tap masks the password, the next shows it
        EditText password = login.findViewById(TR.id.gg_et_password);
        click(login, TR.id.gg_iv_eye);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(login, TR.id.gg_iv_eye);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);

        type(login, TR.id.gg_et_password, "secret123");
        click(login, TR.id.gg_btn_login);
        User user = loggedIn(result, login);
        assertEquals(serverUser(name).userId, user.getUserId());
        assertEquals(name, user.getDisplayName());
    }

    @Test
    public void guestLoginAfterPrivacyFromAccountStage() {
        MainActivity activity = startAndAgree();
        Counting result = new Counting();
        OriginalLoginActivity login = openLogin(activity, result);
        // Baseline count of guest registrations, to prove the refused click below sent none.
        long guestRequests = server.requests().stream().filter(r -> r.path.equals("/api/usercenter/register_guest")).count();
        click(login, TR.id.gg_btn_guest_login); // privacy box not ticked yet
        // Without the privacy box ticked, the guest button only shows the agreement text as a
        // toast.
        assertEquals(login.getString(TR.string.gg_register_agreement_text), ShadowToast.getTextOfLatestToast());
        assertEquals(guestRequests, server.requests().stream().filter(r -> r.path.equals("/api/usercenter/register_guest")).count());
        toAccountLogin(login);
        // with no network the guest login fails: its message shows and the login home is back
        NetworkInfo network = setNetwork(null);
        try {
            // Counting toasts first makes sure the message checked below is a new one.
            int toasts = ShadowToast.shownToastCount();
            click(login, TR.id.gg_btn_guest_login);
            // The presence of the mobile field is the test's sign that the screen went back to the
            // login home.
            waitFor("no network", () -> ShadowToast.shownToastCount() > toasts && login.findViewById(TR.id.gg_et_mobile) != null);
            assertEquals("未知错误 :-1", ShadowToast.getTextOfLatestToast());
        } finally {
            setNetwork(network);
        }
        // The failure left the screen on the login home, so the account stage is reopened before
        // the retry.
        toAccountLogin(login);
        click(login, TR.id.gg_btn_guest_login);
        User user = loggedIn(result, login);
        // The server marked the account as a guest and gave the session the same token.
        StandInServer.User guest = server.users.get(user.getUserId());
        assertTrue(guest.guest);
        assertEquals(guest.token, user.getToken());
    }

    @Test
    public void registerByUserNameRefusesTakenNameThenLogsIn() {
        MainActivity activity = startAndAgree();
        String taken = newName(), name = newName();
        // Only taken gets an account; name stays free.
        nameAccount(taken, "secret123");
        Counting result = new Counting();
        OriginalLoginActivity login = openLogin(activity, result);
        // The same steps run for both names: the first is refused and leaves the screen on the
        // home, so each pass reopens the account stage.
        for (String n : new String[] {taken, name}) {
            toAccountLogin(login);
            click(login, TR.id.gg_btn_other_register_methods);
            type(login, TR.id.gg_et_username, n);
            // The password differs from the taken account's, so the refusal can only come from the
            // name.
            type(login, TR.id.gg_et_password, "secret456");
            click(login, TR.id.gg_checkbox_privacy);
            click(login, TR.id.gg_btn_register);
            if (n.equals(taken)) {
                waitFor("refused", () -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()) && login.findViewById(TR.id.gg_et_mobile) != null);
                // A refused registration reports nothing to the handler.
                assertNull(result.outcome);
            }
        }
        // Only the second pass succeeds, so the login is awaited after the loop.
        User user = loggedIn(result, login);
        assertEquals(serverUser(name).userId, user.getUserId());
        assertEquals(name, user.getDisplayName());
    }

    @Test
    public void registerByPhoneRefusesTakenNumberThenLogsIn() {
        MainActivity activity = startAndAgree();
        String taken = newMobile(), mobile = newMobile();
        // Only taken gets a phone account; mobile stays free.
        phoneAccount(taken, "secret123");
        Counting result = new Counting();
        OriginalLoginActivity login = openLogin(activity, result);
        for (String m : new String[] {taken, mobile}) {
            // registerPhone drives the phone-registration steps; for a taken number the server
            // refuses before any code is sent.
            registerPhone(login, m);
            if (m.equals(taken)) {
                waitFor("refused", () -> GalvolinString.registered_phone_exist.equals(ShadowToast.getTextOfLatestToast())
                        && login.findViewById(TR.id.gg_et_mobile) != null);
                assertNull(server.smsCode(taken));
            }
        }
        // For the free number the screen moves on to the code stage once the code is sent.
        waitFor("code sent", () -> server.smsCode(mobile) != null && login.findViewById(TR.id.gg_et_verify_code) != null);
        type(login, TR.id.gg_et_verify_code, server.smsCode(mobile));
        // Confirming with the right code makes the account and logs it in.
        click(login, TR.id.gg_btn_confirm);
        User user = loggedIn(result, login);
        assertEquals(serverUser(mobile).userId, user.getUserId());
    }

    @Test
    public void forgotPasswordResetsAndLogsInWithTheNewPassword() {
        MainActivity activity = startAndAgree();
        String mobile = newMobile();
        // The account starts with an old password, so the login below can only work with the reset
        // one.
        phoneAccount(mobile, "oldpass1");
        Counting result = new Counting();
        OriginalLoginActivity login = openLogin(activity, result);
        toAccountLogin(login);
        click(login, TR.id.gg_btn_forget_password);
        type(login, TR.id.gg_et_phone_number, mobile);
        // The verification button asks for a reset code for the number and moves to the code
        // stage.
        click(login, TR.id.gg_btn_verification);
        waitFor("code sent", () -> server.smsCode(mobile) != null && login.findViewById(TR.id.gg_et_verify_code) != null);
        type(login, TR.id.gg_et_verify_code, server.smsCode(mobile));
        type(login, TR.id.gg_et_password, "newpass99");
        // Confirming resets the password and logs in, closing the screen.
        click(login, TR.id.gg_btn_confirm);
        User user = loggedIn(result, login);
        assertEquals(serverUser(mobile).userId, user.getUserId());
        // The reset request carried the new password typed above.
        assertEquals("newpass99", server.lastRequest("/api/usercenter/pwd_reset_mobile").get("new_password"));
    }

    /** The server's refusals reach the user as its message, back on the login home, with no login. */
    @Test
    public void refusalsShowTheServerMessageAndReturnHome() {
        MainActivity activity = startAndAgree();
        String name = newName(), mobile = newMobile(), unknown = newMobile();
        nameAccount(name, "secret123");
        Counting result = new Counting();
        OriginalLoginActivity login = openLogin(activity, result);

        // wrong SMS code
        type(login, TR.id.gg_et_mobile, mobile);
        click(login, TR.id.gg_checkbox_privacy);
        click(login, TR.id.gg_btn_mobile_login);
        waitFor("code sent", () -> server.smsCode(mobile) != null && "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The wrong code is the right one plus one, wrapped to six digits: 123456 becomes 123457
        // and 999999 becomes 000000, so it never matches.
        type(login, TR.id.gg_et_mobile_input, String.format("%06d", (Integer.parseInt(server.smsCode(mobile)) + 1) % 1000000));
        waitFor("wrong code", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()) && login.findViewById(TR.id.gg_et_mobile) != null);
        // A failed code login creates no account for the number.
        assertNull(serverUser(mobile));

        // wrong password
        toAccountLogin(login);
        type(login, TR.id.gg_et_username, name);
        type(login, TR.id.gg_et_password, "wrong123");
        click(login, TR.id.gg_btn_login);
        // A wrong password also returns to the login home with the server's message.
        waitFor("wrong password", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()) && login.findViewById(TR.id.gg_et_mobile) != null);

        // forgot password for a number with no account
        toAccountLogin(login);
        click(login, TR.id.gg_btn_forget_password);
        type(login, TR.id.gg_et_phone_number, unknown);
        click(login, TR.id.gg_btn_verification);
        waitFor("unknown phone", () -> login.getString(TR.string.gg_phone_number_not_exist).equals(ShadowToast.getTextOfLatestToast())
                && login.findViewById(TR.id.gg_et_mobile) != null);
        // No code is sent to a number that has no account.
        assertNull(server.smsCode(unknown));

        // wrong code on the phone registration's code stage
        String fresh = newMobile();
        registerPhone(login, fresh);
        waitFor("code stage", () -> server.smsCode(fresh) != null && login.findViewById(TR.id.gg_et_verify_code) != null);
        // Same plus-one wrong code as above, this time on the registration's code stage.
        type(login, TR.id.gg_et_verify_code, String.format("%06d", (Integer.parseInt(server.smsCode(fresh)) + 1) % 1000000));
        // The same toast text was already shown by the first case, so the wait also requires a
        // newly shown toast.
        int toasts = ShadowToast.shownToastCount();
        click(login, TR.id.gg_btn_confirm);
        waitFor("wrong registration code", () -> ShadowToast.shownToastCount() > toasts
                && "验证码错误".equals(ShadowToast.getTextOfLatestToast()) && login.findViewById(TR.id.gg_et_mobile) != null);
        // The refused registration left no account.
        assertNull(serverUser(fresh));
        // After all four refusals the handler has heard nothing and the screen is still open.
        assertNull(result.outcome);
        assertFalse(login.isFinishing());
    }
}
