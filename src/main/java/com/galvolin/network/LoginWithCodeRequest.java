/*
 * Logs in with a mobile number and the verification code sent to it. Code 0 with user_id,
 * display_name, login_token and is_new_user all present calls onLoginSuccess with the mobile and
 * those values; a missing field or any other code calls onLoginFailed and logs a LoginException.
 */
package com.galvolin.network;

import com.galvolin.utils.Debug;

import errors.LoginException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginWithCodeRequest extends GalvolinRequest {

	public LoginWithCodeRequest(final String mobile, String code) {
		setRequestAddress(NetworkUtil.getHostAddress()
				+ "/api/usercenter/login_with_code");
		
		addParam("mobile", mobile);
		addParam("auth_code", code);

		setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				// This local code shadows the constructor's verification code parameter, which is
				// already in the params; from here on, code means the server result code.
				int code = result.getCode();
				JSONObject resultData = result.getData();
				if (code == 0) {
					try {
						String userId = resultData.getString("user_id");
						String displayName = resultData.getString("display_name");
						String loginToken = resultData.getString("login_token");
                        // is_new_user is passed through as the server's string, not turned into a
                        // flag the way GuestLoginRequest does it.
                        String isNew = resultData.getString("is_new_user");
						onLoginSuccess(mobile, userId, displayName, loginToken, isNew);
					} catch (Exception e) {
						Debug.w(e);
						onLoginFailed(code, NetworkUtil.getCommonErrorMessage(e.getMessage(), code));
						Debug.e(new LoginException("LoginByCodeRequest", null, code));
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
	protected abstract void onLoginSuccess(String mobile, String userId, String displayName,
			String loginToken, String newUser);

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
