/*
 * Wraps the Intent from the activity callback as a final field, so every handler receives the same
 * Intent object.
 */
package com.galvolin.event.exevent;

import android.content.Intent;

import com.galvolin.event.Event;

/**
 * Sent from the game activity's onNewIntent.
 */
public class ActivityNewIntentEvent extends Event {

	private final Intent intent;

	public ActivityNewIntentEvent(Intent intent) {
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
