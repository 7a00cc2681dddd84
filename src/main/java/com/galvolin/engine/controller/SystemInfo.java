package com.galvolin.engine.controller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import app.milevio.MediaUuidStore;
import app.milevio.TalkingDataDeviceId;

import com.galvolin.utils.Debug;
import com.galvolin.utils.OaidUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 设备信息
 * normalInfoInit 在初始化时执行；sensitiveInfoInit 在用户同意隐私协议后执行；
 * permissionRequiredInfoInit 在必要权限的请求结果返回后执行。
 */
public class SystemInfo {

	private static final String TAG = "SystemInfo";

	public String udid;
	public String imei;
	public String tdid;
	public String oaid;
	public String brand;
	public String model;
	public String os_name;
	public String os_version;
	public String os_lang;
	public String mobile_operator;
	public String connection_type;
	public String screen_resolution;
	public String app_version;
	public String app_versioncode;

	/**
	 * True once the udid is kept outside the app's own data (media store or external file), so it
	 * survives a reinstall. Guest login needs it.
	 */
	public boolean isUdidPersistence = false;

	/**
	 * 不需要权限、不涉及隐私的信息
	 */
	public void normalInfoInit(Context context) {
		brand = Build.BRAND;
		model = Build.MODEL;
		os_name = "android";
		os_version = Build.VERSION.RELEASE;
		os_lang = Locale.getDefault().getLanguage();

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screen_resolution = dm.widthPixels + "x" + dm.heightPixels;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mobile_operator = tm.getNetworkOperatorName();

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		connection_type = info == null ? "none" : info.getTypeName();

		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			app_version = pi.versionName;
			app_versioncode = String.valueOf(pi.versionCode);
		} catch (Exception e) {
			Debug.w(TAG, e);
		}
		Debug.i(TAG, "normalInfoInit " + brand + " " + model + " " + os_version + " " + screen_resolution);
	}

	/**
	 * 设备标识（udid、tdid、oaid），隐私同意后读取
	 */
	public void sensitiveInfoInit(Context context) {
		udidInit(context);

		TalkingDataDeviceId.initTalkingData(context);
		tdid = TalkingDataDeviceId.getDeviceId(context);

		OaidUtil.getInstance().init(context.getApplicationContext(), new OaidUtil.OaidCallback() {
			@Override
			public void onOaidObtained(String id) {
				oaid = id;
			}
		});
		Debug.i(TAG, "sensitiveInfoInit udid: " + udid + ", tdid: " + tdid + ", persistence: " + isUdidPersistence);
	}

	/**
	 * 权限变化后重新读取需要权限的信息：imei，以及尚未持久化的 udid
	 */
	public void permissionRequiredInfoInit(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception e) {
			// Without READ_PHONE_STATE (or on Android 10+) the IMEI cannot be read.
			Debug.w(TAG, "imei not available: " + e.getMessage());
		}
		if (udid != null && !isUdidPersistence) {
			isUdidPersistence = MediaUuidStore.saveUuidImage(context, udid)
					|| MediaUuidStore.writeUuidToExternalFile(udid);
		}
		Debug.i(TAG, "permissionRequiredInfoInit persistence: " + isUdidPersistence);
	}

	/**
	 * Order: media store, external file, preferences, then a new UUID. A udid found outside the
	 * preferences is already persistent; otherwise it is written to the media store or the
	 * external file, and either success makes it persistent.
	 */
	private void udidInit(Context context) {
		String uuid = MediaUuidStore.findUuidInMediaStore(context);
		if (uuid == null) {
			uuid = MediaUuidStore.readUuidFromExternalFile();
		}
		boolean persisted = uuid != null;
		if (uuid == null) {
			uuid = MediaUuidStore.readUuidFromPreferences(context);
		}
		if (uuid == null) {
			uuid = MediaUuidStore.generateUuid();
		}
		if (!persisted) {
			persisted = MediaUuidStore.saveUuidImage(context, uuid)
					|| MediaUuidStore.writeUuidToExternalFile(uuid);
		}
		MediaUuidStore.writeUuidToPreferences(context, uuid);
		udid = uuid;
		isUdidPersistence = persisted;
	}

	/**
	 * Every field under its own name; added to the parameters of every request.
	 */
	public Map<String, String> getTotalSystemInfo() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("udid", udid);
		map.put("imei", imei);
		map.put("tdid", tdid);
		map.put("oaid", oaid);
		map.put("brand", brand);
		map.put("model", model);
		map.put("os_name", os_name);
		map.put("os_version", os_version);
		map.put("os_lang", os_lang);
		map.put("mobile_operator", mobile_operator);
		map.put("connection_type", connection_type);
		map.put("screen_resolution", screen_resolution);
		map.put("app_version", app_version);
		map.put("app_versioncode", app_versioncode);
		return map;
	}
}
