/*
 * Drives the SDK's session flows end to end under Robolectric against the test server. The flows
 * covered are automatic login from a saved token, the switch button and a refused token, a
 * channel-specific login home, third-party and web logins, cancels, logout and account change.
 * Each test starts the app through the base class helpers, then acts on real views or on the
 * JavaScript interface objects. It checks up to three sides at once: the handler or the JS pushes
 * recorded in ExportJavaFunction.calls, the requests and account state held by the test server,
 * and the controller's user session. The third-party test puts back the server config and static
 * flags it changes, in a finally block.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.event.handler.UserLogoutHandler;
import com.galvolin.network.NetworkUtil;
import com.galvolin.ui.origin.LoginByOPPOStage;
import com.galvolin.ui.origin.OriginalLoginActivity;
import com.galvolin.ui.origin.SmsCodeStage;
import com.galvolin.ui.user.OriginalUserCenterWebActivity;
import com.galvolin.ui.web.WebLoginActivity;
import com.galvolin.utils.DynamicConfig;
import com.galvolin.utils.TR;

import floatwindow.FloatWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import layaair.game.Market.GameEngine;
import layaair.game.browser.ExportJavaFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Auto login, channel home, WeChat/Douyin, web login, cancel, logout, account change. */
public class LoginSessionTest extends AppTestBase {

    /** Values pushed to JS under the given method. */
    private static List<JSONObject> js(String method) throws Exception {
        // Each recorded call is a string array whose element 1 is the JS method name and element 2
        // its JSON payload; matches are kept in call order, so index 0 is the earliest push.
        List<JSONObject> out = new ArrayList<>();
        for (String[] call : ExportJavaFunction.calls) if (call[1].equals(method)) out.add(new JSONObject(call[2]));
        return out;
    }

    /** Waits for the first value pushed to JS under the given method. */
    private static JSONObject awaitJs(String method) throws Exception {
        // Polls until any push for the method is recorded, then parses the earliest one; later
        // pushes under the same name are ignored, so callers that expect a second answer clear the
        // list or index js() themselves.
        waitFor("js " + method, () -> ExportJavaFunction.calls.stream().anyMatch(c -> c[1].equals(method)));
        return js(method).get(0);
    }

    /**
     * Returns the stage currently on screen, taken as the last fragment the login activity's
     * fragment manager holds.
     */
    private static Fragment stage(OriginalLoginActivity login) {
        // Runs pending main-looper work first, so a stage change started by the preceding click is
        // committed before the list is read.
        idle();
        List<Fragment> fragments = login.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /**
     * Consumes the next activity start recorded on the given activity, asserts it targets the
     * login screen, and builds that screen from the same intent through the full
     * create-start-resume lifecycle.
     */
    private static OriginalLoginActivity started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(OriginalLoginActivity.class.getName(), intent.getComponent().getClassName());
        OriginalLoginActivity login = Robolectric.buildActivity(OriginalLoginActivity.class, intent).setup().get();
        idle();
        return login;
    }

    /**
     * Counts every request the test server has seen under the account API prefix; tests compare it
     * before and after an action to prove nothing was sent.
     */
    private static int accountRequests() {
        int n = 0;
        for (StandInServer.Request r : server.requests()) if (r.path.startsWith("/api/usercenter/")) n++;
        return n;
    }

    @Test
    public void autoLoginWithSavedTokenOnNextStart() throws Exception {
        // The guest login leaves a token saved on the device; restart then begins a fresh start
        // that should pick it up.
        User saved = loginAsGuest(startAndAgree());
        restart();
        // An empty JSON argument is enough for the JS login entry point; with a saved token it
        // shows a loading dialog instead of the login screen.
        HandleMessageUtils.login("{}");
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The switch button inside the loading dialog marks it as the auto-login dialog rather
        // than some other dialog.
        assertNotNull(loading.findViewById(TR.id.gg_btn_switch));
        JSONObject login = awaitJs("login");
        idle();
        // Exactly one push proves the auto login answered JS only once.
        assertEquals(1, js("login").size());
        assertEquals("success", login.getString("status"));
        assertEquals(saved.getUserId(), login.getString("user_id"));
        assertEquals(saved.getToken(), login.getString("token"));
        assertEquals(saved.getDisplayName(), login.getString("display_name"));
        // The token login must have been sent for the saved user, not a new guest registration.
        assertEquals(saved.getUserId(), server.lastRequest("/api/usercenter/login_with_token").get("user_id"));
        // The dialog closes asynchronously after the answer, so it is polled rather than asserted
        // straight away.
        waitFor("loading dialog closed", () -> !loading.isShowing());
        assertEquals(saved.getUserId(), GalvolinController.getInstance().getUserSession().getActiveUser().getUserId());
    }

