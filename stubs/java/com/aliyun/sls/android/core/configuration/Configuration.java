// Stand-in for the Aliyun SLS Android SDK's Configuration (com.aliyun.sls.android.core.configuration.Configuration).
package com.aliyun.sls.android.core.configuration;

public class Configuration {
	public boolean enableCrashReporter;
	public boolean enableBlockDetection;
}
