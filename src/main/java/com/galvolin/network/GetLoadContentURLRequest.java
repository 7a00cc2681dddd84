/*
 * Asks the check-update-js endpoint for content to load. It sends the app's package name as
 * bundle_id and its installed version name as bundle_version. Code 0 passes the reply data to the
 * success hook. Other codes pass the code and the reply's "msg", or null, to the failure hook.
 */
package com.galvolin.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetLoadContentURLRequest extends GalvolinRequest {

	public GetLoadContentURLRequest() {
		super();

		setRequestAddress(NetworkUtil.getHostAddress() + "/api/server/check_update_js");

		String packageName = GalvolinController.getApplicationContext().getPackageName();

		PackageInfo pInfo = null;
		try {
			pInfo = GalvolinController
					.getApplicationContext().getPackageManager()
					.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Debug.w(e);
		}

		// Written into paramMap directly instead of through addParam. markProcessing still folds
		// them into the signed value with every other field.
		paramMap.put("bundle_id", packageName);
		paramMap.put("bundle_version", pInfo.versionName);

		setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				int code = result.getCode();

				JSONObject data = result.getData();

				if (code == 0) {
					onGetLoadContentURLRequestSuccess(data);

				} else {
					String msg = null;
					if (data.has("msg")) {
						try {
							msg = data.getString("msg");
							Debug.e(msg);
						} catch (JSONException e) {
							Debug.e(e);
						}
					}

					onGetLoadContentURLRequestFailed(code, msg);
				}
			}
		});

	}

	abstract protected void onGetLoadContentURLRequestSuccess(JSONObject data);

	abstract protected void onGetLoadContentURLRequestFailed(int code, String msg);

}
