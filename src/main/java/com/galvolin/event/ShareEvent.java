package com.galvolin.event;

/**
 * Share result. Result: 0 success (with the platform name), 1 failed, 2 platform disabled,
 * 3 not supported, 4 cancelled by the user.
 */
public class ShareEvent extends Event {

	private final int result;
	private final String platformName;

	public ShareEvent(int result, String platformName) {
		this.result = result;
		this.platformName = platformName;
	}

	public int getResult() {
		return result;
	}

	public String getPlatformName() {
		return platformName;
	}
}
