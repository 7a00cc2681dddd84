/*
 * Registers an account bound to a mobile number, using a verification code and a password. On code
 * 0 it reads user_id and display_name and calls onRegisterSuccess; a missing field or any other
 * code calls onFailure and logs a LoginException tagged RegisterMobileRequest.
 */
package com.galvolin.network;

import com.galvolin.utils.Debug;

import errors.LoginException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RegisterMobileRequest extends GalvolinRequest {
	public RegisterMobileRequest(final String mobile, String authCode, final String password) {
		setRequestAddress(NetworkUtil.getHostAddress()
				+ "/api/usercenter/register_mobile");

		addParam("mobile", mobile);
		addParam("auth_code", authCode);
		// The password is sent exactly as passed in; this constructor does not hash it.
		addParam("password", password);

		setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject resultData = result.getData();
				if (code == 0) {
					try {
						String userId = resultData.getString("user_id");
						String displayName = resultData.getString("display_name");
						// The argument order follows the abstract signature: the display name
						// fills the user slot, followed by the original mobile and the plain
						// password.
						onRegisterSuccess(userId, displayName, mobile, password);
					} catch (Exception e) {
						Debug.w(e);
						onFailure(code, NetworkUtil.getCommonErrorMessage(e.getMessage(), code));
						Debug.e(new LoginException("RegisterMobileRequest", null, code));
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
					Debug.e(new LoginException("RegisterMobileRequest", msg, code));
				}
			}
		});
	}

	/**
	 * 注册成功
	 * 
	 * @param userId
	 *            用户ID
	 * @param user
	 *            用户名
	 * @param pwd
	 *            密码
	 */
	protected abstract void onRegisterSuccess(String userId, String user,
			String mobile, String pwd);

	/**
	 * 注册失败
	 * 
	 * @param code
	 *            错误编号
	 * @param msg
	 *            错误描述
	 */
	protected abstract void onFailure(int code, String msg);

}
