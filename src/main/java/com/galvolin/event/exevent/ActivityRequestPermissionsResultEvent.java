/*
 * Carries the request code and requested permission names from the activity callback, so a handler
 * can match its own request by code.
 */
package com.galvolin.event.exevent;

import com.galvolin.event.Event;

/**
 * Sent from the game activity's onRequestPermissionsResult.
 */
public class ActivityRequestPermissionsResultEvent extends Event {

	private final int requestCode;
	private final String[] permissions;

	public ActivityRequestPermissionsResultEvent(int requestCode, String[] permissions, int[] grantResults) {
		this.requestCode = requestCode;
		this.permissions = permissions;
	}

	public int getRequestCode() {
		return requestCode;
	}

	/**
	 * Returns the array itself, so a change by one handler is seen by later ones.
	 */
	public String[] getPermissions() {
		return permissions;
	}
}
