/*
 * Reports a numbered event to the message server by POST without a progress dialog, adding the
 * user id and token when the session has an active user. Success needs two levels: the outer code
 * must be NetworkCode.PARSE_JSON_ERROR, and the JSON text under "data" must itself carry code 0.
 * Only then does onReportSucceeded receive that inner object.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportEventRequest extends GalvolinRequest {

	public ReportEventRequest(int event_id) {
		this.showProgressDialog = false;
		this.setRequestMethod("POST");
		this.setRequestAddress(NetworkUtil.getMessageAddress() + "/message/api/report-event");
		addParam("platform_id", GalvolinController.getInstance().getPlatformId());
		
		addParam("event_id", event_id + "");
		if (GalvolinController.getInstance().getUserSession().getActiveUser() != null) {
			addParam("user_id", GalvolinController.getInstance().getUserSession().getActiveUser().getUserId());
			addParam("token", GalvolinController.getInstance().getUserSession().getActiveUser().getToken());
		}
		
		this.setResponse(new Response() {

			@Override
			public void onResponse(Result result) {
				int code = result.getCode();
				try {
					JSONObject json = result.getData();
					if (code == NetworkCode.PARSE_JSON_ERROR) {
						json = new JSONObject(json.getString("data"));
						if (json.getInt("code") == 0) {
							onReportSucceeded(json);
							return;
						}
					}
				} catch (JSONException e) {
					Debug.w(e);
				} catch (Exception e){
					Debug.w(e);
				}

				// else failed
				onReportFailed(code, NetworkUtil
						.getCommonErrorMessage("onReportUserEventInformationFailed SERVER_ERROR", NetworkCode.SERVER_ERROR));
			}

		});
	}

	@Override
	protected void markProcessing() {
		processing = true;
	}

	protected abstract void onReportSucceeded(JSONObject data);

	protected abstract void onReportFailed(int errorCode, String msg);
}
