/*
 * Builds a request that submits a user's ID-card name, ID-card code and age to the adult status
 * endpoint, along with app, channel, login and device fields read from the GalvolinController
 * singleton. The anonymous Response reduces the server result to one outcome: code 0 calls
 * onSuccess, and any other code calls onFailure with a message that
 * NetworkUtil.getCommonErrorMessage builds from the server's msg, if there is one, and the code.
 * Subclasses supply the two callbacks.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdultStatusUpdateRequest extends GalvolinRequest {
	public AdultStatusUpdateRequest(String idCardName, String idCardCode,
			String age, String userId, String loginToken) {
		setRequestAddress(NetworkUtil.getHostAddress() + "/api/adult/update_user_status");

		addParam("app_id", GalvolinController.getInstance().getAppId());
		addParam("channel_id", GalvolinController.getInstance().getChannelId());
		addParam("user_id", userId);
		addParam("udid", GalvolinController.getInstance().getSystemInfo().udid);
		addParam("imei", GalvolinController.getInstance().getSystemInfo().imei);
		addParam("login_token", loginToken);

		addParam("udid", GalvolinController.getInstance().getSystemInfo().udid);
		addParam("user_id", GalvolinController.getInstance().getUserSession()
				.getActiveUser().getUserId());
		addParam("brand", GalvolinController.getInstance().getSystemInfo().brand);
		addParam("model", GalvolinController.getInstance().getSystemInfo().model);
		addParam("os_version", GalvolinController.getInstance().getSystemInfo().os_version);
		addParam("os_name", GalvolinController.getInstance().getSystemInfo().os_name);
		addParam("mobile_operator", GalvolinController.getInstance().getSystemInfo().mobile_operator);

		addParam("idcard_name", idCardName);
		addParam("idcard_code", idCardCode);
		addParam("age", age);

		// ads_channel_id is sent only when the controller has one, so a null value leaves the key
		// out of the request entirely.
		if (GalvolinController.getInstance().getAdsChannelId() != null) {
			addParam("ads_channel_id", GalvolinController.getInstance().getAdsChannelId());
		}

		setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject resultData = result.getData();
				if (code == 0) {
					onSuccess();
				} else {
					// msg stays null when the data has no msg field or the field cannot be read as
					// a string, and getCommonErrorMessage then receives null together with the
					// code.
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
	 */
	protected abstract void onSuccess();

	/**
	 * 请求失败
	 * @param code
	 * @param msg
	 */
	protected abstract void onFailure(int code, String msg);
}
