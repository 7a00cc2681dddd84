/*
 * Logs in with an account name that may be a username or a mobile number, sending the password as
 * an MD5 hash. On code 0 it reads user_id, display_name and login_token and calls onLoginSuccess;
 * a missing field or any non-zero code calls onLoginFailed and logs a LoginException.
 */
package com.galvolin.network;

import com.galvolin.utils.Debug;

import app.milevio.Md5Hasher;

import errors.LoginException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginRequest extends GalvolinRequest {

	public LoginRequest(final String username, final String password) {
		setRequestAddress(NetworkUtil.getHostAddress()
				+ "/api/usercenter/login");

		// Input that fails isValidField is treated as a username and sent with mobile "0"; input
		// that passes is sent as the mobile with username "0".
		if (!isValidField(username)) {
			addParam("username", username);
			addParam("mobile", "0");
		} else {
			addParam("username", "0");
			addParam("mobile", username);
		}
		addParam("password", Md5Hasher.md5(password));

		setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject resultData = result.getData();
				if (code == 0) {
					try {
						String userId = resultData.getString("user_id");
						String displayName = resultData.getString("display_name");
						String loginToken = resultData.getString("login_token");
						// The same check decides the first two callback arguments, mobile then
						// username: a username arrives as ("", name) and a mobile as (number, "").
						// The password passed back is the plain one, not the hash.
						if (!isValidField(username)) {
							onLoginSuccess("", username, password, userId, displayName, loginToken);
						} else {
							onLoginSuccess(username, "", password, userId, displayName, loginToken);
						}
					} catch (Exception e) {
						Debug.w(e);
						onLoginFailed(code, NetworkUtil.getCommonErrorMessage(e.getMessage(), code));
						Debug.e(new LoginException("LoginRequest", null, code));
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
					onLoginFailed(code, NetworkUtil.getCommonErrorMessage(msg, code));
					Debug.e(new LoginException("LoginRequest", msg, code));
				}
			}
		});
	}

	/**
	 * 登录成功
	 * 
	 * @param userId
	 *            用户ID
	 */
	protected abstract void onLoginSuccess(String mobile, String username, String password, String userId,
			String displayName, String loginToken);

	/**
	 * 登录失败
	 * 
	 * @param code
	 *            错误编号
	 * @param msg
	 *            错误描述
	 */
	protected abstract void onLoginFailed(int code, String msg);
}
