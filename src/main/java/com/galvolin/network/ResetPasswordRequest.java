/*
 * Resets an account password using a mobile number and identity, sending the new password as a
 * parameter. A code-0 reply's mobile and password fields are handed to onPasswordReset. Any other
 * code reaches onFailed with the server msg, or with the common message for the code when msg is
 * absent or unreadable.
 */
package com.galvolin.network;

import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResetPasswordRequest extends GalvolinRequest {

	public ResetPasswordRequest(String mobile, String identity,
			String newPassword) {
		this.setRequestAddress(NetworkUtil.getHostAddress()
				+ "/api/usercenter/pwd_reset_mobile");
		this.addParam("mobile", mobile);
		this.addParam("identity", identity);
		this.addParam("new_password", newPassword);

		this.setResponse(new Response() {

			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject json = result.getData();
				// If "mobile" or "password" is missing, the error is logged and reported to
				// onFailed.
				if (code == 0) {
					try {
						String resetMobile = json.getString("mobile");
						String resetPassword = json.getString("password");

						onPasswordReset(resetMobile, resetPassword);
					} catch (JSONException e) {
						Debug.w(e);
						onFailed(code, NetworkUtil.getCommonErrorMessage(e.getMessage(), code));
					}
				} else {

					// errMsg stays null when the reply has no msg, and getCommonErrorMessage then
					// receives null for it.
					String errMsg = null;

					if (json.has("msg")) {
						try {
							errMsg = json.getString("msg");
							Debug.e(errMsg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// 剩下的一切都报告错误
					onFailed(code, NetworkUtil.getCommonErrorMessage(errMsg,
							code));
				}
			}

		});
	}

	protected abstract void onFailed(int code, String error);

	protected abstract void onPasswordReset(String mobile, String password);
}
