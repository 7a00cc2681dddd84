/*
 * Reports the outcome of a payment order to the update_order endpoint, with no progress dialog. It
 * sends the order id, a status number, optional extra fields, the active user's id and the app,
 * channel and device ids. Code 0 calls a success hook that gets no data. Other codes pass the code
 * and the reply's msg, or null, to the failure hook.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.utils.Debug;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateOrderRequest extends GalvolinRequest {

	/**
	 * Status values for the status field. The constructor sends whatever int it is given without
	 * checking it against these.
	 */
	public static final int FAILED = 1;
	public static final int CANCEL = 2;
	public static final int SUCCESS = 3;

	public UpdateOrderRequest(String tivi_orderid, int status) {
		this(tivi_orderid, status, null);
	}

	public UpdateOrderRequest(String tivi_orderid, int status,
			Map<String, String> extraParams) {

		setRequestAddress(NetworkUtil.getHostAddress() + "/api/pay/update_order");

		addParam("sevenga_order_id", tivi_orderid);
		addParam("status", status + "");

		// When extraParams is null, as it is from the two-argument constructor, no extra fields
		// are added.
		if (extraParams != null) {
			Iterator<Entry<String, String>> iterator = extraParams.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Entry<String, String> next = iterator.next();
				String key = next.getKey();
				String value = next.getValue();
				addParam(key, value);
			}
		}

		showProgressDialog = false;

		User user = GalvolinController
				.getInstance().getUserSession().getActiveUser();
		// With no logged-in user, the id is sent as "-1" instead.
		addParam("user_id", user == null ? "-1" : user.getUserId());

		addParam("app_id", GalvolinController.getInstance().getAppId());
		addParam("channel_id", GalvolinController.getInstance()
				.getChannelId());
		addParam("udid", GalvolinController.getInstance()
				.getSystemInfo().udid);

		setResponse(new Response() {

			@Override
			public void onResponse(Result result) {

				int code = result.getCode();

				JSONObject data = result.getData();

				if (code == 0) {
					onUpdateOrderSuccess();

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

					onUpdateOrderFailed(code, msg);
				}
			}
		});
	}

	abstract protected void onUpdateOrderFailed(int code, String msg);

	abstract protected void onUpdateOrderSuccess();

}
