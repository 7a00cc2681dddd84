/*
 * Carries the newly registered user to handlers; the user is set once and never changes.
 */
package com.galvolin.event;

import com.galvolin.entity.User;

/**
 * Sent after a successful registration.
 */
public class UserRegisterEvent extends Event {

	private final User user;

	public UserRegisterEvent(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
