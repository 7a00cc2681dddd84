package com.galvolin.network;

import com.galvolin.utils.Debug;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for an order's state. The reply data carries status ("100" or "1000" = paid),
 * amount and the product fields. Entries of extraParams, when given, are added under their own keys.
 */
public abstract class CheckOrderRequest extends GalvolinRequest {

	public CheckOrderRequest(String orderId, Map<String, String> extraParams) {
		super();

		setRequestAddress(NetworkUtil.getHostAddress() + "/api/pay/check_order");

		addParam("sevenga_order_id", orderId);

		if (extraParams != null) {
			for (Map.Entry<String, String> entry : extraParams.entrySet()) {
				addParam(entry.getKey(), entry.getValue());
			}
		}

		// Runs in the background, so no progress dialog.
		showProgressDialog = false;

		setResponse(new Response() {

			@Override
			public void onResponse(Result result) {

				int code = result.getCode();

				JSONObject data = result.getData();

				if (code == 0) {
					onCheckOrderSuccess(data);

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

					onCheckOrderFailed(code, msg);
				}
			}
		});
	}

	protected abstract void onCheckOrderSuccess(JSONObject data);

	protected abstract void onCheckOrderFailed(int code, String msg);

}
