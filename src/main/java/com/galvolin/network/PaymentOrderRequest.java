/*
 * Creates a payment order against a caller-supplied address and shows the network loading text
 * while the call runs. It sends the app id, channel id, user id, order id and, when present, the
 * ads channel id. Only NetworkCode.PARSE_JSON_ERROR is read as a data reply, and its "data" string
 * goes to onDataReceived. Every other code, 0 included, goes to onFailed.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;
import com.galvolin.utils.GalvolinString;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PaymentOrderRequest extends GalvolinRequest {

	public PaymentOrderRequest(String requestAddress, String userId,
			String sevengaOrderId) {
		this.setRequestAddress(requestAddress);
		addParam("app_id", GalvolinController.getInstance().getAppId());
		addParam("channel_id", GalvolinController.getInstance().getChannelId());
		addParam("user_id", userId);
		addParam("sevenga_order_id", sevengaOrderId);
		if (GalvolinController.getInstance().getAdsChannelId() != null) {
			addParam("ads_channel_id", GalvolinController.getInstance()
					.getAdsChannelId());
		}
		this.loadingString = GalvolinString.network_loading_loading;

		this.setResponse(new Response() {

			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject json = result.getData();

				if (code == NetworkCode.PARSE_JSON_ERROR) {
					try {
						String data = json.getString("data");
						onDataReceived(data);
					} catch (JSONException e) {
						Debug.w(e);
					}
				} else {

					String errMsg = null;

					if (json.has("msg")) {
						try {
							errMsg = json.getString("msg");
							Debug.e(errMsg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// 剩下的一切都报告错误
					onFailed(code, NetworkUtil.getCommonErrorMessage(errMsg,
							code));
				}
			}

		});
	}

	protected abstract void onFailed(int code, String msg);

	protected abstract void onDataReceived(String data);

}
