package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.manager.PaymentManager;
import com.galvolin.utils.Debug;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a payment order on the server for the active user. tpName names the payment platform,
 * e.g. "milevio" or "uc_v2". Entries of the request's extra map are added under their own keys.
 */
public abstract class CreateOrderRequest extends GalvolinRequest {

	public CreateOrderRequest(String tpName, PaymentManager.PaymentRequest request) {
		super();

		setRequestAddress(NetworkUtil.getHostAddress() + "/api/pay/create_order");

		if (request.getExtraMap() != null) {
			for (Map.Entry<String, String> entry : request.getExtraMap().entrySet()) {
				addParam(entry.getKey(), entry.getValue());
			}
		}

		User user = GalvolinController.getInstance().getUserSession()
				.getActiveUser();
		// Without an active user both are left out, and the server answers -16 (token invalid).
		addParam("user_id", user == null ? null : user.getUserId());
		addParam("login_token", user == null ? null : user.getToken());
		addParam("tp_name", tpName);

		addParam("product_id", request.getProductId());
		addParam("product_name", request.getProductName());
		addParam("product_description", request.getProductDescription());
		addParam("product_type", request.getProductType());
		addParam("amount", request.getAmount() + "");
		addParam("count", request.getCount() + "");
		addParam("currency", request.getCurrency());
		addParam("game_user_id", request.getGameUserId());
		addParam("game_user_name", request.getGameUsername());
		addParam("game_user_level", request.getGameUserLevel());
		addParam("game_server_id", request.getServerId());
		addParam("game_server_name", request.getServerName());
		addParam("game_extra", request.getGameExtra());
		addParam("game_coin_amount", request.getGameCoinAmount());

		setResponse(new Response() {

			@Override
			public void onResponse(Result result) {

				int code = result.getCode();

				JSONObject data = result.getData();

				if (code == 0) {
					try {
						String orderId = data.getString("order_id");
						// An absent pay_host gives "", so the pay page uses the host address.
						String payHost = data.optString("pay_host");

						onCreateOrderSuccess(orderId, payHost, data);
					} catch (Exception e) {
						Debug.w(e);
						onCreateOrderFailed(code, e.getMessage());
					}

				} else {
					String msg = null;
					if (data.has("msg")) {
						try {
							msg = data.getString("msg");
							Debug.e(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					onCreateOrderFailed(code, NetworkUtil.getCommonErrorMessage(msg, code));
				}
			}
		});
	}

	/**
	 * @param orderId the server's order id
	 * @param payHost "" or an http address to use the host address, else a Base64 host ending in "/"
	 * @param extra the whole reply data
	 */
	protected abstract void onCreateOrderSuccess(String orderId, String payHost, JSONObject extra);

	protected abstract void onCreateOrderFailed(int code, String msg);

}
