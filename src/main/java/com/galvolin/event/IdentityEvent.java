package com.galvolin.event;

/**
 * Result of the identity authentication. Result: 0 ok (with the age), 1 failed, 2 closed (both
 * with the error message).
 */
public class IdentityEvent extends Event {

	private final int result;
	private final int age;
	private final String errorMessage;

	public IdentityEvent(int result, int age, String errorMessage) {
		this.result = result;
		this.age = age;
		this.errorMessage = errorMessage;
	}

	public int getResult() {
		return result;
	}

	public int getAge() {
		return age;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
