/*
 * Asks the user-center server to bind a mobile number to a logged-in account, sending the user id,
 * login token, mobile and identity as parameters. The response handler turns the result into one
 * of two abstract callbacks: onBound when the result code is 0, otherwise onFailed with a message.
 */
package com.galvolin.network;

import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BindMobileRequest extends GalvolinRequest {

	public BindMobileRequest(String userId, String loginToken, String mobile,
			String identity) {

		setRequestAddress(NetworkUtil.getHostAddress()
				+ "/api/usercenter/bind_mobile");

		addParam("user_id", userId);
		addParam("login_token", loginToken);
		addParam("mobile", mobile);
		addParam("identity", identity);

		setResponse(new Response() {

			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject json = result.getData();
				// Only the code decides success; the reply data is not read on this path.
				if (code == 0) {
					onBound();
				} else {
					// Without a readable "msg", onFailed gets the common message for the code.
					String msg = null;
					if (json.has("msg")) {
						try {
							msg = json.getString("msg");
							Debug.e(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					onFailed(code, NetworkUtil.getCommonErrorMessage(msg, code));
				}
			}

		});
	}

	protected abstract void onFailed(int code, String error);

	protected abstract void onBound();
}
