/*
 * Asks the coupon info endpoint about a user's coupons for a given game user and server, sending
 * the login token and device udid, and reports the outcome through onSuccess or onFailure.
 */
package com.galvolin.network;

import android.webkit.WebView;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CouponInfoRequest extends GalvolinRequest {
	public CouponInfoRequest(WebView webView, String userId,
			String loginToken, String gameUserId, String gameServerId) {
		setRequestAddress(NetworkUtil.getHostAddress() + "/api/coupon/coupon_info");

		addParam("user_id", userId);
		addParam("login_token", loginToken);
        addParam("udid", GalvolinController.getInstance().getSystemInfo().udid);
        addParam("game_user_id",gameUserId);
        addParam("game_server_id",gameServerId);

		setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject resultData = result.getData();
				// Success is keyed on PARSE_JSON_ERROR, which HttpUrlConnectionClient produces
				// when a 2xx or 302 body is not a JSON object with an integer ret; resultData then
				// holds the raw body text under data. A ret of 0 takes the failure branch.
				if (code == NetworkCode.PARSE_JSON_ERROR) {
                    onSuccess(resultData);
				} else {
					String msg = null;
					if (resultData.has("msg")) {
						try {
							msg = resultData.getString("msg");
							Debug.e(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					onFailure(code, NetworkUtil.getCommonErrorMessage(msg, code));
				}
			}
		});
	}

	/**
	 * 请求成功
	 * @param data
	 */
	protected abstract void onSuccess(JSONObject data);

	/**
	 * 请求失败
	 * @param code
	 * @param msg
	 */
	protected abstract void onFailure(int code, String msg);
}
