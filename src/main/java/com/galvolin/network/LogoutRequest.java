/*
 * Sends the user id and login token to the usercenter logout endpoint. Code 0 calls a success hook
 * that gets no data. Any other code passes the code and the reply's "msg", or null when it is
 * missing or unreadable, to the failure hook.
 */
package com.galvolin.network;

import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LogoutRequest extends GalvolinRequest {

	public LogoutRequest(String userId, String loginToken) {
		super();

		setRequestAddress(NetworkUtil.getHostAddress() + "/api/usercenter/logout");

		addParam("user_id", userId);
		addParam("login_token", loginToken);

		setResponse(new Response() {

			@Override
			public void onResponse(Result result) {

				int code = result.getCode();

				JSONObject data = result.getData();

				if (code == 0) {
					onLogoutSuccess();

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

					onLogoutFailed(code, msg);
				}
			}
		});
	}

	abstract protected void onLogoutSuccess();

	abstract protected void onLogoutFailed(int errorCode, String msg);

}
