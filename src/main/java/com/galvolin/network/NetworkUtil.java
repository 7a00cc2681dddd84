/*
 * Builds the base URLs for the API, events and message hosts from AppConfig, switching to test
 * hosts when the controller's testMode is set. It also turns a request's field map into the single
 * signed and encrypted value that GalvolinRequest sends. Failure hooks get their fallback error
 * text from here when the server gives no message.
 */
package com.galvolin.network;

import android.util.Base64;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;
import com.galvolin.utils.EncryptUtil;

import config.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {

	/**
	 * Test mode takes priority over any address setting. Otherwise eventAddress, when set, replaces
	 * the default events address entirely.
	 */
	public static String getEventsAddress() {

		if (GalvolinController.testMode) {
			return "http://test." + AppConfig.hostAddress;
		} else {
			if (AppConfig.eventAddress != null && !AppConfig.eventAddress.isEmpty()) {
				return AppConfig.eventAddress;
			} else {
				return "https://events." + AppConfig.hostAddress;
			}
		}
	}

	public static String getHostAddress(String param) {
		return null;
	}

	/**
	 * In release mode the address is hostPrefix followed directly by hostAddress. Callers append paths
	 * that start with "/".
	 */
	public static String getHostAddress() {
		return GalvolinController.testMode ? ("http://test." + AppConfig.hostAddress)
				: (AppConfig.hostPrefix + AppConfig.hostAddress);
	}

	public static String getMessageAddress() {
		return GalvolinController.testMode ? ("http://dev.message." + AppConfig.hostAddress)
				: ("https://message." + AppConfig.hostAddress);
	}

	/**
	 * First the test flag is added and the map is serialized to JSON and URL-encoded. The encoded
	 * text plus the app key is then signed. Sign and data are wrapped in a new JSON object, which
	 * is encrypted with nativeAES and Base64-encoded. The result is null if UTF-8 encoding is
	 * reported unsupported.
	 */
	public static String buildSignedParams(Map<String, String> paramsMap) {
		String signedData = null;

		// Either flag adds testing=1 to the caller's map before it is serialized, so the field
		// ends up inside the signed data.
		if (AppConfig.debugFlag) {
			paramsMap.put("testing", "1");

		} else if (GalvolinController.testMode) {
			paramsMap.put("testing", "1");
		}

		try {
			JSONObject jsonObject = new JSONObject(paramsMap);

			Debug.d("params : " + jsonObject.toString());

			String encodeData = URLEncoder.encode(jsonObject.toString(),
					"UTF-8");

			String sign = EncryptUtil.encryptString(encodeData
					+ GalvolinController.getInstance().getAppKey());

			jsonObject = new JSONObject();
			try {
				jsonObject.put("sign", sign);
				jsonObject.put("data", encodeData);
			} catch (JSONException e) {
				Debug.w(e);
			}

			byte[] bytes = EncryptUtil.nativeAES(jsonObject.toString());

			byte[] encodedata = Base64.encode(bytes, Base64.DEFAULT);

			signedData = new String(encodedata, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			Debug.w(e);

		}

		return signedData;
	}

	public static String getCommonErrorMessage(String msg, int errorCode) {
		// Null and empty messages are treated alike; e.g. msg null with code 7 returns the fixed
		// text followed by 7.
		if (msg == null || msg.isEmpty()) {
			return "未知错误 :" + errorCode;
		}
		return msg;
	}
}
