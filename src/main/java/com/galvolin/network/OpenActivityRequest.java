/*
 * Sends the user, token, udid and game ids to the coupon open-activity endpoint, the same fields
 * the check request sends. Code 0 passes the reply data to the success hook. Other codes pass the
 * code and a message to the failure hook.
 */
package com.galvolin.network;

import android.webkit.WebView;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OpenActivityRequest extends GalvolinRequest {

	public OpenActivityRequest(WebView webView, String userId, String loginToken, String gameuserId, String gameserverId) {
		super();

		setRequestAddress(NetworkUtil.getHostAddress() + "/api/coupon/open_activity");

		addParam("user_id", userId);
		addParam("login_token", loginToken);
		addParam("udid", GalvolinController.getInstance()
				.getSystemInfo().udid);
		addParam("game_user_id", gameuserId);
		addParam("game_server_id", gameserverId);

		setResponse(new Response() {

			@Override
			public void onResponse(Result result) {

				int code = result.getCode();
				JSONObject data = result.getData();
				if (code == 0) {
					onOpenActivitySuccess(data);

				} else {

					// Without a readable "msg", the failure callback gets the common message for the code.
					String msg = null;
					if (data.has("msg")) {
						try {
							msg = data.getString("msg");
							Debug.e(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// e.g. code -16 with no msg passes the fixed unknown-error text followed by
					// -16.
					onOpenActivityFailed(code, NetworkUtil.getCommonErrorMessage(msg, code));
				}
			}
		});

	}

	abstract protected void onOpenActivitySuccess(JSONObject data);

	abstract protected void onOpenActivityFailed(int code, String msg);

}
