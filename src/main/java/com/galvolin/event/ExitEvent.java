package com.galvolin.event;

/**
 * Result of the exit dialog. Result: 0 exit, 1 cancel.
 */
public class ExitEvent extends Event {

	private final int result;

	public ExitEvent(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}
}
