package com.galvolin.event;

/**
 * Result of the guest bind check. Result: 0 ok (with the user type), 1 failed (with the error
 * message), 2 closed.
 */
public class CheckUserTypeEvent extends Event {

	private final int result;
	private final int userType;
	private final String errorMessage;

	public CheckUserTypeEvent(int result, int userType, String errorMessage) {
		this.result = result;
		this.userType = userType;
		this.errorMessage = errorMessage;
	}

	public int getResult() {
		return result;
	}

	public int getUserType() {
		return userType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
