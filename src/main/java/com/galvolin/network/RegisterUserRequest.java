/*
 * Registers an account by username and password. On code 0 only user_id is read from the reply,
 * and onRegisterSuccess receives the username, the password and the new id; a missing user_id or
 * any other code calls onFailure and logs a LoginException tagged RegisterRequest.
 */
package com.galvolin.network;

import com.galvolin.utils.Debug;

import errors.LoginException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RegisterUserRequest extends GalvolinRequest {
	public RegisterUserRequest(final String username, final String password) {
		setRequestAddress(NetworkUtil.getHostAddress()
				+ "/api/usercenter/register_user");

		addParam("username", username);
		addParam("password", password);

		setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject resultData = result.getData();
				if (code == 0) {
					try {
						String userId = resultData.getString("user_id");
						// The username is passed twice, as user and as displayName, because no
						// display name is read from the reply. The password given back is the same
						// value that was sent.
						onRegisterSuccess(username, password, userId, username);
					} catch (Exception e) {
						Debug.w(e);
						onFailure(code, NetworkUtil.getCommonErrorMessage(e.getMessage(), code));
						Debug.e(new LoginException("RegisterRequest", null, code));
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
					Debug.e(new LoginException("RegisterRequest", msg, code));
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
	protected abstract void onRegisterSuccess(String user, String pwd,
			String userId, String displayName);

	/**
	 * 请求失败
	 * 
	 * @param code
	 *            错误编号
	 * @param msg
	 *            错误描述
	 */
	protected abstract void onFailure(int code, String msg);
}
