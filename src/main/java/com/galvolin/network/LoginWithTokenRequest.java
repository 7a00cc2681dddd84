/*
 * Logs a user back in by sending a stored user id and login token, with the app id, language and
 * channel ids read from the controller singleton. On a code-0 reply the handler reads user_id,
 * display_name and login_token, plus an optional third-party name and user id, and passes them to
 * onLoginSuccess. A code-0 reply missing any required field, or any other code, calls
 * onLoginFailed instead, and a LoginException describing the failure is built and logged.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;
import com.galvolin.utils.VerifyUtil;

import errors.LoginException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginWithTokenRequest extends GalvolinRequest {

	public LoginWithTokenRequest(String userId, String loginToken) {
		this.setRequestAddress(NetworkUtil.getHostAddress()
				+ "/api/usercenter/login_with_token");
		this.addParam("user_id", userId);
		this.addParam("login_token", loginToken);
		this.addParam("app_id", GalvolinController.getInstance().getAppId());
		this.addParam("lang", GalvolinController.getInstance()
				.getAppLanguage());
		addParam("channel_id", GalvolinController.getInstance().getChannelId());
		// ads_channel_id is sent only when the controller has one, so the key is absent rather
		// than null.
		if (GalvolinController.getInstance().getAdsChannelId() != null) {
			addParam("ads_channel_id", GalvolinController.getInstance()
					.getAdsChannelId());
		}
		this.setResponse(new Response() {

			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject json = result.getData();
				LoginException e = null;
				if (code == 0) {
					try {
						String userId = json.getString("user_id");
						String displayName = json.getString("display_name");
						String loginToken = json.getString("login_token");

						JSONObject extraData = json.optJSONObject("extra_data");
						String third_party_name = null;
						String third_party_user_id = null;
						if (extraData != null) {
							third_party_name = extraData.optString("tp_name",
									null);
							third_party_user_id = extraData.optString("tp_uid",
									null);

							// Empty third-party values become null, so subclasses see either a
							// real value or null.
							if (!VerifyUtil.notEmpty(third_party_name)) {
								third_party_name = null;
							}

							if (!VerifyUtil.notEmpty(third_party_user_id)) {
								third_party_user_id = null;
							}
						}

						onLoginSuccess(userId, displayName, loginToken,
								third_party_name, third_party_user_id);
					} catch (Exception e1) {
						Debug.w(e1);
						onLoginFailed(code, NetworkUtil.getCommonErrorMessage(e1.getMessage(), code));
						e = new LoginException("TokenLoginRequest", null,
								code);
						Debug.e(e);
						return;
					}
				} else {
					String msg = null;
					if (json.has("msg")) {
						try {
							msg = json.getString("msg");

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					// Unlike the catch path above, the raw server msg is passed unchanged, so
					// message is null when the reply has no readable msg.
					onLoginFailed(code, msg);
					e = new LoginException("TokenLoginRequest", msg, code);
				}

				Debug.e(e);
			}

		});
	}

	protected abstract void onLoginFailed(int code, String message);

	protected abstract void onLoginSuccess(String userId, String displayName,
			String loginToken, String thirdPartyName, String thirdPartyUserId);

}
