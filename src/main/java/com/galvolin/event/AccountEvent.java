package com.galvolin.event;

/**
 * Account state change. Result: 0 logout, 1 login, 2 account change.
 */
public class AccountEvent extends Event {

	private final int result;

	public AccountEvent(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}
}
