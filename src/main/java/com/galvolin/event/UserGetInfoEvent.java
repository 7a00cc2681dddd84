package com.galvolin.event;

import com.galvolin.entity.User;

/**
 * User info result. Result: 0 success (with the user), 1 failed.
 */
public class UserGetInfoEvent extends Event {

	private final int result;
	private final User user;

	public UserGetInfoEvent(int result, User user) {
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
