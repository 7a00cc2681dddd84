/*
 * Base for the request classes here. Its constructor seeds each request with the controller's
 * system info, app, channel and platform ids and a timestamp, and subclasses then add their own
 * fields. When processing begins, all collected fields are folded into one signed value stored
 * under a single key, which replaces the plain fields. When the request finishes, it closes the
 * controller's progress dialog if this request shows one.
 */
package com.galvolin.network;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.VerifyUtil;

import java.util.Map;

public class GalvolinRequest extends RequestBase {

	protected String loadingString;

	/**
	 * Key under which markProcessing stores the signed value. A subclass may change it before
	 * processing starts.
	 */
	protected String signedDataKey = "a";

	protected boolean showProgressDialog = true;

	public void enableProgressDialog(boolean show) {
		showProgressDialog = show;
	}

	public String getLoadingString() {
		return loadingString;
	}

	public boolean isShowProgressDialog() {
		return showProgressDialog;
	}

	protected boolean isValidFormat(String str) {
		return VerifyUtil.verifyFormat(str) == null;
	}

	protected boolean isValidField(String str) {
		return VerifyUtil.verifyField(str) == null;
	}

	@Override
	protected void markProcessing() {
		super.markProcessing();

		String signedParams = NetworkUtil.buildSignedParams(paramMap);

		// Clearing leaves only the signed value to send; e.g. ten plain fields become the single
		// entry under signedDataKey.
		paramMap.clear();

		paramMap.put(signedDataKey, signedParams);
	}

	@Override
	protected void markFinished() {
		super.markFinished();

		if (showProgressDialog) {
			GalvolinController
					.getInstance().closeProgressDialog();
		}
	}

	public RequestBase setLoadingString(String loadingString) {
		this.loadingString = loadingString;
		return this;
	}

	public GalvolinRequest() {

		Map<String, String> systemInfoMap = GalvolinController
				.getInstance().getSystemInfo().getTotalSystemInfo();

		paramMap.putAll(systemInfoMap);

		addParam("app_id", GalvolinController.getInstance().getAppId());

		addParam("channel_id", GalvolinController.getInstance()
				.getChannelId());
		addParam("platform_id", GalvolinController.getInstance()
				.getPlatformId());

		if (GalvolinController.getInstance()
				.getAdsChannelId() != null
				&& !GalvolinController.getInstance()
				.getAdsChannelId().isEmpty()) {
			addParam("ads_channel_id", GalvolinController.getInstance()
					.getAdsChannelId());
		}
		// Whole seconds since the epoch, sent as text.
		long currentSeconds = System.currentTimeMillis() / 1000;

		addParam("timestamp", currentSeconds + "");

	}

}
