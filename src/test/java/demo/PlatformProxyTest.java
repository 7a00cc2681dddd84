/*
 * Drives the UC build end to end through the platform's public entry points and the
 * HandleMessageUtils calls the game's JS makes. It checks three things: what reaches the test
 * server, what the recording UCGameSdk class captured, and which JSON values are pushed back to JS
 * through ExportJavaFunction.calls. Each UC test starts the app with consent, then re-initialises
 * the platform from the shipped config with UC extras before logging in, paying, exiting or
 * reporting roles. The static UCGameSdk switches payPaid and exitConfirmed outlive a test, so
 * every test that sets one resets it in a finally block. The share tests call ShareManagerImpl
 * directly, run the ShareActivity it starts under Robolectric, and read the outcome a ShareHandler
 * subclass recorded.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Process;
import android.widget.EditText;
import android.widget.TextView;

import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.GalvolinRunConfig;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.engine.manager.impl.ShareManagerImpl;
import com.galvolin.event.handler.ShareHandler;
import com.galvolin.manager.ShareManager;
import com.galvolin.ui.share.ShareActivity;
import com.galvolin.utils.TR;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import layaair.game.browser.ExportJavaFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import standin.StandInServer;
import standin.StandInServer.Request;

/** The UC build (extraSDK="UC") driven as the game does, and sharing through a <ThirdPlatform> plug-in. */
public class PlatformProxyTest extends AppTestBase {

    /**
     * Sets the platform up as a UC build would: the shipped config read by the SDK's own parser, UC's
     * extra attributes set on it, then GalvolinPlatform.init(config, callback) in the running app.
     */
    private static List<Integer> initUc(MainActivity activity, String gameId) throws Exception {
        GalvolinRunConfig config = GalvolinRunConfig.initFromXML(activity);
        // The UC extras go on the parsed config before init, so the proxy reads them; a game id of
        // "0" is what ucInitFailureEventFailsInit uses to make UC init fail.
        config.setExtraAttribute("extraSDK", "UC");
        config.setExtraAttribute("uc_game_id", gameId);
        config.setExtraAttribute("uc_server_id", "2");
        List<Integer> results = new ArrayList<>();
        // Releasing first lets init run again with the UC config inside the same app process.
        GalvolinPlatform.release();
        // Every callback code is collected rather than only the last, so the callers can assert
        // that init answered exactly once, with 0 on success and -2 on a UC failure.
        GalvolinPlatform.init(config, results::add);
        // Init answers asynchronously: the wait ends at the first callback, and idling the main
        // looper afterwards lets any second callback land in the list before callers compare it
        // with a one-element list.
        waitFor("UC init", () -> !results.isEmpty());
        idle();
        return results;
    }

    private static MainActivity startUc() throws Exception {
        MainActivity activity = startAndAgree();
        assertEquals(Collections.singletonList(0), initUc(activity, "123"));
        return activity;
    }

    /** The last value pushed to the game's JS for method, waiting for it when count pushes are not yet there. */
    private static JSONObject pushed(String method, int count) throws Exception {
        // With count 2 the second call of a method waits for its own push instead of returning the
        // first one, e.g. the second pay in payCreatesUcOrderAndPaysWithItsSign.
        waitFor(method + " pushed", () -> pushes(method).size() >= count);
        List<String> all = pushes(method);
        // The newest push is parsed, so after two pays the second status is the one read.
        return new JSONObject(all.get(all.size() - 1));
    }

    private static List<String> pushes(String method) {
        List<String> values = new ArrayList<>();
        // Each recorded call holds the method name at index 1 and its JSON payload at index 2,
        // kept in call order.
        for (String[] call : ExportJavaFunction.calls) if (call[1].equals(method)) values.add(call[2]);
        return values;
    }

    private static JSONObject ucLogin() throws Exception {
        // Empty params: the UC SDK supplies the sid that becomes the third-party access token.
        HandleMessageUtils.login("");
        return pushed("login", 1);
    }

    @Test
    public void ucInitFailureEventFailsInit() throws Exception {
        MainActivity activity = startAndAgree();
        // the default platform's own success is not sent for a proxy: only the UC event answers
        assertEquals(Collections.singletonList(-2), initUc(activity, "0"));
        // The UC failure message carries the game id that was configured.
        assertTrue(logged("uc init FAILED, MESSAGE: invalid game id 0"));
    }

