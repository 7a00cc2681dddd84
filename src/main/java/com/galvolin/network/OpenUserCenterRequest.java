/*
 * Requests a user-center profile URL for the signed-in user. The constructor sends the app's
 * package name, version name and version code, the user id, login token and route. When the
 * platform already holds game user info, it also sends the game role fields taken from gInfo. A
 * code-0 reply's ucenter_url goes to onUrlReceived. Any other code goes to onFailed with the
 * server msg, or with the common message for that code.
 */
package com.galvolin.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.manager.UserManager;
import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OpenUserCenterRequest extends GalvolinRequest {

	public OpenUserCenterRequest(String userId, String loginToken,
			UserManager.GameUserInfo gInfo, String route) {
		setRequestAddress(NetworkUtil.getHostAddress()
				+ "/api/usercenter/profilev1");

		String packageName = GalvolinController.getApplicationContext()
				.getPackageName();
		PackageInfo packageInfo = null;
		try {
			// 获取android的包名信息
			packageInfo = GalvolinController.getApplicationContext()
					.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Debug.w(e);
		}

		addParam("package_name", packageName);
		addParam("version_name", packageInfo.versionName);
		// versionCode is sent as its decimal string, so 12 becomes "12".
		addParam("version_code", packageInfo.versionCode + "");

		addParam("user_id", userId);
		addParam("login_token", loginToken);
		addParam("route", route);

		// The check reads the platform's own game user info, while the values sent come from the
		// gInfo argument.
		if (GalvolinPlatform.getInstance().getGameUserInfo() != null) {
			Debug.i("open ucenter has userInfo");
			addParam("game_user_id", gInfo.gameUserId);
			addParam("game_user_name", gInfo.gameUserName);
			addParam("game_server_id", gInfo.gameServerId);
			addParam("game_server_name", gInfo.gameServerName);
			addParam("game_user_level", gInfo.gameUserLevel);
			addParam("game_user_vip_level", gInfo.gameUserVipLevel);
			addParam("game_role_create_at", gInfo.gameRoleCreateAt);
		}

		setResponse(new Response() {

			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject json = result.getData();
				if (result.getCode() == 0) {
					try {
						String url = json.getString("ucenter_url");

						onUrlReceived(url);
					} catch (Exception e) {
						onFailed(code, e.getMessage());
					}
				} else {
					// Without a readable "msg", onFailed gets the common message for the code.
					String msg = null;
					if (json.has("msg")) {
						try {
							msg = json.getString("msg");
							Debug.e(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					onFailed(code, NetworkUtil.getCommonErrorMessage(msg, code));
				}
			}

		});
	}

	protected abstract void onFailed(int errorCode, String msg);

	protected abstract void onUrlReceived(String url);

}
