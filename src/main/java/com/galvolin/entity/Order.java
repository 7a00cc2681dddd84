/*
 * Extends a payment request with the order fields the payment flow fills in later: order id,
 * payment type, sum paid, pay way, and created and updated times. The copy constructor takes over
 * the request's product, user, server and amount fields, while the order-specific fields keep
 * their defaults until they are set. Timestamps are stored as integer seconds and rendered as GMT
 * date strings.
 */
package com.galvolin.entity;

import com.galvolin.manager.PaymentManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Order extends PaymentManager.PaymentRequest {

	public static final int CREATE_ORDER_FAILED = 1;
	public static final int PAY_CANCEL = 2;
	public static final int PAY_FAILED = 3;
	public static final int UPDATE_FAILED = 4;
	public static final int CHECK_FAILED = 5;


	public Order() {
	}

	private String orderId;
	private int paymentType;
	private double paySum;

	// 订单的创建时间，利用Unix时间戳计数示（秒）
	private int createdAt = 0;
	// 订单的更新时间，Unix时间戳（秒）
	private int updatedAt = 0;

	private String payWay;

	/**
	 * Leaves orderId, paymentType, paySum, payWay and both timestamps at their defaults.
	 */
	public Order(PaymentManager.PaymentRequest pr) {
		this.setAmount(pr.getAmount());
		this.setCurrency(pr.getCurrency());
		this.setGameUserId(pr.getGameUserId());
		this.setGameUsername(pr.getGameUsername());
		this.setGameUserLevel(pr.getGameUserLevel());
		this.setGameCoinAmount(pr.getGameCoinAmount());
		this.setProductDescription(pr.getProductDescription());
		this.setProductType(pr.getProductType());
		this.setProductId(pr.getProductId());
		this.setProductName(pr.getProductName());
		this.setServerId(pr.getServerId());
		this.setServerName(pr.getServerName());
		this.setCount(pr.getCount());
	}

	private String timeStamp2Date(int timeStamp) {
		// Multiplying by 1000L widens the value to long before the product; 1500000000 * 1000
		// would overflow an int.
		Date date = new Date(timeStamp * 1000L);
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// The fixed GMT zone and US locale make the string independent of device settings; a zero
		// timestamp gives 1970-01-01 00:00:00.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/*
	 * Get & Set
	 */
	public int getCreatedAt() {
		return createdAt;
	}

	public String getCreatedDate() {
		return timeStamp2Date(createdAt);
	}

	public String getOrderId() {
		return orderId;
	}

	public double getPaySum() {
		return paySum;
	}

	public String getPayWay() {
		return payWay;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public int getUpdatedAt() {
		return updatedAt;
	}

	public String getUpdatedDate() {
		return timeStamp2Date(updatedAt);
	}

	public void setCreatedAt(int createdAt) {
		this.createdAt = createdAt;
	}

	public void setOrderId(String id) {
		this.orderId = id;
	}

	public void setPaySum(double paySum) {
		this.paySum = paySum;
	}

	public void setPayWay(String payWay) {
		this.payWay = payWay;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setUpdatedAt(int updatedAt) {
		this.updatedAt = updatedAt;
	}

}
