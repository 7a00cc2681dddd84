/*
 * Uploads the active user's game role details, such as server, level, VIP level and role creation
 * time, plus an upload type taken from the info object. The class is concrete: its response only
 * logs success or the server msg and reports to no caller.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.manager.UserManager;
import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserInfoRequest extends GalvolinRequest {

	public UpdateUserInfoRequest(UserManager.GameUserInfo gUserInfo) {

		setRequestAddress(NetworkUtil.getHostAddress()
				+ "/api/usercenter/set_game_info");

		User user = GalvolinController.getInstance().getUserSession()
				.getActiveUser();

		// With no active user the constructor returns early, so no parameters and no response
		// handler are set.
		if (user == null) {
			Debug.w("UpdateUserInfoRequest",
					"call UpdateUserInfo without ActiveUser.");
			return;
		}

		addParam("user_id", user.getUserId());

		addParam("game_user_id", gUserInfo.getGameUserId());
		addParam("game_user_name", gUserInfo.getGameUserName());
		addParam("game_server_id", gUserInfo.getGameServerId());
		addParam("game_server_name", gUserInfo.getGameServerName());
		addParam("game_user_level", gUserInfo.getGameUserLevel());
		addParam("game_vip_level", gUserInfo.getGameUserVipLevel());
		addParam("game_role_create_at", gUserInfo.getGameRoleCreateAt());

		// The same type value is sent as upload_type and written to the log below.
		addParam("upload_type", gUserInfo.getType());

		Debug.i("UpdateUserInfoRequest", "uploadType: " + gUserInfo.getType());

		setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject json = result.getData();
				if (code == 0) {
					Debug.i(" update userInfo success  ");
				} else {
					// On failure only the server msg is logged; a failed reply without msg leaves
					// no trace.
					if (json.has("msg")) {
						try {
							Debug.e(json.getString("msg"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

}
