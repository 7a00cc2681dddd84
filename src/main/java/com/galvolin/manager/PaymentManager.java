/*
 * Declares how a game starts a payment and how the payment screen's outcome is passed back in.
 * requestPay takes the activity, a PaymentRequest filled through its setters and a PaymentHandler
 * that later receives a PaymentEvent. notifyActivityPayResult takes a result code with the order
 * and product ids.
 */
package com.galvolin.manager;

import android.app.Activity;

import com.galvolin.event.handler.PaymentHandler;

import java.util.Map;

/**
 * Payment requests. Results reach the {@link PaymentHandler} as PaymentEvents.
 */
public interface PaymentManager {

	/**
	 * PaymentHandler is a OnceEventHandler, so the EventManager removes it at the first
	 * PaymentEvent it receives; a result 4 (processing) also removes it though no callback runs,
	 * and each new payment needs a new handler.
	 */
	void requestPay(Activity activity, PaymentRequest request, PaymentHandler handler);

	void notifyActivityPayResult(int responseCode, String orderId, String productId);

	/**
	 * What the game wants to buy. The extra map carries channel-specific values to the order
	 * server.
	 */
	class PaymentRequest {
		/**
		 * CreateOrderRequest sends it as getAmount() + "", so 6.0f goes out as "6.0", not "6".
		 */
		private float amount;
		/**
		 * Also sent as text, so a count that was never set goes out as "0".
		 */
		private int count;
		private String currency;
		private String gameUserId;
		private String gameUsername;
		private String gameUserLevel;
		private String productId;
		private String productName;
		private String productDescription;
		private String productType;
		private String serverId;
		private String serverName;
		private String gameExtra;
		private String gameCoinAmount;
		/**
		 * CreateOrderRequest adds each entry as its own parameter, before the fixed fields; a null
		 * map adds nothing.
		 */
		private Map<String, String> extraMap;

		public float getAmount() {
			return amount;
		}

		public void setAmount(float amount) {
			this.amount = amount;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public String getCurrency() {
			return currency;
		}

		public void setCurrency(String currency) {
			this.currency = currency;
		}

		public String getGameUserId() {
			return gameUserId;
		}

		public void setGameUserId(String gameUserId) {
			this.gameUserId = gameUserId;
		}

		public String getGameUsername() {
			return gameUsername;
		}

		public void setGameUsername(String gameUsername) {
			this.gameUsername = gameUsername;
		}

		public String getGameUserLevel() {
			return gameUserLevel;
		}

		public void setGameUserLevel(String gameUserLevel) {
			this.gameUserLevel = gameUserLevel;
		}

		public String getProductId() {
			return productId;
		}

		public void setProductId(String productId) {
			this.productId = productId;
		}

		public String getProductName() {
			return productName;
		}

		public void setProductName(String productName) {
			this.productName = productName;
		}

		public String getProductDescription() {
			return productDescription;
		}

		public void setProductDescription(String productDescription) {
			this.productDescription = productDescription;
		}

		public String getProductType() {
			return productType;
		}

		public void setProductType(String productType) {
			this.productType = productType;
		}

		public String getServerId() {
			return serverId;
		}

		public void setServerId(String serverId) {
			this.serverId = serverId;
		}

		public String getServerName() {
			return serverName;
		}

		public void setServerName(String serverName) {
			this.serverName = serverName;
		}

		public String getGameExtra() {
			return gameExtra;
		}

		public void setGameExtra(String gameExtra) {
			this.gameExtra = gameExtra;
		}

		public String getGameCoinAmount() {
			return gameCoinAmount;
		}

		public void setGameCoinAmount(String gameCoinAmount) {
			this.gameCoinAmount = gameCoinAmount;
		}

		public Map<String, String> getExtraMap() {
			return extraMap;
		}

		public void setExtraMap(Map<String, String> extraMap) {
			this.extraMap = extraMap;
		}
	}
}
