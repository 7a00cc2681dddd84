/*
 * Logs in with a third-party token or openid and a login type, sending the device udid to the
 * login_third endpoint. On code 0, five values must all be present: user id, display name, login
 * token, and tp_name and tp_uid inside extra_data. If any one is missing, the failure hook gets
 * code 0 and the exception's message. Nonzero codes pass the code and the reply's msg to the
 * failure hook. Both failure paths log a LoginException.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import errors.LoginException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ThirdLoginRequest extends GalvolinRequest {

	public ThirdLoginRequest(String tokenOrOpenid, String loginType) {

		setRequestAddress(NetworkUtil.getHostAddress() + "/api/usercenter/login_third");

		addParam("udid", GalvolinController.getInstance()
				.getSystemInfo().udid);

		addParam("access_token", tokenOrOpenid);
		addParam("login_type", loginType);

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

						JSONObject extra_data = data
								.getJSONObject("extra_data");

						// Unlike TPLoginRequest, these are required here, so a reply without
						// extra_data fails the whole login.
						String extraTpName = extra_data.getString("tp_name");
						String extraTpUid = extra_data.getString("tp_uid");


						onLoginSuccess(userId, displayName, loginToken,
								extraTpName, extraTpUid);

					} catch (Exception e) {
						// Any problem reading the success reply is logged, tagged
						// "WxLoginRequest", and reported to onLoginFailed.
						Debug.w(e);
						onLoginFailed(code, NetworkUtil.getCommonErrorMessage(e.getMessage(), code));

						Debug.e(new LoginException(
								"WxLoginRequest", null, code));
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

					onLoginFailed(code, msg);

					Debug.e(new LoginException(
							"ThirdLoginRequest", msg, code));
				}
			}
		});

	}

	abstract protected void onLoginSuccess(String userId, String displayName,
										   String loginToken, String extraTpName, String extraTpUid);

	abstract protected void onLoginFailed(int errorCode, String msg);

}