    @Test
    public void loginWithUcSid() throws Exception {
        startUc();
        JSONObject login = ucLogin();
        assertEquals("success", login.getString("status"));
        // Login goes through the third-party login endpoint with tp_name uc_v2 and the UC sid as
        // access_token; the server keeps that sid as the user's tpUid, and the token pushed to JS
        // is the session's active user token.
        Request tp = server.lastRequest("/api/usercenter/logintp");
        assertEquals("uc_v2", tp.get("tp_name"));
        assertTrue(tp.get("access_token").startsWith("uc-sid-"));
        assertEquals(tp.get("access_token"), server.users.get(login.getString("user_id")).tpUid);
        assertEquals(login.getString("token"), GalvolinController.getInstance().getUserSession().getActiveUser().getToken());
    }

    @Test
    public void logoutThroughUc() throws Exception {
        startUc();
        String userId = ucLogin().getString("user_id");
        HandleMessageUtils.logout("");
        assertEquals("success", pushed("logout", 1).getString("status"));
        assertNull(GalvolinController.getInstance().getUserSession().getActiveUser());
        // Logout clears both the local session and the token the server held for that user.
        assertNull(server.users.get(userId).token);
    }

    @Test
    public void payCreatesUcOrderAndPaysWithItsSign() throws Exception {
        startUc();
        String tpUid = server.users.get(ucLogin().getString("user_id")).tpUid;
        String pay = "{\"product_id\":\"gem6\",\"product_name\":\"6 gems\",\"amount\":6,\"game_user_id\":\"r1\","
                + "\"game_username\":\"hero\",\"server_id\":\"s1\",\"game_user_level\":\"7\"}";
        HandleMessageUtils.pay(pay);
        // With payPaid off the UC SDK answers cancel, yet the order was already created and the UC
        // pay parameters recorded, which the assertions below read.
        assertEquals("cancel", pushed("pay", 1).getString("status"));
        Request order = server.lastRequest("/api/pay/create_order");
        assertEquals("uc_v2", order.get("tp_name"));
        assertEquals(tpUid, order.get("accountId"));
        SDKParams uc = UCGameSdk.lastPayParams;
        // The order id from create_order is handed to UC twice, as callbackInfo and as cpOrderId,
        // and the MD5 sign equals what the server computes for that id.
        String orderId = (String) uc.get("callbackInfo");
        assertEquals(orderId, uc.get("cpOrderId"));
        assertEquals(server.ucSign(orderId), uc.get("sign"));
        assertEquals("MD5", uc.get("signType"));
        assertEquals(tpUid, uc.get("accountId"));
        assertTrue(((String) uc.get("notifyUrl")).endsWith("/api/pay/uc_notify"));
        // The integer amount 6 from the game's JSON reaches UC as the string "6.0".
        assertEquals("6.0", uc.get("amount"));
        UCGameSdk.payPaid = true;
        try {
            // A second pay with payPaid on is read with count 2 so it is not confused with the
            // earlier cancel.
            HandleMessageUtils.pay(pay);
            assertEquals("success", pushed("pay", 2).getString("status"));
        } finally {
            UCGameSdk.payPaid = false;
        }
    }

