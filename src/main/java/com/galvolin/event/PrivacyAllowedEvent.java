package com.galvolin.event;

/**
 * Sent once the privacy policy is allowed. isFirstEnter is true when the user has just agreed,
 * false when consent was given before or the dialog is off. Handlers may change it.
 */
public class PrivacyAllowedEvent extends Event {

	public boolean isFirstEnter;

	public PrivacyAllowedEvent(boolean isFirstEnter) {
		this.isFirstEnter = isFirstEnter;
	}
}
