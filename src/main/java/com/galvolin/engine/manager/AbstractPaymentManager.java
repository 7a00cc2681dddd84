package com.galvolin.engine.manager;

import android.app.Activity;
import android.text.TextUtils;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.event.PaymentEvent;
import com.galvolin.event.handler.PaymentHandler;
import com.galvolin.manager.PaymentManager;
import com.galvolin.manager.TrackManager;
import com.galvolin.network.UpdateOrderRequest;
import com.galvolin.utils.Debug;

import java.lang.ref.SoftReference;

/**
 * Keeps the calling activity, registers the caller's handler and leaves the order to doPay.
 * The notify methods send the result as a PaymentEvent (codes in {@link PaymentEvent}); success
 * and cancel of a known order are also reported to the server.
 */
public abstract class AbstractPaymentManager implements PaymentManager {

	protected SoftReference<Activity> activityRef;

	protected Activity getActivityContext() {
		return activityRef == null ? null : activityRef.get();
	}

	protected abstract void doPay(PaymentManager.PaymentRequest request);

	@Override
	public void requestPay(Activity activity, PaymentManager.PaymentRequest request, PaymentHandler handler) {
		activityRef = new SoftReference<Activity>(activity);
		if (handler != null) {
			GalvolinController.getInstance().getEventManager().registerEventHandler(handler);
		}
		doPay(request);
	}

	/**
	 * Paid: the order is reported as SUCCESS, FINISH_ORDER starts the order status checks, and the
	 * game gets PaymentEvent 0.
	 */
	protected void notifyPaySuccess(String orderId, String productId) {
		updateOrder(orderId, UpdateOrderRequest.SUCCESS);
		GalvolinController.getInstance().getTrackManager().trackEvent(
				new TrackManager.TrackEvent("FINISH_ORDER").setExtraParams("orderId", orderId));
		dispatch(new PaymentEvent(0, orderId, productId));
	}

	protected void notifyCancelPay(String orderId) {
		updateOrder(orderId, UpdateOrderRequest.CANCEL);
		dispatch(new PaymentEvent(1, orderId, null));
	}

	protected void notifyPayFailed() {
		dispatch(new PaymentEvent(2, null, null));
	}

	protected void notifyUserTokenUnavailable() {
		dispatch(new PaymentEvent(3, null, null));
	}

	/**
	 * The payment is still being processed. PaymentHandler has no callback for it.
	 */
	protected void notifyPayProcessing() {
		dispatch(new PaymentEvent(4, null, null));
	}

	private void dispatch(PaymentEvent event) {
		GalvolinController.getInstance().getEventManager().dispatchEvent(event);
	}

	/**
	 * Reports the order outcome to the server; the reply is only logged. Without an order id
	 * (e.g. the payment screen closed before an order page loaded) nothing is sent.
	 */
	private void updateOrder(final String orderId, int status) {
		if (TextUtils.isEmpty(orderId)) {
			return;
		}
		new UpdateOrderRequest(orderId, status) {

			@Override
			protected void onUpdateOrderFailed(int code, String msg) {
				Debug.w("PaymentManager", "update order " + orderId + " failed: " + code + " " + msg);
			}

			@Override
			protected void onUpdateOrderSuccess() {
				Debug.i("PaymentManager", "update order " + orderId + " success");
			}
		}.connect();
	}
}
