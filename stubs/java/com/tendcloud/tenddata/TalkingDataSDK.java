// Stand-in for the TalkingData SDK (com.tendcloud.tenddata.TalkingDataSDK), a device service: the device id is
// a stable UUID derived from ANDROID_ID and the package name.
package com.tendcloud.tenddata;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TalkingDataSDK {

	public static String getDeviceId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return UUID.nameUUIDFromBytes((androidId + ":" + context.getPackageName()).getBytes(StandardCharsets.UTF_8)).toString();
	}
}
