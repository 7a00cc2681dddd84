/*
 * Registers an anonymous guest account without sending any parameters, and reports the new user's
 * id, login token, display name and a new-user flag through onSuccess. Code 0 with readable fields
 * counts as success; a missing field or any other server code calls onFailure and logs a
 * LoginException tagged GuestLoginCheck.
 */
package com.galvolin.network;

import com.galvolin.utils.Debug;

import errors.LoginException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GuestLoginRequest extends GalvolinRequest {
	public GuestLoginRequest() {
		setRequestAddress(NetworkUtil.getHostAddress()
				+ "/api/usercenter/register_guest");

		setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject resultData = result.getData();
				if (code == 0) {
					try {
						String userId = resultData.getString("user_id");
						String loginToken = resultData.getString("login_token");
						String displayName = resultData.getString("display_name");
						boolean isNew = false;
						// is_new_user counts as new only when it equals 2; any other integer, such
						// as 1, leaves isNew false. A non-integer value throws and takes the
						// failure path below.
						if (resultData.getInt("is_new_user") == 2) {
							isNew = true;
						}
						onSuccess(userId, loginToken, displayName, isNew);
					} catch (Exception e) {
						Debug.w(e);
						// code is still 0 here, so onFailure receives 0 with the exception's
						// message.
						onFailure(code, NetworkUtil.getCommonErrorMessage(e.getMessage(), code));
						Debug.e(new LoginException("GuestLoginCheck", null, code));
					}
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
					Debug.e(new LoginException("GuestLoginCheck", msg,
							code));
				}
			}
		});
	}

	/**
	 * 登录成功
	 * 
	 * @param userId
	 *            用户ID
	 * @param loginToken
	 *            登录token
	 * @param isNew
	 *            是否为新用户
	 */
	protected abstract void onSuccess(String userId, String loginToken,
			String displayName, boolean isNew);

	/**
	 * 登录失败
	 * 
	 * @param code
	 *            错误编号
	 * @param msg
	 *            错误描述
	 */
	protected abstract void onFailure(int code, String msg);
}
