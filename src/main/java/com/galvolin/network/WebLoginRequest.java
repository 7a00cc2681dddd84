/*
 * Starts a web login against a caller-supplied address, sending the app id, channel id and, when
 * set, the ads channel id. The reply's "data" string goes to onDataReceived. A missing string or
 * any other result code reaches onFailed, with the common message built from the fixed text
 * onWebLoginFailed.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebLoginRequest extends GalvolinRequest {

	public WebLoginRequest(String requestAddress) {
		this.setRequestAddress(requestAddress);
		addParam("app_id", GalvolinController.getInstance().getAppId());
		addParam("channel_id", GalvolinController.getInstance().getChannelId());
		if (GalvolinController.getInstance().getAdsChannelId() != null
				&& GalvolinController.getInstance().getAdsChannelId() != null) {
			addParam("ads_channel_id", GalvolinController.getInstance()
					.getAdsChannelId());
		}

		// Every code other than NetworkCode.PARSE_JSON_ERROR, 0 included, is handled as a failure.
		this.setResponse(new Response() {

			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				JSONObject json = result.getData();
				// Code 6 carries the login payload as a string under "data". A reply without it is
				// logged and reported to onFailed.
				if (code == NetworkCode.PARSE_JSON_ERROR) {
					try {
						String data = json.getString("data");
						onDataReceived(data);
					} catch (JSONException e) {
						Debug.w(e);
						onFailed(code, NetworkUtil.getCommonErrorMessage(
								"onWebLoginFailed", code));
					}
				} else {
					// 其他异常
					onFailed(code, NetworkUtil.getCommonErrorMessage(
							"onWebLoginFailed", code));
				}
			}

		});
	}

	protected abstract void onFailed(int code, String msg);
	protected abstract void onDataReceived(String data);

}
