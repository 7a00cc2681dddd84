package com.galvolin.event;

/**
 * Sent when the OAID lookup has finished.
 */
public class OAIDInitEvent extends Event {

	private final boolean success;

	public OAIDInitEvent(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
