/*
 * Holds fixed event name strings as public constants, for callers to pass along unchanged.
 */
package com.galvolin.entity;

/**
 * Event names reported through GalvolinPlatform.reportTrackEvents.
 */
public final class Track {

	public static final String EVENTS_INIT = "init";
	public static final String EVENTS_INIT_SUCCESS = "init_success";
	public static final String EVENTS_INIT_FAILED = "init_failed";
	public static final String EVENTS_REQUEST_LOGIN = "request_login";
	public static final String EVENTS_LOGIN_CANCEL = "login_cancel";

	/**
	 * Private so the class is never instantiated; only its constants are used.
	 */
	private Track() {
	}
}
