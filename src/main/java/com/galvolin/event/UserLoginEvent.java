package com.galvolin.event;

import com.galvolin.entity.User;

/**
 * Login result. Result: 0 success (with the user), 1 user cancel, 2 login failed, 3 third-party
 * SDK login failed (with its message).
 */
public class UserLoginEvent extends Event {

	private final int result;
	private final User user;
	private final String message;

	public UserLoginEvent(int result, User user) {
		this(result, user, null);
	}

	public UserLoginEvent(int result, User user, String message) {
		this.result = result;
		this.user = user;
		this.message = message;
	}

	public int getResult() {
		return result;
	}

	public User getUser() {
		return user;
	}

	public String getMessage() {
		return message;
	}
}