    @Test
    public void exitCancelAndConfirm() throws Exception {
        MainActivity activity = startUc();
        HandleMessageUtils.exitGame("");
        // With exitConfirmed off UC cancels the exit: JS gets cancel and the process is not
        // killed.
        assertEquals("cancel", pushed("exitGame", 1).getString("status"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        UCGameSdk.exitConfirmed = true;
        try {
            HandleMessageUtils.exitGame("");
            assertEquals("exit", pushed("exitGame", 2).getString("status"));
        } finally {
            UCGameSdk.exitConfirmed = false;
        }
        // under Robolectric killProcess only records the pid
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Confirming pushes exit, kills the own pid and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ucAccountSwitchReachesGame() throws Exception {
        startUc();
        UCGameSdk.fireEvent(23, "switch");
        // A UC event reaches the game as an onAccountChange push with status account_change.
        assertEquals("account_change", pushed("onAccountChange", 1).getString("status"));
    }

    @Test
    public void roleDataSubmittedForRoleEvents() throws Exception {
        startUc();
        StandInServer.User user = server.users.get(ucLogin().getString("user_id"));
        // All four types are uploaded to the server, but only the first three are passed on to UC
        // as role data; "Other" must leave lastRoleData null.
        for (String type : new String[] {"CreateRole", "EnterServer", "LevelUp", "Other"}) {
            // Cleared every pass so the null check for "Other" cannot see the previous type's
            // data.
            UCGameSdk.lastRoleData = null;
            HandleMessageUtils.reportUser("{\"type\":\"" + type + "\",\"game_user_id\":\"r9\",\"game_user_name\":\"hero\","
                    + "\"game_server_id\":\"s1\",\"game_server_name\":\"one\",\"game_user_level\":\"12\","
                    + "\"game_role_create_at\":\"1700000000123\"}");
            // The server's upload_type is the signal that this report was processed, because every
            // type reaches it.
            waitFor(type + " uploaded", () -> type.equals(user.gameInfo.get("upload_type")));
            SDKParams role = UCGameSdk.lastRoleData;
            if (type.equals("Other")) {
                assertNull(role);
                continue;
            }
            assertEquals("r9", role.get("roleId"));
            assertEquals("hero", role.get("roleName"));
            // The level string "12" reaches UC as the long 12.
            assertEquals(12L, role.get("roleLevel"));
            // The creation time is converted from milliseconds to seconds: 1700000000123 divided
            // by 1000 truncates to 1700000000.
            assertEquals(1700000000L, role.get("roleCTime"));
            assertEquals("s1", role.get("zoneId"));
            assertEquals("one", role.get("zoneName"));
        }
    }

    @Test
    public void applicationTerminateUnregistersUcReceiver() throws Exception {
        startUc();
        // Terminating the application releases the platform, which unregisters the UC receiver.
        RuntimeEnvironment.getApplication().onTerminate();
        assertTrue(logged("uc unregisterSDKEventReceiver"));
        // a UC event after release reaches no receiver (the released controller would fail it)
        UCGameSdk.fireEvent(23, "switch");
        idle();
        assertTrue(pushes("onAccountChange").isEmpty());
    }

    /** Records what the SDK tells the game about a share. */
    private static class ShareResult extends ShareHandler {
        /**
         * Null until a callback arrives; when several arrive, the last one wins.
         */
        String outcome;

        protected void onShareSuccess(String platformName) {
            outcome = "shared " + platformName;
        }

        protected void onShareFailed() {
            outcome = "failed";
        }

        protected void onPlatformDisabled() {
            outcome = "disabled";
        }

        protected void onPlatformNotSupport() {
            outcome = "not supported";
        }

        protected void onUserCancel() {
            outcome = "cancelled";
        }
    }

    private static ShareManager.ShareRequest shareRequest(String message) {
        ShareManager.ShareRequest request = new ShareManager.ShareRequest();
        request.setMessage(message);
        request.setAppName("Star Game");
        request.setDescription("a space game");
        request.setCaption("come play");
        return request;
    }

    /** Asks for a share as the game would and opens the share screen it starts. */
    private static ShareActivity share(MainActivity activity, ShareManager.ShareRequest request, ShareResult result) {
        // SocialShare is the configured platform, so the request starts ShareActivity; that
        // started intent is taken and run through create, start and resume.
        new ShareManagerImpl().requestShare(activity, "SocialShare", request, result);
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    @Test
    public void shareThroughConfiguredPlatform() {
        MainActivity activity = startAndAgree();
        ShareResult result = new ShareResult();
        ShareActivity screen = share(activity, shareRequest("hello"), result);
        // The message, app name and caption from the request fill the share screen's fields.
        assertEquals("hello", ((EditText) screen.findViewById(TR.id.gg_et_share)).getText().toString());
        assertEquals("Star Game", ((TextView) screen.findViewById(TR.id.gg_tv_share_appname)).getText().toString());
        assertEquals("come play", ((TextView) screen.findViewById(TR.id.gg_tv_share_caption)).getText().toString());
        // Sharing reports success with the platform name and closes the screen.
        screen.findViewById(TR.id.gg_tv_sharebtn).performClick();
        assertEquals("shared SocialShare", result.outcome);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareRefusedDisabledOrCancelled() {
        MainActivity activity = startAndAgree();
        ShareResult result = new ShareResult();
        ShareActivity screen = share(activity, shareRequest("hello"), result);
        ((EditText) screen.findViewById(TR.id.gg_et_share)).setText(" ");
        screen.findViewById(TR.id.gg_tv_sharebtn).performClick();
        assertEquals("failed", result.outcome);

        ShareManager.ShareRequest picture = shareRequest("look");
        // A request carrying a picture is answered as not supported.
        picture.setPictureSource(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        share(activity, picture, result).findViewById(TR.id.gg_tv_sharebtn).performClick();
        assertEquals("not supported", result.outcome);

        // Backing out of the screen counts as a user cancel.
        share(activity, shareRequest("hello"), result).onBackPressed();
        assertEquals("cancelled", result.outcome);

        // a share screen recreated after it took the request closes as cancelled
        new ShareManagerImpl().requestShare(activity, "SocialShare", shareRequest("hello"), result);
        ActivityController<ShareActivity> recreated = Robolectric.buildActivity(ShareActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Cleared so the cancel asserted next can only come from the recreation.
        result.outcome = null;
        recreated.recreate();
        assertEquals("cancelled", result.outcome);
        assertTrue(recreated.get().isFinishing());

        // An unconfigured platform name is answered as disabled at once and starts no activity.
        new ShareManagerImpl().requestShare(activity, "OtherShare", shareRequest("hello"), result);
        assertEquals("disabled", result.outcome);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
