/*
 * Asks the user center to send a verification code to a mobile number. Code 0 calls onSuccess; any
 * other code calls onFailure with a common error message built from the server's msg, then logs a
 * LoginException tagged GetIdentifyCodeRequest.
 */
package com.galvolin.network;

import com.galvolin.utils.Debug;

import errors.LoginException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IdentifyCodeRequest extends GalvolinRequest {
	public IdentifyCodeRequest(String mobile) {
		setRequestAddress(NetworkUtil.getHostAddress()
				+ "/api/usercenter/get_identify_code");

		// The mobile value is sent as given, with no format check in this constructor.
		addParam("mobile", mobile);

		setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject resultData = result.getData();
				if (code == 0) {
					onSuccess();
				} else {
					String msg = null;
					if (resultData.has("msg")) {
						try {
							msg = resultData.getString("msg");
							Debug.e(msg);
						} catch (JSONException e) {
							Debug.e(e);
						}
					}
					onFailure(code, NetworkUtil.getCommonErrorMessage(msg, code));
					Debug.e(new LoginException(
							"GetIdentifyCodeRequest", msg,
							code));
				}
			}
		});
	}

	/**
	 * 请求成功
	 */
	protected abstract void onSuccess();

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
