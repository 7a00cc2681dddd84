/*
 * Wraps the Configuration passed to the activity callback, so handlers registered for this event
 * type read the same object the activity received.
 */
package com.galvolin.event.exevent;

import android.content.res.Configuration;

import com.galvolin.event.Event;

/**
 * Sent from the game activity's onConfigurationChanged.
 */
public class ActivityConfigurationChangedEvent extends Event {

	private final Configuration configuration;

	public ActivityConfigurationChangedEvent(Configuration configuration) {
		this.configuration = configuration;
	}

	public Configuration getConfiguration() {
		return configuration;
	}
}
