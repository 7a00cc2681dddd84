package com.galvolin.event.handler;

import com.galvolin.event.Handle;
import com.galvolin.event.PaymentEvent;

/**
 * Base Class of {@link com.galvolin.event.PaymentEvent} Handler.
 */
public abstract class PaymentHandler implements OnceEventHandler {
	/**
	 * Result 0 passes the event, 1 means the user cancelled, 2 a failed payment, 3 an unavailable
	 * user token and 5 a server error. Result 4 (processing) and other results call nothing.
	 */
	@Handle(PaymentEvent.class)
	private void onPayment0(PaymentEvent event) {
		switch (event.getResult()) {
		case 0:
			onPaymentSuccess(event);
			break;
		case 1:
			onUserCancel();
			break;
		case 2:
			onPaymentFailed();
			break;
		case 3:
			onUserTokenUnavailable();
			break;
		case 5:
			onServerError();
			break;
		}
	}

	protected abstract void onPaymentSuccess(PaymentEvent event);

	protected abstract void onUserCancel();

	protected abstract void onPaymentFailed();

	protected abstract void onUserTokenUnavailable();

	protected abstract void onServerError();
}
