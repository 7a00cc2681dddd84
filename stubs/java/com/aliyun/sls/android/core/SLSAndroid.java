// Stand-in for the Aliyun SLS Android SDK entry point (com.aliyun.sls.android.core.SLSAndroid). Nothing is sent
// anywhere: what the app hands over is kept in static fields so tests can see the init and the user tag.
package com.aliyun.sls.android.core;

import android.content.Context;

import com.aliyun.sls.android.core.configuration.Configuration;
import com.aliyun.sls.android.core.configuration.Credentials;
import com.aliyun.sls.android.core.configuration.UserInfo;

public class SLSAndroid {

	public static Credentials credentials;
	public static Configuration configuration;
	public static UserInfo userInfo;
	public static String utdid;
	public static int logLevel;

	public interface OptionConfiguration {
		void onConfiguration(Configuration configuration);
	}

	public static void setCredentials(Credentials c) {
		credentials = c;
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static void setUtdid(Context context, String id) {
		utdid = id;
	}

	public static boolean initialize(Context context, Credentials c, OptionConfiguration option) {
		credentials = c;
		Configuration conf = new Configuration();
		option.onConfiguration(conf);
		configuration = conf;
		return true;
	}

	public static void setUserInfo(UserInfo info) {
		userInfo = info;
	}
}