    @Test
    public void autoLoginSwitchButtonAndStaleTokenOpenLoginScreen() {
        User saved = loginAsGuest(startAndAgree());
        MainActivity first = restart();
        // Here the login request goes through the platform API with a handler instead of through
        // JS.
        GalvolinPlatform.requestLogin(first, new LoginResult());
        idle();
        // Tapping the switch button abandons the token login and asks for the login screen
        // instead.
        ShadowDialog.getLatestDialog().findViewById(TR.id.gg_btn_switch).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        started(first);

        // The server no longer knows the saved token: the token login is refused and the login screen opens.
        MainActivity next = restart();
        // The account map is also read by the server's threads, so it is changed under the
        // server's lock.
        synchronized (server) {
            server.users.get(saved.getUserId()).token = null;
        }
        LoginResult result = new LoginResult();
        GalvolinPlatform.requestLogin(next, result);
        // The refusal arrives on a network thread, so the test polls for the screen start.
        waitFor("login screen", () -> shadowOf(next).peekNextStartedActivity() != null);
        started(next);
        // No outcome was set on the handler: the refused token leads to the login screen, not to a
        // reported failure or cancel.
        assertNull(result.outcome);
        // Only this start sent the token login: the switch button had stopped the first one.
        assertEquals(1, server.requests().stream().filter(r -> r.path.equals("/api/usercenter/login_with_token")
                && saved.getUserId().equals(r.get("user_id"))).count());
    }

    @Test
    public void channel139OpensChannelStageAsLoginHome() {
        MainActivity activity = startAndAgree();
        // Setting channel id 139 in the static config before the screen opens makes the channel's
        // own stage the login home.
        GalvolinPlatform.getInstance().getStaticConfig().setChannelId("139");
        LoginResult result = new LoginResult();
        OriginalLoginActivity login = openLogin(activity, result);
        assertTrue(stage(login) instanceof LoginByOPPOStage);
        String phone = "13913900139";
        ((EditText) login.findViewById(TR.id.gg_et_mobile)).setText(phone);
        login.findViewById(TR.id.gg_checkbox_privacy).performClick();
        // With the privacy box ticked first, the mobile login click goes on to the code stage.
        login.findViewById(TR.id.gg_btn_mobile_login).performClick();
        assertTrue(stage(login) instanceof SmsCodeStage);
        waitFor("sms code", () -> server.smsCode(phone) != null);
        ((EditText) login.findViewById(TR.id.gg_et_mobile_input)).setText(server.smsCode(phone));
        waitFor("login", () -> result.user != null);
        // The code login request carries the channel id set above, and the new phone account shows
        // its number as display name.
        assertEquals("139", server.lastRequest("/api/usercenter/login_with_code").get("channel_id"));
        assertEquals(phone, result.user.getDisplayName());
    }

