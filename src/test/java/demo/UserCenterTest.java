/*
 * Exercises what the app shows after start-up and login. This covers the floating button's
 * visibility, dragging, edge snapping, tucking and badge; the user-center, activity and coupon web
 * pages with their JS bridges and load errors; role reports reaching the server; and notice
 * screens built from server notices. Each test drives activities and views directly under
 * Robolectric, waits on requests the shared server has recorded, and idles the main looper before
 * checking results. Server fields and notices a test changes are put back in finally blocks
 * because later tests share the same server.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.event.handler.UserLogoutHandler;
import com.galvolin.ui.IdentityAuthenticationActivity;
import com.galvolin.ui.NotifyActivity;
import com.galvolin.ui.user.OpenActWebActivity;
import com.galvolin.ui.user.OpenCouponInfoWebActivity;
import com.galvolin.ui.user.OriginalUserCenterWebActivity;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import floatwindow.FloatWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class UserCenterTest extends AppTestBase {

    /**
     * Sends one synthetic touch at x, y, stamped with the current uptime as both down time and
     * event time. Recycling returns the event to its pool once dispatch has returned.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The float window's own view as the window manager holds it, and its placement there. */
    private static View floatView() {
        return FloatWindow.getInstance().getContentView().getRootView();
    }

    private static WindowManager.LayoutParams floatParams() {
        // The cast holds because the root view of a window added through the window manager
        // carries WindowManager.LayoutParams. The params are read fresh after each gesture to see
        // where the window moved.
        return (WindowManager.LayoutParams) floatView().getLayoutParams();
    }

    @Test
    public void floatWindowFollowsSessionFocusDragsTucksBadgesAndOpensUserCenter() throws Exception {
        MainActivity activity = startAndAgree();
        // The unread notice gives the badge something to show. Its id is kept so finally can
        // remove it, since the server outlives this test.
        int noticeId = server.addNotice(31, new JSONObject().put("subject", "unread"));
        try {
            loginAsGuest(activity);
            FloatWindow window = FloatWindow.getInstance();
            View badge = window.getContentView().findViewById(TR.id.gg_iv_msg);
            waitFor("float window with badge", () -> window.isShowing() && badge.getVisibility() == View.VISIBLE);
            // The badge request is made with the logged-in session's token.
            assertTrue(server.lastRequest("/message/api/get-badge-v1").get("token") != null);

            // Losing focus hides the button and regaining focus shows it again. Idling runs the
            // main looper's pending work before each check.
            activity.onWindowFocusChanged(false);
            idle();
            assertFalse(window.isShowing());
            activity.onWindowFocusChanged(true);
            idle();
            assertTrue(window.isShowing());

            // drag to the right half: snaps to the right edge, then tucks to half size after 4 s
            int size = floatParams().width;
            // Three quarters across puts the finger in the right half, e.g. 810 on a
            // 1080-pixel-wide screen.
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels, right = screenWidth * 3 / 4;
            View view = floatView();
            touch(view, MotionEvent.ACTION_DOWN, 20, 200);
            touch(view, MotionEvent.ACTION_MOVE, right, 260);
            // While moving, the button is centred on the finger: x is the finger's x minus half
            // the width, e.g. 810 - 60 = 750 for a 120-pixel button.
            assertEquals(right - size / 2, floatParams().x);
            touch(view, MotionEvent.ACTION_UP, right, 260);
            // On release in the right half it snaps flush to the right edge, x = screenWidth -
            // size, e.g. 1080 - 120 = 960. y keeps the centred finger value, 260 - 60 = 200.
            assertEquals(screenWidth - size, floatParams().x);
            assertEquals(260 - size / 2, floatParams().y);
            // a level drag follows the finger too
            touch(view, MotionEvent.ACTION_DOWN, right, 260);
            touch(view, MotionEvent.ACTION_MOVE, right + 40, 260);
            assertEquals(right + 40 - size / 2, floatParams().x);
            touch(view, MotionEvent.ACTION_UP, right + 40, 260);
            assertEquals(screenWidth - size, floatParams().x);
            // Advancing the looper clock by 4 s fires the delayed tuck. The width halves and x
            // moves so the half button stays against the right edge, e.g. 1080 - 60 = 1020.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(size / 2, floatParams().width);
            assertEquals(screenWidth - size / 2, floatParams().x);

            // a tap on the tucked button restores it, the next tap opens the user center
            touch(floatView(), MotionEvent.ACTION_DOWN, 300, 200);
            touch(floatView(), MotionEvent.ACTION_UP, 300, 200);
            assertEquals(size, floatParams().width);
            // The first tap only restores the full size; no activity is started yet.
            assertNull(shadowOf(activity).getNextStartedActivity());
            touch(floatView(), MotionEvent.ACTION_DOWN, 300, 200);
            touch(floatView(), MotionEvent.ACTION_UP, 300, 200);
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(OriginalUserCenterWebActivity.class.getName(), open.getComponent().getClassName());
            // Opening the user center clears the badge once the main looper has run.
            idle();
            assertEquals(View.GONE, badge.getVisibility());

            // Empty callbacks suffice, since only the button's hiding on logout is checked.
            GalvolinPlatform.requestLogout(new UserLogoutHandler() {
                @Override
                protected void onLogoutSuccess(User user) {
                }

                @Override
                protected void onUserNotLogin() {
                }
            });
            waitFor("hidden on logout", () -> !window.isShowing());
            // After logout, regained focus no longer shows the button, so showing depends on a
            // logged-in session as well as on focus.
            GalvolinPlatform.onWindowFocusChanged(true);
            idle();
            assertFalse(window.isShowing());
        } finally {
            // The server's monitor is held while its notice list changes, as removeNotices does.
            synchronized (server) {
                server.notices.removeIf(n -> n.json.optInt("id") == noticeId);
            }
        }
    }

    /** Reports the game role as the game's JS does and waits until the stand-in holds it. */
    private static void reportRole(User user, String type, String gameUserId) {
        // Builds the role JSON by string concatenation, so type and gameUserId must hold no quotes
        // or backslashes. The name, server id and server name are always hero, s1 and one.
        HandleMessageUtils.reportUser("{\"type\":\"" + type + "\",\"game_user_id\":\"" + gameUserId
                + "\",\"game_user_name\":\"hero\",\"game_server_id\":\"s1\",\"game_server_name\":\"one\"}");
        // Waits on both upload_type and game_user_id, so an earlier report of the same type for
        // another role does not end the wait.
        waitFor("set_game_info", () -> type.equals(server.users.get(user.getUserId()).gameInfo.get("upload_type"))
                && gameUserId.equals(server.users.get(user.getUserId()).gameInfo.get("game_user_id")));
    }

    /**
     * Takes the next intent started from `from`, which Robolectric removes from its list, and
     * checks that it targets cls. It then builds and sets up that activity from the intent. If
     * nothing was started, the null intent makes the class-name read throw.
     */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void userCenterOpensAtRouteGivesPageInfoAndCloses() throws Exception {
        MainActivity activity = startAndAgree();
        User user = loginAsGuest(activity);
        reportRole(user, "EnterServer", "role-77");
        // openActInfo starts the user center with a route, and the loaded URL ends with that
        // route.
        GalvolinPlatform.openActInfo(activity, "coupon");
        OriginalUserCenterWebActivity center = open(activity, OriginalUserCenterWebActivity.class);
        WebView web = center.findViewById(TR.id.gg_webview_user_center);
        waitFor("profile url", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("user_id=" + user.getUserId()) && url.endsWith("route=coupon"));
        // The profile request carries the role reported above, so reportRole must run before the
        // user center opens.
        assertEquals("role-77", server.lastRequest("/api/usercenter/profilev1").get("game_user_id"));

        // the page starts loading, then asks the bridge for its info
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        // an image of the page failing leaves the page and asks nothing
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(web).getWebViewClient().onReceivedError(web, failed(false), null);
        // A failure that is not for the main frame leaves both the loaded URL and the latest
        // dialog as they were.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        // The activity itself is registered as the js2java interface, so its public methods are
        // what the page calls.
        OriginalUserCenterWebActivity bridge = (OriginalUserCenterWebActivity) shadowOf(web).getJavascriptInterface("js2java");
        // For the page just started, getInfo returns the user id, token, reported role, server
        // name and a non-empty device id.
        JSONObject info = new JSONObject(bridge.getInfo());
        assertEquals(user.getUserId(), info.getString("user_id"));
        assertEquals(user.getToken(), info.getString("login_token"));
        assertEquals("role-77", info.getString("game_user_id"));
        assertEquals("one", info.getString("game_server_name"));
        assertFalse(info.getString("udid").isEmpty());
        // a page from another host gets nothing
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://elsewhere.test/x", null);
        assertEquals("{}", bridge.getInfo());

        // Counted before closing, so the badge refresh that close_window triggers shows as a
        // larger count.
        int badges = countRequests("/message/api/get-badge-v1");
        bridge.close_window();
        assertTrue(center.isFinishing());
        waitFor("badge refresh", () -> countRequests("/message/api/get-badge-v1") > badges);

        // with no network the profile request fails with no msg: the user center still closes
        NetworkInfo network = setNetwork(null);
        try {
            GalvolinPlatform.openActInfo(activity, "coupon");
            OriginalUserCenterWebActivity offline = open(activity, OriginalUserCenterWebActivity.class);
            waitFor("user center closes", offline::isFinishing);
        } finally {
            setNetwork(network);
        }
    }

    /**
     * Counts every recorded request whose path matches exactly; returns 0 if none.
     */
    private static int countRequests(String path) {
        int n = 0;
        for (StandInServer.Request r : server.requests()) if (r.path.equals(path)) n++;
        return n;
    }

    @Test
    public void activityPageHandsProductToGameAndCouponPageShowsServerHtml() throws Exception {
        MainActivity activity = startAndAgree();
        User user = loginAsGuest(activity);
        // A one-element-per-value array lets the lambda callback store results that the test reads
        // afterwards.
        String[] product = new String[2];
        GalvolinPlatform.getActProductInfo(activity, "role-8", "s8", (id, name) -> {
            product[0] = id;
            product[1] = name;
        });
        OpenActWebActivity act = open(activity, OpenActWebActivity.class);
        WebView web = act.findViewById(TR.id.gg_webview_coupon_info);
        waitFor("activity url", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The role and server given to getActProductInfo follow the user id in the page's query
        // string.
        assertTrue(url.contains("user_id=" + user.getUserId() + "&game_user_id=role-8&game_server_id=s8"));
        // an image failing asks nothing; the page failing asks, and retry loads the page again
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(web).getWebViewClient().onReceivedError(web, failed(false), null);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        // A main-frame failure shows a dialog whose positive button reloads the same URL.
        shadowOf(web).getWebViewClient().onReceivedError(web, failed(true), null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        ((OpenActWebActivity) shadowOf(web).getJavascriptInterface("js2java")).getProductInfo("p100", "月卡");
        // Handing the product to the game fires the callback with the id and name, then finishes
        // the activity page.
        assertEquals("p100", product[0]);
        assertEquals("月卡", product[1]);
        assertTrue(act.isFinishing());

        // The coupon count from the server appears in HTML that the page shows through
        // loadDataWithBaseURL rather than by loading a URL.
        server.couponCount = 3;
        try {
            Intent intent = new Intent(activity, OpenCouponInfoWebActivity.class).putExtra("gameUserId", "role-8").putExtra("serverId", "s8");
            OpenCouponInfoWebActivity coupon = Robolectric.buildActivity(OpenCouponInfoWebActivity.class, intent).setup().get();
            WebView page = coupon.findViewById(TR.id.gg_webview_coupon_info);
            waitFor("coupon html", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("可用优惠券 3 张"));
            shown = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(page).getWebViewClient().onReceivedError(page, failed(false), null);
            // The coupon page never loaded a URL, and an image failure does not make it load one.
            assertNull(shadowOf(page).getLastLoadedUrl());
            assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
            // The coupon info request carries the gameUserId extra from the intent.
            assertEquals("role-8", server.lastRequest("/api/coupon/coupon_info").get("game_user_id"));
            coupon.findViewById(TR.id.gg_iv_close).performClick();
            assertTrue(coupon.isFinishing());

            // with no network the coupon request fails with no msg: the page says why and closes
            NetworkInfo network = setNetwork(null);
            try {
                OpenCouponInfoWebActivity offline = Robolectric.buildActivity(OpenCouponInfoWebActivity.class, intent).setup().get();
                waitFor("coupon page closes", offline::isFinishing);
                // With no network the failed request has code -1, which the toast shows.
                assertEquals("未知错误 :-1", ShadowToast.getTextOfLatestToast());
            } finally {
                setNetwork(network);
            }
        } finally {
            server.couponCount = 0;
        }
    }

    /** What the WebView reports failing: the page itself, or an image of it. */
    private static WebResourceRequest failed(boolean mainFrame) {
        // The URL is always the same image address, so the two cases differ only in
        // isForMainFrame.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://test.galvolin.test/icon.png"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void webPagesClosedBeforeTheServerAnswersStayClosed() throws Exception {
        MainActivity activity = startAndAgree();
        // nobody logged in: the user center says so and closes
        GalvolinPlatform.openActInfo(activity, "coupon");
        assertTrue(open(activity, OriginalUserCenterWebActivity.class).isFinishing());
        loginAsGuest(activity);
        // One request path for each page built below; each is counted first so that page's own
        // request can be seen arriving later.
        String[] paths = {"/api/usercenter/profilev1", "/api/coupon/open_activity", "/api/coupon/coupon_info"};
        int[] before = new int[paths.length];
        for (int i = 0; i < paths.length; i++) before[i] = countRequests(paths[i]);
        synchronized (server) { // the server answers only after the pages are gone
            for (Class<? extends Activity> cls : Arrays.asList(OriginalUserCenterWebActivity.class, OpenActWebActivity.class, OpenCouponInfoWebActivity.class)) {
                // Each page is set up, which sends its request, and is then backed out and
                // destroyed while the server is still blocked on its lock.
                ActivityController<? extends Activity> page = Robolectric.buildActivity(cls, new Intent(activity, cls)).setup();
                page.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                assertTrue(page.get().isFinishing());
                // Driving the lifecycle through destroy makes each page fully gone before any
                // answer arrives, which is the case under test.
                page.pause().stop().destroy();
            }
        }
        // Once the lock is released, each page's request is recorded. The answers then reach pages
        // already destroyed, and the test passes if nothing fails on the way.
        waitFor("the answers", () -> countRequests(paths[0]) > before[0] && countRequests(paths[1]) > before[1] && countRequests(paths[2]) > before[2]);
        awaitAnswers();
    }

    @Test
    public void reportUserReachesServerAndEnterServerCheckShowsIconWhenSupported() throws Exception {
        MainActivity activity = startAndAgree();
        User user = loginAsGuest(activity);
        View badge = FloatWindow.getInstance().getContentView().findViewById(TR.id.gg_iv_msg);
        // One lottery on the server gives check_activity a result that turns the badge view on.
        server.lotteryCount = 1;
        try {
            // the shipped config does not turn the check on
            reportRole(user, "EnterServer", "role-1");
            assertEquals("hero", server.users.get(user.getUserId()).gameInfo.get("game_user_name"));
            assertNull(server.lastRequest("/api/coupon/check_activity"));
            // Turns the check on at runtime through the static config's extra attributes.
            GalvolinPlatform.getInstance().getStaticConfig().setExtraAttribute("isSupportCheckActivity", "true");
            // Only EnterServer reports trigger the check, so this LevelUp report still sends none.
            reportRole(user, "LevelUp", "role-2");
            assertNull(server.lastRequest("/api/coupon/check_activity"));
            reportRole(user, "EnterServer", "role-3");
            waitFor("activity icon", () -> badge.getVisibility() == View.VISIBLE);
            assertEquals("role-3", server.lastRequest("/api/coupon/check_activity").get("game_user_id"));
            FloatWindow window = FloatWindow.getInstance();
            assertTrue(window.isShowing());
            // release hides the floating button.
            GalvolinPlatform.release();
            assertFalse(window.isShowing());
        } finally {
            server.lotteryCount = 0;
        }
    }

    /**
     * Builds a notice body. content is the subject with a fixed suffix, and the button name is
     * fixed.
     */
    private static JSONObject notice(String action, String subject, String url, boolean report, boolean cancelable) throws Exception {
        return new JSONObject().put("subject", subject).put("content", subject + "内容").put("url", url).put("report", report)
                .put("cancelable", cancelable).put("action", action).put("btn_name", "前往");
    }

    /**
     * Removes, under the server's lock, every notice with each given id; ids not present are
     * ignored.
     */
    private static void removeNotices(int... ids) {
        synchronized (server) {
            for (int id : ids) server.notices.removeIf(n -> n.json.optInt("id") == id);
        }
    }

    /**
     * Drains started intents until one targets NotifyActivity, then builds that screen from it.
     * Intents for other activities met on the way are consumed and lost. The array lets the lambda
     * keep the match.
     */
    private static NotifyActivity openNotify(Activity from) {
        Intent[] found = new Intent[1];
        waitFor("notice screen", () -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && NotifyActivity.class.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        });
        return Robolectric.buildActivity(NotifyActivity.class, found[0]).setup().get();
    }

    @Test
    public void noticesAfterPrivacyConsentShowPagesReportAndAct() throws Exception {
        // Both notices go under the same key, so one screen shows them as two pages.
        int text = server.addNotice(15, notice("text", "公告", "", true, true));
        int redirect = server.addNotice(15, notice("redirect", "新版", "http://dl.galvolin.test/app", false, true));
        try {
            MainActivity activity = startAndAgree();
            NotifyActivity notify = openNotify(activity);
            ViewPager pager = notify.findViewById(TR.id.gg_vp);
            assertEquals(2, pager.getAdapter().getCount());
            assertEquals(2, ((ViewGroup) notify.findViewById(TR.id.gg_indicator)).getChildCount());
            // Only the first notice has report set, so the report-event request carries its id.
            waitFor("report of the first notice", () -> server.lastRequest("/message/api/report-event") != null
                    && String.valueOf(text).equals(server.lastRequest("/message/api/report-event").get("event_id")));

            pager.setCurrentItem(1);
            idle();
            View page = null;
            // The redirect page is found by its title among the fragments the pager created.
            for (Fragment f : notify.getSupportFragmentManager().getFragments()) {
                if ("新版".equals(((TextView) f.getView().findViewById(TR.id.gg_tv_title)).getText().toString())) page = f.getView();
            }
            // A redirect notice's button opens its url with ACTION_VIEW.
            page.findViewById(TR.id.gg_btn_confirm).performClick();
            Intent browse = shadowOf(notify).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals("http://dl.galvolin.test/app", browse.getDataString());

            View close = notify.findViewById(TR.id.gg_btn_close);
            ((ViewGroup) close.getParent()).getChildAt(1).performClick(); // the screen's own confirm
            assertTrue(notify.isFinishing());
            idle();
            // Closing this cancelable notice leaves the host activity running, unlike the
            // non-cancelable case.
            assertFalse(activity.isFinishing());
        } finally {
            removeNotices(text, redirect);
        }
    }

    @Test
    public void nonCancelableNoticeAfterIdentityVerificationEndsHostAndNoNoticeOpensNothing() throws Exception {
        MainActivity activity = startAndAgree();
        User user = loginAsGuest(activity);
        // The notice under key 10 is not cancelable and is the one fetched after identity
        // verification below.
        int id = server.addNotice(10, notice("text", "实名完成", "", false, false));
        try {
            IdentityAuthenticationActivity identity = Robolectric.buildActivity(IdentityAuthenticationActivity.class).setup().get();
            ((EditText) identity.findViewById(TR.id.gg_et_identity_authentication_username)).setText("张三");
            ((EditText) identity.findViewById(TR.id.gg_et_identity_authentication_id)).setText("11010519491231002X");
            // Submitting verification leads the app to request the notice with the user's token.
            identity.findViewById(TR.id.gg_btn_identity_authentication).performClick();
            NotifyActivity notify = openNotify(activity);
            assertEquals(user.getToken(), server.lastRequest("/message/api/get-event").get("token"));
            assertEquals("实名完成内容", ((TextView) notify.findViewById(TR.id.gg_tv_content)).getText().toString());
            // Closing a non-cancelable notice finishes both the notice screen and the host.
            notify.findViewById(TR.id.gg_btn_close).performClick();
            assertTrue(notify.isFinishing());
            idle();
            // requestExitContext finished the host; this test never drives it to onDestroy
            assertTrue(activity.isFinishing());
        } finally {
            removeNotices(id);
        }
        // The debug level is raised so the empty-reply log line is written, and it is restored
        // afterwards.
        int level = Debug.debugLevel;
        Debug.debugLevel = Debug.LEVEL_DEBUG;
        try {
            GalvolinController.getInstance().requestNotify(10);
            waitFor("empty notice reply", () -> logged("requestNotify: no notice"));
        } finally {
            Debug.debugLevel = level;
        }
        // With no notice left under key 10, no notice screen is started.
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noticeWithoutPagesClosesAndPagesSurvivePagingAndRecreation() throws Exception {
        MainActivity activity = startAndAgree();
        String url = "http://test.galvolin.test/notice";
        // A game_event notice whose content is an empty JSON array has no pages.
        int empty = server.addNotice(16, new JSONObject().put("action", "game_event").put("content", "[]"));
        int web = server.addNotice(17, notice("webview", "网页", url, false, true));
        int first = server.addNotice(17, notice("text", "公告一", "", false, true));
        int second = server.addNotice(17, notice("text", "公告二", "", false, true));
        try {
            GalvolinController.getInstance().requestNotify(16);
            assertTrue("a game_event without pages closes the screen", openNotify(activity).isFinishing());

            GalvolinController.getInstance().requestNotify(17);
            // The screen is rebuilt under an ActivityController from the started intent, so it can
            // be recreated later.
            ActivityController<NotifyActivity> screen = Robolectric.buildActivity(NotifyActivity.class, openNotify(activity).getIntent()).setup();
            ViewPager pager = screen.get().findViewById(TR.id.gg_vp);
            // Moving two pages away takes page 0 out of the pager's kept range. Coming back shows
            // whether its web view was destroyed or still holds its URL.
            pager.setCurrentItem(2, false);
            idle();
            pager.setCurrentItem(0, false);
            idle();
            WebView page = page(screen.get(), 0).findViewById(TR.id.gg_webview_notify);
            assertFalse("paged back to a live web page", shadowOf(page).wasDestroyCalled());
            assertEquals(url, shadowOf(page).getLastLoadedUrl());

            // Recreation rebuilds the fragments from saved state; the titles and the web page's
            // URL must survive it.
            screen.recreate();
            idle();
            assertEquals("公告一", ((TextView) page(screen.get(), 1).findViewById(TR.id.gg_tv_title)).getText().toString());
            assertEquals(url, shadowOf((WebView) page(screen.get(), 0).findViewById(TR.id.gg_webview_notify)).getLastLoadedUrl());
        } finally {
            removeNotices(empty, web, first, second);
        }
    }

    private static View page(NotifyActivity notify, int position) {
        // Finds a pager page by the tag FragmentPagerAdapter gives its fragments,
        // android:switcher:<pager id>:<position>. It throws if no fragment carries that tag.
        return notify.getSupportFragmentManager().findFragmentByTag("android:switcher:" + TR.id.gg_vp + ":" + position).getView();
    }
}
