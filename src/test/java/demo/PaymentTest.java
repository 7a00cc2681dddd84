/*
 * Checks the payment path from a pay request, through order creation on the test server and the
 * pay screen's web page, to what the game's handler or JS hears and what is reported to the server
 * and the trackers. Tests log in as a guest and ask for a payment either through the platform's
 * requestPay with a PayResult or through the JS bridge. They then catch the pay screen's intent
 * and build the screen themselves. The page's script is not run: tests call the js2java object
 * with the JSON the page would send. Server flags and tokens changed for a case are reset in
 * finally blocks.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.engine.track.OrderStatusCheckTask;
import com.galvolin.engine.track.TrackManagerImpl;
import com.galvolin.entity.User;
import com.galvolin.event.PaymentEvent;
import com.galvolin.event.handler.PaymentHandler;
import com.galvolin.manager.PaymentManager;
import com.galvolin.manager.TrackManager;
import com.galvolin.ui.IdentityAuthenticationActivity;
import com.galvolin.ui.TouristsBindActivity;
import com.galvolin.ui.pay.PayActivity;
import com.galvolin.utils.TR;
import com.milevio.ads.track.RecordTracker;
import com.tianci.xingkong.R;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

import layaair.game.Market.GameEngine;
import layaair.game.browser.ExportJavaFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class PaymentTest extends AppTestBase {

    /** Records what the SDK tells the game about a payment (the handler runs on network threads). */
    static class PayResult extends PaymentHandler {
        /**
         * Volatile makes each write visible to the test thread's polling loops without locking.
         */
        volatile String outcome;
        /**
         * Holds the whole event so tests can check its order and product ids.
         */
        volatile PaymentEvent success;

        @Override
        protected void onPaymentSuccess(PaymentEvent event) {
            success = event;
            outcome = "success";
        }

        @Override
        protected void onUserCancel() {
            outcome = "cancel";
        }

        @Override
        protected void onPaymentFailed() {
            outcome = "failed";
        }

        @Override
        protected void onUserTokenUnavailable() {
            outcome = "token_unavailable";
        }

        @Override
        protected void onServerError() {
            outcome = "server_error";
        }
    }

    /**
     * Every payment request uses the same product, role and server; only the amount varies, so a
     * test can ask for a zero amount.
     */
    private static PaymentManager.PaymentRequest request(float amount) {
        PaymentManager.PaymentRequest r = new PaymentManager.PaymentRequest();
        r.setProductId("gem_60");
        r.setProductName("60 宝石");
        r.setAmount(amount);
        r.setCount(1);
        r.setCurrency("cny");
        r.setGameUserId("role-7");
        r.setServerId("s1");
        r.setServerName("一区");
        return r;
    }

    /**
     * The JS path's payload: a smaller product with an integer amount and no currency or count
     * fields.
     */
    private static final String JS_PAY = "{\"product_id\":\"gem_6\",\"product_name\":\"6 宝石\",\"amount\":6,"
            + "\"game_user_id\":\"role-7\",\"server_id\":\"s1\"}";

    /** Waits until the SDK starts the pay screen from the game's activity; returns its intent. */
    private static Intent payIntent(MainActivity activity) {
        // getNextStartedActivity consumes each start it returns, so starts of other screens are
        // skipped until the pay screen appears; the match is kept in a one-element array the
        // lambda can write to.
        Intent[] found = new Intent[1];
        waitFor("pay screen", () -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            if (i != null && PayActivity.class.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the pay screen, which fetches its page from the stand-in; returns the page's text. */
    private static String openPage(Intent intent, PayActivity[] screen) {
        // The pay screen fetches its page from the server and loads it as data with a base URL,
        // which the WebView shadow records.
        screen[0] = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        WebView web = screen[0].findViewById(TR.id.gg_webview_payment);
        waitFor("pay page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The JS interface object the pay screen gave its page. */
    private static PayActivity js2java(PayActivity screen) {
        WebView web = screen.findViewById(TR.id.gg_webview_payment);
        // The screen registers itself as the page's js2java interface, so the object can be cast
        // back to PayActivity.
        return (PayActivity) shadowOf(web).getJavascriptInterface("js2java");
    }

    /** The last pay answer pushed to JS, or null. */
    private static JSONObject jsPay() throws Exception {
        JSONObject last = null;
        // Scans all pushes so the latest pay answer wins; null means no pay answer was pushed.
        for (String[] call : ExportJavaFunction.calls) {
            if ("pay".equals(call[1])) last = new JSONObject(call[2]);
        }
        return last;
    }

    private static long createOrderRequests() {
        return server.requests().stream().filter(r -> r.path.equals("/api/pay/create_order")).count();
    }

    private static boolean tracked(String name) {
        // RecordTracker.events holds the events the trackers received, in order.
        for (TrackManager.TrackEvent e : RecordTracker.events) {
            if (e.getEventName().equals(name)) return true;
        }
        return false;
    }

    @Test
    public void paySuccessReachesGameAndTrackers() throws Exception {
        MainActivity activity = startAndAgree();
        User user = loginAsGuest(activity);
        // Cleared so the tracker checks below see only this payment's events.
        RecordTracker.events.clear();
        PayResult result = new PayResult();
        GalvolinPlatform.requestPay(activity, request(6f), result);
        Intent intent = payIntent(activity);
        String orderId = intent.getStringExtra("orderId");
        StandInServer.Order order = server.orders.get(orderId);
        assertEquals(user.getUserId(), order.userId);
        Map<String, String> sent = order.params;
        assertEquals("gem_60", sent.get("product_id"));
        // The float amount 6f is sent as its Java string form, 6.0.
        assertEquals("6.0", sent.get("amount"));
        assertEquals("role-7", sent.get("game_user_id"));
        // The serverId set on the request goes out under game_server_id.
        assertEquals("s1", sent.get("game_server_id"));
        waitFor("CREATE_ORDER", () -> tracked("CREATE_ORDER"));

        // Marking the order paid first makes the page the server returns report it as paid.
        server.markOrderPaid(orderId);
        PayActivity[] screen = new PayActivity[1];
        String page = openPage(intent, screen);
        // act for the page's own script: it reports the paid order
        js2java(screen[0]).payResult(page.substring(page.indexOf("payResult('") + 11, page.indexOf("')</script>")));
        waitFor("success", () -> result.success != null);
        assertEquals(orderId, result.success.getOrderId());
        assertEquals("gem_60", result.success.getProductId());
        assertTrue(screen[0].isFinishing());
        // The order's status is reported to the server on another thread, so it is polled.
        waitFor("order reported paid", () -> "3".equals(order.reportedStatus));
        assertTrue(tracked("FINISH_ORDER"));

        // FINISH_ORDER queued the first status check a minute ahead on the tracker's DelayQueue,
        // whose thread waits in real time: put the same check back due now for that thread to run.
        Field f = TrackManagerImpl.class.getDeclaredField("delayQueue");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        DelayQueue<OrderStatusCheckTask> queue = (DelayQueue<OrderStatusCheckTask>) f.get(GalvolinController.getInstance().getTrackManager());
        OrderStatusCheckTask check = queue.peek();
        assertEquals(orderId, check.getOrderId());
        // Counter 1 and a delay above 50 seconds identify the first scheduled check.
        assertEquals(1, check.getCounter());
        assertTrue(check.getDelay(TimeUnit.SECONDS) > 50);
        queue.remove(check);
        // The replacement keeps the order id and counter 1 but has a zero delay, so the queue's
        // thread takes it at once.
        queue.put(new OrderStatusCheckTask(orderId, 1, 0, TimeUnit.SECONDS));
        waitFor("PURCHASE", () -> tracked("PURCHASE"));
        // The purchase is the last event recorded, and it carries the product and amount.
        TrackManager.TrackEvent purchase = RecordTracker.events.get(RecordTracker.events.size() - 1);
        assertEquals("gem_60", purchase.getExtraParam("product_id"));
        assertEquals("6.0", purchase.getExtraParam("amount"));
    }

    @Test
    public void pageOutcomesReachJs() throws Exception {
        MainActivity activity = startAndAgree();
        loginAsGuest(activity);
        // ret as the page reports it → what JS is told (processing has no answer)
        String[][] cases = {{"5", "cancel", "2"}, {"1", "failed", null}, {"4", null, null}, {"close", "cancel", null}};
        for (String[] c : cases) {
            // Each case clears the pushes so jsPay sees only its own answer.
            ExportJavaFunction.calls.clear();
            HandleMessageUtils.pay(JS_PAY);
            Intent intent = payIntent(activity);
            String orderId = intent.getStringExtra("orderId");
            PayActivity[] screen = new PayActivity[1];
            String page = openPage(intent, screen);
            // The page names the order it is for.
            assertTrue(page.contains(orderId));
            // The close case uses the page's close call instead of a result.
            if (c[0].equals("close")) js2java(screen[0]).closeDialog();
            else js2java(screen[0]).payResult("{\"ret\":" + c[0] + ",\"orderId\":\"" + orderId + "\"}");
            idle();
            assertTrue(screen[0].isFinishing());
            if (c[1] == null) assertNull(jsPay());
            else assertEquals(c[0], c[1], jsPay().getString("status"));
            // Where a status is expected it reaches the server on another thread and is polled;
            // otherwise the order must have no reported status.
            if (c[2] != null) waitFor("order reported", () -> c[2].equals(server.orders.get(orderId).reportedStatus));
            else assertNull(server.orders.get(orderId).reportedStatus);
        }
    }

    @Test
    public void createOrderRefusals() throws Exception {
        MainActivity activity = startAndAgree();
        User user = loginAsGuest(activity);
        // Baseline order count; none of the refusals below may add an order.
        int orders = server.orders.size();
        Object[][] cases = {{"identity", "支付前请先完成实名认证", IdentityAuthenticationActivity.class},
                {"bind", "游客账号请先绑定手机号", TouristsBindActivity.class}};
        for (Object[] c : cases) {
            try {
                // Exactly one of the two server flags is set per case, and both are cleared in
                // finally so a failed case cannot leak into the next.
                server.payNeedsIdentity = c[0].equals("identity");
                server.guestPayNeedsBind = c[0].equals("bind");
                PayResult result = new PayResult();
                GalvolinPlatform.requestPay(activity, request(6f), result);
                waitFor("refusal", () -> result.outcome != null);
                // The handler is told failed, while the dialog gives the reason.
                assertEquals("failed", result.outcome);
                waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                        && c[1].equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
                // Accepting the dialog opens the screen that resolves the refusal, with its return
                // button enabled.
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                assertEquals(((Class<?>) c[2]).getName(), next.getComponent().getClassName());
                assertTrue(next.getBooleanExtra("openReturnButton", false));
            } finally {
                server.payNeedsIdentity = false;
                server.guestPayNeedsBind = false;
            }
        }
        StandInServer.User account = server.users.get(user.getUserId());
        String token = account.token;
        PayResult expired = new PayResult();
        try {
            // A token the server does not hold makes it refuse the order with a token error; the
            // real token is put back in finally so later steps still work.
            account.token = "expired";
            GalvolinPlatform.requestPay(activity, request(6f), expired);
            waitFor("token refusal", () -> expired.outcome != null);
        } finally {
            account.token = token;
        }
        assertEquals("token_unavailable", expired.outcome);
        PayResult zero = new PayResult();
        // A zero amount is refused by the SDK with a toast.
        GalvolinPlatform.requestPay(activity, request(0f), zero);
        waitFor("refusal", () -> zero.outcome != null);
        assertEquals("failed", zero.outcome);
        waitFor("toast", () -> "金额无效".equals(ShadowToast.getTextOfLatestToast()));
        // None of the refused requests made an order.
        assertEquals(orders, server.orders.size());
    }

    @Test
    public void jsPayRefusedWithoutOrderAndOwnedProductsUnsupported() throws Exception {
        MainActivity activity = startAndAgree();
        loginAsGuest(activity);
        long requests = createOrderRequests();
        // Cut-off JSON cannot be parsed, and the JS answer is failed.
        HandleMessageUtils.pay("{\"product_id\":");
        idle();
        assertEquals("failed", jsPay().getString("status"));
        ExportJavaFunction.calls.clear();
        // With the game's activity finishing, a well-formed JS pay request also fails.
        activity.finish(); // the game's activity is going away
        HandleMessageUtils.pay(JS_PAY);
        idle();
        assertEquals("failed", jsPay().getString("status"));
        // Neither failure reached order creation.
        assertEquals(requests, createOrderRequests());

        Object[] owned = new Object[2];
        // The callback has run by the time requestOwnedProducts returns, since its values are read
        // right after the call with no wait.
        GalvolinPlatform.requestOwnedProducts((code, message) -> {
            owned[0] = code;
            owned[1] = message;
        });
        assertEquals(-1, owned[0]);
        assertEquals("this channel not support", owned[1]);
    }
}