    @Test
    public void wechatAndDouyinButtonsLogInThroughThirdLogin() throws Exception {
        // Setting both close flags to 0 in the config the server hands out makes the two
        // third-party buttons usable on the login screen.
        server.updateConfig.put("close_login_wx", 0).put("close_login_dy", 0);
        try {
            MainActivity activity = startAndAgree();
            LoginResult wx = new LoginResult();
            OriginalLoginActivity login = openLogin(activity, wx);
            login.findViewById(TR.id.gg_checkbox_privacy).performClick();
            login.findViewById(TR.id.gg_ll_wx_login).performClick();
            waitFor("wechat login", () -> wx.user != null);
            assertEquals("weixin", server.lastRequest("/api/usercenter/login_third").get("login_type"));
            assertEquals("weixin", wx.user.getThirdPlatformName());
            // The login screen closes on its own after a successful third-party login.
            assertTrue(login.isFinishing());

            // A null handler is passed because only the logout's effect matters; ending the
            // session makes the next login request open the screen again.
            GalvolinPlatform.requestLogout(null);
            idle();
            LoginResult dy = new LoginResult();
            GalvolinPlatform.requestLogin(activity, dy);
            idle();
            login = started(activity);
            login.findViewById(TR.id.gg_checkbox_privacy).performClick();
            login.findViewById(TR.id.gg_ll_dy_login).performClick();
            waitFor("douyin login", () -> dy.user != null);
            assertEquals("douyin", server.lastRequest("/api/usercenter/login_third").get("login_type"));
            // The second login replaces the cached user, so a later start would auto-login as this
            // account.
            assertEquals(dy.user.getUserId(), GalvolinController.getInstance().getUserSession().getCachedUser().getUserId());
        } finally {
            // The config entries are dropped and the static DynamicConfig flags are set back to 1,
            // so later tests in the same run start from those values.
            server.updateConfig.remove("close_login_wx");
            server.updateConfig.remove("close_login_dy");
            DynamicConfig.wxLogin = 1;
            DynamicConfig.dyLogin = 1;
        }
    }

    @Test
    public void webLoginPageLogsInWithItsCode() {
        startAndAgree();
        LoginResult result = new LoginResult();
        // The result is registered directly as the event handler because this screen is opened
        // without requestLogin.
        GalvolinPlatform.getInstance().registerEventHandler(result);
        // The service extra selects which login page the screen fetches.
        Intent intent = new Intent(context(), WebLoginActivity.class).putExtra("service", "weibo");
        WebLoginActivity web = Robolectric.buildActivity(WebLoginActivity.class, intent).setup().get();
        WebView view = web.findViewById(TR.id.gg_webview_payment);
        // The page is loaded as data with a base URL, so its arrival is seen through the WebView
        // shadow.
        waitFor("login page", () -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        // The user signs in on the page: it posts its form to the login URL, whose reply hands the code to js2java.
        view.loadUrl(NetworkUtil.getHostAddress() + "/api/tpuser/weibologin");
        // The server issues the auth code it will accept for this user; it is then handed over in
        // the same JSON shape the reply page sends.
        String code = server.webLoginCode("weibo", "weibo_user_5");
        // The activity registers itself as the js2java interface, so the interface object can be
        // cast back to it and called directly.
        WebLoginActivity js = (WebLoginActivity) shadowOf(view).getJavascriptInterface("js2java");
        js.payResult("{\"ret\":0,\"authmsg\":\"ok\",\"username\":\"weibo_user_5\",\"authcode\":\"" + code + "\"}");
        waitFor("web login", () -> result.user != null);
        assertEquals("weibo_user_5", result.user.getDisplayName());
        // The follow-up logintp request carries the fixed tp_name asserted here, not the service
        // chosen by the extra.
        assertEquals("milevio", server.lastRequest("/api/usercenter/logintp").get("tp_name"));
        waitFor("web login page closed", web::isFinishing);
    }

    @Test
    public void closeAndReturnCancelAndInvalidPhoneSendsNothing() throws Exception {
        MainActivity activity = startAndAgree();
        LoginResult result = new LoginResult();
        OriginalLoginActivity login = openLogin(activity, result);
        // Baseline for the check that the two refused numbers sent no account request.
        int before = accountRequests();
        login.findViewById(TR.id.gg_btn_mobile_login).performClick();
        idle();
        // A click with an empty number fails locally with a toast.
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(TR.id.gg_et_mobile)).setText("1234");
        login.findViewById(TR.id.gg_btn_mobile_login).performClick();
        idle();
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        assertEquals(before, accountRequests());
        // Neither refusal moved the screen on to the code stage.
        assertFalse(stage(login) instanceof SmsCodeStage);

        // The close icon ends the screen and reports a cancel to the handler given to openLogin.
        login.findViewById(TR.id.gg_iv_close).performClick();
        idle();
        assertEquals("cancel", result.outcome);
        assertTrue(login.isFinishing());

        // When the screen is opened from JS, the return icon's cancel reaches JS as a login push
        // instead of a handler call.
        HandleMessageUtils.login("{}");
        idle();
        started(activity).findViewById(TR.id.gg_iv_return).performClick();
        assertEquals("cancel", awaitJs("login").getString("status"));

        // Closing the phone-registration code stage is a cancel too.
        HandleMessageUtils.login("{}");
        idle();
        OriginalLoginActivity register = started(activity);
        registerPhone(register, "13906660001");
        waitFor("code stage", () -> register.findViewById(TR.id.gg_et_verify_code) != null);
        register.findViewById(TR.id.gg_iv_close).performClick();
        // ExportJavaFunction.calls is not cleared in this test, so the first cancel is push 0 and
        // this one is push 1; the wait is on the count reaching two.
        waitFor("second login answer", () -> ExportJavaFunction.calls.stream().filter(c -> c[1].equals("login")).count() == 2);
        assertEquals("cancel", js("login").get(1).getString("status"));
        assertTrue(register.isFinishing());
    }

