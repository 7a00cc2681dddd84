/*
 * Base for handlers of IdentityEvent. Result 0 goes to onSuccess with the age, 1 to onFailed and 2
 * to onClosed, the last two with the event's error message.
 */
package com.galvolin.event.handler;

import com.galvolin.event.Handle;
import com.galvolin.event.IdentityEvent;

/**
 * Base Class of {@link IdentityEvent} Handler.
 */
public abstract class IdentityHandler implements OnceEventHandler {
	@Handle(IdentityEvent.class)
	private void onIdentity0(IdentityEvent event) {
		// Other result codes are ignored.
		switch (event.getResult()) {
		case 0:
			onSuccess(event.getAge());
			break;
		case 1:
			onFailed(event.getErrorMessage());
			break;
		case 2:
			onClosed(event.getErrorMessage());
			break;
		}
	}

	/**
	 * Identity Success
	 */
	abstract protected void onSuccess(int age);

	/**
	 * Identity exception
	 */
	abstract protected void onFailed(String message);

	/**
	 * Identity Closed
	 */
	abstract protected void onClosed(String message);

}
