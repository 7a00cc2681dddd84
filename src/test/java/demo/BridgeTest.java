/*
 * Drives the app's JS bridge (HandleMessageUtils) on a launched app whose privacy consent has been
 * given, and checks what each command causes: values pushed back to JS through
 * ExportJavaFunction.calls, dialogs, toasts, started activities and requests seen by the test
 * server. Some tests change server.updateConfig and then call restart(), so that the next launch's
 * config reply carries the new keys. Those tests undo both the server keys and the matching
 * DynamicConfig statics in finally blocks, so later tests start from the default config.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.ui.PrivacyActivity;
import com.galvolin.ui.origin.OriginalLoginActivity;
import com.galvolin.utils.DynamicConfig;
import com.galvolin.utils.GalvolinString;
import com.galvolin.utils.TR;

import config.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import layaair.game.Market.GameEngine;
import layaair.game.browser.ExportJavaFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class BridgeTest extends AppTestBase {

    /** Values pushed to JS for one command, in order. */
    private static List<String> pushed(String command) {
        // Each recorded call is an array of target class, command and value. The check below fails
        // the test if any push went to a class other than the bridge's callback class, even when
        // that push is for a different command.
        List<String> out = new ArrayList<>();
        for (String[] call : ExportJavaFunction.calls) {
            assertEquals(MileVioSDKBridge.JS_CALLBACK_CLASS, call[0]);
            // For example, calls holding [JS_CALLBACK_CLASS, "exitGame",
            // "{\"status\":\"cancel\"}"] make pushed("exitGame") return a one-element list holding
            // that JSON.
            if (call[1].equals(command)) out.add(call[2]);
        }
        return out;
    }

    private static String status(String s) {
        // status("cancel") gives {"status":"cancel"}. Richer answers elsewhere are built by
        // replacing its closing brace with extra fields.
        return "{\"status\":\"" + s + "\"}";
    }

    /** The cs_* switches are process statics that later check_update replies never clear. */
    private static void clearCustomerService() {
        // With both set to null, a customer service request falls back to the "not open" toast,
        // which the tests expect before any cs_ key is served.
        DynamicConfig.csInfo = null;
        DynamicConfig.csUrl = null;
    }

    @Test
    public void exitDialogFromBackKeyAndJs() {
        MainActivity activity = startAndAgree();
        // The back key opens the exit dialog, whose message is the exit title.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(GalvolinString.exit_title, shadowOf(dialog).getMessage().toString());
        // A JS exitGame while that dialog shows must reuse it, so the latest dialog stays the same
        // object.
        HandleMessageUtils.exitGame("{}");
        idle();
        assertSame("no second dialog while one shows", dialog, ShadowAlertDialog.getLatestAlertDialog());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(pushed("exitGame").isEmpty());
        // Each pushed value is checked rather than a count, so any number of cancel answers, but
        // at least one, passes.
        for (String value : pushed("exitGame")) assertEquals(status("cancel"), value);
        assertFalse(activity.isFinishing());

        // Cleared so that the confirm round below can be compared with exactly one exit answer.
        ExportJavaFunction.calls.clear();
        HandleMessageUtils.exitGame("{}");
        idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        // The positive button pushes a single exit status and finishes the activity.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(status("exit")), pushed("exitGame"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customerServiceShowsInfoOpensUrlOrSaysNotOpen() throws Exception {
        clearCustomerService();
        // nanoTime makes the URL differ between runs, so the later equality check cannot pass on a
        // stale value.
        String url = "http://test.galvolin.test/cs?game=" + System.nanoTime();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "test.browser";
        browser.activityInfo.name = "test.browser.Main";
        try {
            MainActivity activity = startAndAgree();
            GalvolinPlatform.requestCustomerService(activity);
            idle();
            // Neither cs_url nor cs_info is served yet, so the request only shows the toast.
            assertEquals("暂未开放", ShadowToast.getTextOfLatestToast());

            server.updateConfig.put("cs_url", url);
            // restart() lets the consent's delayed OPEN action run, releases the SDK and launches
            // again, so the new config reply sets cs_url.
            activity = restart();
            // Registers the browser entry for the view intent on the new activity's package
            // manager, after restart().
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
            HandleMessageUtils.customerService("{}");
            idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());

            // cs_url is still set here. With cs_info also present, the info dialog shows and no
            // activity starts, so the info text wins over the URL.
            server.updateConfig.put("cs_info", "QQ 12345");
            activity = restart();
            GalvolinPlatform.requestCustomerService(activity);
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("QQ 12345", shadowOf(dialog).getMessage().toString());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        } finally {
            server.updateConfig.remove("cs_url");
            server.updateConfig.remove("cs_info");
            clearCustomerService();
        }
    }

    @Test
    public void showPrivacyDialogLinkOpensPrivacyActivity() {
        MainActivity activity = startAndAgree();
        HandleMessageUtils.showPrivacy("{}");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(TR.id.gg_webview_dialog_show_privacy);
        // The dialog's WebView loads the configured privacy_url itself.
        assertEquals(server.updateConfig.optString("privacy_url"), shadowOf(web).getLastLoadedUrl());
        String link = server.updateConfig.optString("privacy_url") + "/game_help";
        // A link under that URL is intercepted (returns true) and reopened in PrivacyActivity
        // instead of the dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        // PrivacyActivity's first content child is taken as its WebView, and it must have loaded
        // the same link.
        WebView pageView = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(link, shadowOf(pageView).getLastLoadedUrl());
        dialog.findViewById(TR.id.gg_button_show_privacy_agree).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void requiredPermissionsAskedThenHeldLoginContinues() throws Exception {
        // required_login makes the first login request ask for the required permissions instead of
        // opening the login screen.
        server.updateConfig.put("required_login", true);
        try {
            MainActivity activity = startAndAgree();
            assertTrue(GalvolinController.getInstance().isTimeToRequirePermission());
            LoginResult result = new LoginResult();
            GalvolinPlatform.requestLogin(activity, result);
            idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Request code 1000 is the one the later onRequestPermissionsResult calls must echo
            // for the login to continue.
            assertEquals(1000, request.requestCode);
            assertEquals(List.of(AppConfig.requiredPermissions), List.of(request.requestedPermissions));
            assertNotNull("tips shown", tipsView(activity));
            Intent next;
            // Drains every intent started so far; any may be implicit, but none may name a
            // component, so the login screen has not opened yet.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                assertEquals(next.toString(), null, next.getComponent());
            }

            // The device id is set before the grant so that the SDK reads it when the result
            // arrives, as the imei check below shows.
            shadowOf(context().getSystemService(TelephonyManager.class)).setDeviceId("861234567890123");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConfig.requiredPermissions);
            // A fresh int array is all zeros, which equals PackageManager.PERMISSION_GRANTED for
            // each permission.
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(1000, request.requestedPermissions, granted);
            idle();
            Intent login = shadowOf(activity).getNextStartedActivity();
            assertEquals(OriginalLoginActivity.class.getName(), login.getComponent().getClassName());
            assertFalse(GalvolinController.getInstance().isTimeToRequirePermission());
            assertEquals("861234567890123", GalvolinController.getInstance().getSystemInfo().imei);
            // The tips view goes away only after the main looper runs 2 s of posted work.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            assertEquals("tips hidden", null, tipsView(activity));
            // a later result with the same request code opens no second login
            activity.onRequestPermissionsResult(1000, request.requestedPermissions, granted);
            idle();
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        } finally {
            server.updateConfig.remove("required_login");
            // The DynamicConfig flag is reset too, since removing the server key alone leaves this
            // process static set.
            DynamicConfig.enableRequiredLogin = false;
        }
    }

    private static View tipsView(MainActivity activity) {
        // Looks through the root views added to the activity's window manager for one holding the
        // tips text view; null means no tips are shown.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        for (View root : wm.getViews()) {
            if (root.findViewById(TR.id.gg_tv_tips) != null) return root;
        }
        return null;
    }

    private static String configAttr(String name) throws Exception {
        // Expected ids are read from the RunConfig element of the app's SDK asset file, so the
        // assertions follow that file instead of fixed constants.
        return ((org.w3c.dom.Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/assets/GalvolinSDK.xml")).getElementsByTagName("RunConfig").item(0))
                .getAttribute(name);
    }

    @Test
    public void jsBridgeCommandsReachSdkOnEveryRoute() throws Exception {
        clearCustomerService();
        MainActivity activity = startAndAgree();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConfig.requiredPermissions);
        // With permissions granted first, the login row below opens the login screen on its first
        // request, on every route.
        GalvolinPlatform.requestLogin(activity, null); // the first request only passes the permission step
        idle();
        // If channelId were "7", channel becomes {"status":"success","channel_id":"7"}.
        String channel = status("success").replace("}", ",\"channel_id\":\"" + configAttr("channelId") + "\"}");
        String app = status("success").replace("}", ",\"app_id\":\"" + configAttr("appId") + "\"}");
        String appResult = status("success").replace("}", ",\"result\":\"" + configAttr("appId") + "\"}");
        String[] routes = {"sync", "async", "static"};
        for (String route : routes) {
            // The tag differs per route and run, so reportUser and the pingback check match only
            // this route's values.
            String tag = route + System.nanoTime();
            // command, data, sync answer, static answer, check after the main looper ran
            Object[][] table = {
                {"login", "{}", status("dispatched"), null, (Runnable) () -> assertEquals(
                        OriginalLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName())},
                {"logout", "{}", status("dispatched"), null, (Runnable) () -> assertEquals(List.of(status("not_login")), pushed("logout"))},
                {"pay", "{\"product_id\":\"p1\",\"amount\":6}", status("dispatched"), null,
                        (Runnable) () -> {
                    // The pay answer comes from a network round trip on a worker thread, so one
                    // idle pass is not enough.
                    waitFor("pay answer", () -> !pushed("pay").isEmpty());
                    assertEquals(List.of(status("token_unavailable")), pushed("pay"));
                }},
                {"reportUser", "{\"type\":\"EnterServer\",\"game_user_id\":\"" + tag + "\"}", status("ok"), "ok",
                        (Runnable) () -> assertEquals(tag, GalvolinPlatform.getInstance().getGameUserInfo().getGameUserId())},
                {"reportTrackEvents", "{\"event_name\":\"" + tag + "\",\"event_data\":{\"level\":3}}", status("ok"), "ok",
                        (Runnable) () -> waitFor("pingback", () -> server.requests().stream()
                                .anyMatch(r -> r.path.equals("/api/pingback/event") && tag.equals(r.get("event_name"))))},
                {"exitGame", "{}", status("dispatched"), null, (Runnable) () -> {
                    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                    idle();
                    assertEquals(List.of(status("cancel")), pushed("exitGame"));
                }},
                {"customerService", "{}", status("dispatched"), null, (Runnable) () -> assertEquals("暂未开放", ShadowToast.getTextOfLatestToast())},
                {"showPrivacy", "{}", status("dispatched"), null, (Runnable) () -> {
                    Dialog d = ShadowDialog.getLatestDialog();
                    assertNotNull(d.findViewById(TR.id.gg_webview_dialog_show_privacy));
                    d.dismiss();
                }},
                {"getChannelId", "", channel, channel, null},
                {"getAppId", "", app, app, null},
                {"invokeSdk", "{\"method\":\"getAppID\"}", appResult, appResult, null},
            };
            for (Object[] row : table) {
                String command = (String) row[0], data = (String) row[1];
                // Pushes and toasts are cleared per row so that each check sees only what this
                // command caused.
                ExportJavaFunction.calls.clear();
                ShadowToast.reset();
                if (route.equals("sync")) {
                    assertEquals(command, row[2], HandleMessageUtils.handleSyncMessage(command, data));
                } else if (route.equals("async")) {
                    List<String> replies = new ArrayList<>();
                    // The async route answers every command with the dispatched status through the
                    // callback; real results arrive as pushes.
                    HandleMessageUtils.handleAsyncMessage(command, data, replies::add);
                    assertEquals(command, List.of(status("dispatched")), replies);
                } else {
                    // The static route calls the public static method of the same name by
                    // reflection. Commands that answer only by push return null there, matching a
                    // null in the table.
                    Object ret = HandleMessageUtils.class.getMethod(command, String.class).invoke(null, data);
                    assertEquals(command, row[3], ret);
                }
                // Runs the work each command posted to the main looper before the row's check.
                idle();
                if (row[4] != null) ((Runnable) row[4]).run();
            }
        }

        // invokeSdk: a public static by name; lifecycle, release, getInstance and unknown names refused; bad JSON fails.
        assertEquals(status("dispatched"), HandleMessageUtils.invokeSdk("{\"method\":\"requestCustomerService\"}"));
        ShadowToast.reset();
        idle();
        assertEquals("暂未开放", ShadowToast.getTextOfLatestToast());
        // The getChannel sync command answers with the channel id under a result field.
        JSONObject channelAnswer = new JSONObject(HandleMessageUtils.handleSyncMessage("getChannel", ""));
        assertEquals(configAttr("channelId"), channelAnswer.getString("result"));
        // Lifecycle methods, release, getInstance, unknown names and an empty name each get
        // unknown_method instead of being called.
        for (String refused : new String[] {"onActivityPause", "release", "getInstance", "noSuchMethod", ""}) {
            assertEquals(refused, status("unknown_method"), HandleMessageUtils.invokeSdk("{\"method\":\"" + refused + "\"}"));
        }
        assertEquals(status("unknown_method"), HandleMessageUtils.handleSyncMessage("onAccountChange", "{}"));
        // Malformed JSON fails with the failed status both through invokeSdk directly and through
        // the sync route.
        assertEquals(status("failed"), HandleMessageUtils.invokeSdk("{not json"));
        assertEquals(status("failed"), HandleMessageUtils.handleSyncMessage("invokeSdk", "[1"));
        GalvolinPlatform.getInstance(); // nothing above released the SDK
    }
}
