package com.galvolin.event;

/**
 * Payment result for {@link com.galvolin.event.handler.PaymentHandler}. Result: 0 success (with
 * order id and product id), 1 user cancel, 2 failed, 3 user token unavailable, 4 processing (no
 * callback), 5 server error.
 */
public class PaymentEvent extends Event {

	private final int result;
	private final String orderId;
	private final String productId;

	public PaymentEvent(int result, String orderId, String productId) {
		this.result = result;
		this.orderId = orderId;
		this.productId = productId;
	}

	public int getResult() {
		return result;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getProductId() {
		return productId;
	}
}
