/*
 * Logs a user in through a third-party provider. The provider name, access token, app id,
 * language, channel ids and optional extra data go to the logintp endpoint. On code 0 the reply
 * must hold the user id, display name and login token, while the provider name and uid inside
 * extra_data are optional; the success hook receives all five. A missing required field, or any
 * nonzero code, ends in the failure hook, which receives only a message.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TPLoginRequest extends GalvolinRequest {

	public TPLoginRequest(String tpName, String accessToken, Map<String, String> extraData) {

		setRequestAddress(NetworkUtil.getHostAddress() + "/api/usercenter/logintp");

		addParam("tp_name", tpName);
		// Repeats the app_id and channel_id keys that the base constructor also adds.
		addParam("app_id", GalvolinController.getInstance().getAppId());
		addParam("lang",GalvolinController.getInstance().getAppLanguage());


		addParam("access_token", accessToken);

		if (extraData != null) {
			// The whole map is sent as one JSON text field; e.g. a map of k to v is sent as the
			// text {"k":"v"}.
			addParam("extra_data", new JSONObject(extraData).toString());
		}

		addParam("channel_id", GalvolinController.getInstance().getChannelId());

		if (GalvolinController.getInstance().getAdsChannelId()
				!= null) {
			addParam("ads_channel_id", GalvolinController.getInstance().getAdsChannelId());
		}

		setResponse(new Response() {

			@Override
			public void onResponse(Result result) {

				int code = result.getCode();
				JSONObject data = result.getData();
				if (code == 0) {
					try {
						String userId = data.getString("user_id");
						String displayName = data.getString("display_name");
						String loginToken = data.getString("login_token");

						String extraTpName = null;
						String extraTpUid = null;

						JSONObject extraJson = data.optJSONObject("extra_data");
						if (extraJson != null) {
							// Each stays null when the key is absent, or when extra_data itself is
							// missing.
							extraTpName = extraJson.optString("tp_name", null);
							extraTpUid = extraJson.optString("tp_uid", null);
						}

						onLoginSuccess(userId, displayName, loginToken, extraTpName, extraTpUid);

					} catch (JSONException e) {
						Debug.w(e);
						onLoginFailed(e.getMessage());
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

					onLoginFailed(msg);
				}
			}
		});

	}

	abstract protected void onLoginSuccess(String userId, String displayName,
										   String loginToken, String extraTpName, String extraTpUid);

	abstract protected void onLoginFailed(String msg);

}
