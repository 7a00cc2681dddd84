/*
 * Sends the user, login token, device udid and game user and server ids to the coupon
 * check-activity endpoint. The reply is then routed to one of two abstract hooks that a subclass
 * supplies. Code 0 passes the reply data to the success hook. Any other code passes the code, and
 * the server's "msg" text or null, to the failure hook.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import org.json.JSONObject;

public abstract class CheckActivityRequest extends GalvolinRequest {

	public CheckActivityRequest(String userId, String loginToken, String gameuserId, String gameserverId) {
		super();

		setRequestAddress(NetworkUtil.getHostAddress() + "/api/coupon/check_activity");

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
					onCheckActivitySuccess(data);

				} else {

					// Stays null when the reply has no readable "msg". Unlike OpenActivityRequest,
					// no common fallback message is put in its place.
					String msg = null;
					if (data.has("msg")) {
						try {
							msg = data.getString("msg");
							Debug.e(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					onCheckActivityFailed(code, msg);
				}
			}
		});

	}

	abstract protected void onCheckActivitySuccess(JSONObject data);

	abstract protected void onCheckActivityFailed(int code, String msg);

}
