/*
 * Fetches the message badge with a GET to the message host. It shows no progress dialog and skips
 * signing. The active user's id and token are added only when a user is logged in. Success
 * requires two things: the reported code must be PARSE_JSON_ERROR, and the text under "data" must
 * parse to a JSON object whose own "code" is 0. Every other path ends in the failure hook, with a
 * message that falls back to the common one.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetBadgeRequest extends GalvolinRequest {

	public GetBadgeRequest() {
		super();

		showProgressDialog = false;
		setRequestMethod("GET");

		setRequestAddress(NetworkUtil.getMessageAddress() + "/message/api/get-badge-v1");

		addParam("platform_id", GalvolinController.getInstance()
				.getPlatformId());

		addParam("route", ".");

		if (GalvolinController.getInstance()
				.getUserSession().getActiveUser() != null) {
			addParam("user_id", GalvolinController
					.getInstance().getUserSession().getActiveUser()
					.getUserId());
			addParam("token", GalvolinController
					.getInstance().getUserSession().getActiveUser()
					.getToken());
		}

		setResponse(new Response() {

			@Override
			public void onResponse(Result result) {

				String msg = null;

				int code = result.getCode();

				try {

					JSONObject data = result.getData();

					// Only this code leads to reading "data" as text and parsing it as a JSON
					// reply of its own. Any other code, or any exception while parsing, falls
					// through to the failure hook.
					if (code == NetworkCode.PARSE_JSON_ERROR) {
						String dataString = data.getString("data");

						JSONObject jsonObject = new JSONObject(dataString);

						if (jsonObject.getInt("code") == 0) {
							onGetBadgeSuccess(jsonObject);
							return;

						} else {

							// msg comes from the nested reply.
							if (jsonObject.has("msg")) {
								try {
									msg = jsonObject.getString("msg");
									Debug.e(msg);
								} catch (JSONException e) {

									e.printStackTrace();
								}
							}
						}
					}

				} catch (JSONException e) {
					Debug.w(e);

				} catch (Exception e) {
					Debug.w(e);
				}

				onGetBadgeFailed(code,
						NetworkUtil.getCommonErrorMessage(msg, code));
			}
		});

	}

	// Does not call super, so the parameters are sent unsigned
	@Override
	protected void markProcessing() {
		processing = true;
	}

	abstract protected void onGetBadgeSuccess(JSONObject data);

	abstract protected void onGetBadgeFailed(int errorCode, String msg);

}