    @Test
    public void logoutWhenLoggedInAndNotLoggedIn() throws Exception {
        MainActivity activity = startAndAgree();
        User user = loginAsGuest(activity);
        // The float window shows after a login, so its appearance marks the session as set up.
        waitFor("float window", () -> FloatWindow.getInstance().isShowing());
        // A one-element array lets the anonymous handler write its result back, since locals it
        // captures must be effectively final.
        String[] outcome = new String[1];
        GalvolinPlatform.requestLogout(new UserLogoutHandler() {
            @Override
            protected void onLogoutSuccess(User u) {
                outcome[0] = "success " + u.getUserId();
            }

            @Override
            protected void onUserNotLogin() {
                outcome[0] = "not_login";
            }
        });
        // Logout also hides the float window, so both are awaited together.
        waitFor("logout", () -> outcome[0] != null && !FloatWindow.getInstance().isShowing());
        assertEquals("success " + user.getUserId(), outcome[0]);
        // The server has dropped the token and the device no longer caches the user, so a later
        // start would not auto-login.
        assertNull(server.users.get(user.getUserId()).token);
        assertNull(GalvolinController.getInstance().getUserSession().getCachedUser());

        // The JS logout with nobody logged in answers not_login.
        HandleMessageUtils.logout("{}");
        assertEquals("not_login", awaitJs("logout").getString("status"));

        loginAsGuest(activity);
        // The earlier not_login push is cleared so awaitJs finds this logout's answer.
        ExportJavaFunction.calls.clear();
        HandleMessageUtils.logout("{}");
        assertEquals("success", awaitJs("logout").getString("status"));
    }

    @Test
    public void accountChangeFromUserCenterLogsOutAndTellsGame() throws Exception {
        MainActivity activity = startAndAgree();
        User user = loginAsGuest(activity);
        waitFor("float window", () -> FloatWindow.getInstance().isShowing());
        // A tap on the float window opens the user center.
        View floatView = FloatWindow.getInstance().getContentView().getRootView();
        // A down then an up at the same point, with no move between, is taken as a tap on the
        // float window.
        floatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        floatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OriginalUserCenterWebActivity.class.getName(), intent.getComponent().getClassName());
        OriginalUserCenterWebActivity center = Robolectric.buildActivity(OriginalUserCenterWebActivity.class, intent).setup().get();
        WebView view = center.findViewById(TR.id.gg_webview_user_center);
        // The page URL is set once the user center loads, so it is polled.
        waitFor("user center page", () -> view.getUrl() != null && view.getUrl().contains("/usercenter/page"));
        // Clearing earlier pushes leaves only the account change's answer to find.
        ExportJavaFunction.calls.clear();
        ((OriginalUserCenterWebActivity) shadowOf(view).getJavascriptInterface("js2java")).accountChange();
        assertEquals("account_change", awaitJs("onAccountChange").getString("status"));
        // The account change also ends the session on the device and drops the token on the
        // server, and it closes the user center.
        assertNull(GalvolinController.getInstance().getUserSession().getActiveUser());
        assertNull(server.users.get(user.getUserId()).token);
        assertTrue(center.isFinishing());
    }
}
