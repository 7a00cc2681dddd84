/*
 * Carries the focus flag from the activity callback; hasFocus() returns it unchanged, true when
 * the window gained focus.
 */
package com.galvolin.event.exevent;

import com.galvolin.event.Event;

/**
 * Sent from the game activity's onWindowFocusChanged.
 */
public class ActivityOnWindowFocusChangedEvent extends Event {

	private final boolean hasFocus;

	public ActivityOnWindowFocusChangedEvent(boolean hasFocus) {
		this.hasFocus = hasFocus;
	}

	public boolean hasFocus() {
		return hasFocus;
	}
}
