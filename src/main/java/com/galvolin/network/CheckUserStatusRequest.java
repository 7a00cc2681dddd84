/*
 * Reports a user's account type and play time to the adult check-user-status endpoint, along with
 * the login token and user id. Code 0 calls a success hook that gets no data. Any other code calls
 * the failure hook with the code and the reply's "msg", or null.
 */
package com.galvolin.network;

import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheckUserStatusRequest extends GalvolinRequest {

	public CheckUserStatusRequest(String loginToken, String userId, String playType,
			String timeRemain) {
		super();

		setRequestAddress(NetworkUtil.getHostAddress() + "/api/adult/check_user_status");

		addParam("login_token", loginToken);
		addParam("tp_account_type", playType);
		addParam("tp_playtime", timeRemain);
		addParam("user_id", userId);

		setResponse(new Response() {

			@Override
			public void onResponse(Result result) {

				int code = result.getCode();

				JSONObject data = result.getData();

				if (code == 0) {
					onCheckUserStatusSuccess();

				} else {
					// Null unless the reply carries a readable "msg" string.
					String msg = null;
					if (data.has("msg")) {
						try {
							msg = data.getString("msg");
							Debug.e(msg);
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}
					onCheckUserStatusFailed(code, msg);
				}
			}
		});

	}

	abstract protected void onCheckUserStatusSuccess();

	abstract protected void onCheckUserStatusFailed(int errorCode, String msg);

}
