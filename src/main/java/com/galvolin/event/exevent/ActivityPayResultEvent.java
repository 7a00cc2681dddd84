package com.galvolin.event.exevent;

import com.galvolin.event.Event;

/**
 * Result sent by the payment screen. Result code: 0 ok, 1 failed, 4 processing, 5 cancel.
 */
public class ActivityPayResultEvent extends Event {

	private final int resultCode;
	private final String orderId;
	private final String productId;

	public ActivityPayResultEvent(int resultCode, String orderId, String productId) {
		this.resultCode = resultCode;
		this.orderId = orderId;
		this.productId = productId;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getProductId() {
		return productId;
	}
}
