/*
 * Fetches events of a given type from the message server with a GET and no progress dialog.
 * Success needs the client's PARSE_JSON_ERROR result, which wraps the raw body under data, and
 * that body must parse as JSON with code 0; the parsed object then goes to onSuccess. Every other
 * outcome calls onFailure.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserEventsRequest extends GalvolinRequest {
	public UserEventsRequest(int type) {
		showProgressDialog = false;
		setRequestMethod("GET");
		setRequestAddress(NetworkUtil.getMessageAddress()
				+ "/message/api/get-event");

		addParam("platform_id", GalvolinController.getInstance().getPlatformId());
		addParam("type", type+"");
		addParam("app_versioncode", "0");
		addParam("app_version", GalvolinController.getInstance().getSystemInfo().app_version);
		addParam("sdkVersionCode", "3.7.0.6.Androidx");
		// User id and token are added only for type 10 with an active user; other types, or no
		// signed-in user, send only the app and platform fields.
		if (type == 10 && GalvolinController.getInstance().getUserSession().getActiveUser() != null) {
			addParam("user_id", GalvolinController.getInstance().getUserSession().getActiveUser().getUserId());
			addParam("token", GalvolinController.getInstance().getUserSession().getActiveUser().getToken());
		}
		setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				try {
					JSONObject resultData = result.getData();
					if (code == NetworkCode.PARSE_JSON_ERROR) {
						String data = resultData.getString("data");
						JSONObject object = new JSONObject(data);
						if (object.getInt("code") == 0){
							onSuccess(object);
							return;
						}
					}
				} catch (JSONException e) {
					Debug.w(e);
				} catch (Exception e) {
					Debug.w(e);
				}
				// The code passed on is the client's own, but the message is always built from
				// SERVER_ERROR.
				onFailure(code, NetworkUtil.getCommonErrorMessage("onGetUserEventsInformationFailed SERVER_ERROR", NetworkCode.SERVER_ERROR));
			}
		});
	}

	/**
	 * 请求成功
	 *
	 * @param resultData
	 *            返回数据
	 */
	protected abstract void onSuccess(JSONObject resultData);

	/**
	 * 请求失败
	 *
	 * @param code
	 *            错误编号
	 * @param msg
	 *            错误描述
	 */
	protected abstract void onFailure(int code, String msg);

	/**
	 * Sets processing directly without calling the superclass version.
	 */
	@Override
	protected void markProcessing() {
		this.processing = true;
	}

}
