// Stand-in for the Aliyun SLS Android SDK's UserInfo (com.aliyun.sls.android.core.configuration.UserInfo).
package com.aliyun.sls.android.core.configuration;

public class UserInfo {
	public String uid;
}
