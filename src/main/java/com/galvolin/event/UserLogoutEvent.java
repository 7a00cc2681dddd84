package com.galvolin.event;

import com.galvolin.entity.User;

/**
 * Logout result. Result: 0 success (with the logged-out user), 1 no user was logged in.
 */
public class UserLogoutEvent extends Event {

	private final int result;
	private final User user;

	public UserLogoutEvent(int result, User user) {
		this.result = result;
		this.user = user;
	}

	public int getResult() {
		return result;
	}

	public User getUser() {
		return user;
	}
}
