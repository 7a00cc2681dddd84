/*
 * Asks the user center whether a username or a mobile number is already registered. Whichever
 * field is given is sent with the other set to "0". Reply code 0 calls onSuccess with both
 * original inputs, USERNAME_EXISTS calls onUserExists, and every other code calls onFailure with a
 * common error message.
 */
package com.galvolin.network;

import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExistsUserRequest extends GalvolinRequest {
	public ExistsUserRequest(final String username, final String mobile) {
		setRequestAddress(NetworkUtil.getHostAddress()
				+ "/api/usercenter/exists_user");

		if (username != null && isValidFormat(username)) {
			addParam("username", username);
			addParam("mobile", "0");
		}

		// If neither input passes its check, the request carries no username or mobile parameter
		// at all.
		if (mobile != null && isValidField(mobile)) {
			addParam("username", "0");
			addParam("mobile", mobile);
		}

		setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject resultData = result.getData();
				if (code == 0) {
					onSuccess(username, mobile);
				} else if (code == NetworkCode.USERNAME_EXISTS) {
					onUserExists();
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
	 * The user already exists
	 */
	protected abstract void onUserExists();

	/**
	 * 
	 * @param username
	 *            已经存在的用户名字
	 * @param mobile
	 *            手机号码
	 */
	protected abstract void onSuccess(String username, String mobile);

	/**
	 * 请求失败
	 * @param code
	 * @param msg
	 */
	protected abstract void onFailure(int code, String msg);
}
