/*
 * Carries the request code, result code and returned Intent from the activity callback; a handler
 * compares the request code with its own to pick its result.
 */
package com.galvolin.event.exevent;

import android.content.Intent;

import com.galvolin.event.Event;

/**
 * Sent from the game activity's onActivityResult.
 */
public class ActivityResultEvent extends Event {

	private final int requestCode;
	private final int resultCode;
	/**
	 * May be null when the started activity returned no data.
	 */
	private final Intent data;

	public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Intent getData() {
		return data;
	}
}
