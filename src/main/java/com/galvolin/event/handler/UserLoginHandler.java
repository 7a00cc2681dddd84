package com.galvolin.event.handler;

import com.galvolin.entity.User;
import com.galvolin.event.Handle;
import com.galvolin.event.UserLoginEvent;

/**
 * Base Class of {@link com.galvolin.event.UserLoginEvent} Handler.
 */
public abstract class UserLoginHandler implements OnceEventHandler {
	/**
	 * Result 0 passes the user, 1 means the user cancelled, 2 a failed login, and 3 a failed
	 * third-party SDK login with its message. Other results call nothing.
	 */
	@Handle(UserLoginEvent.class)
	private void onUserLogin0(UserLoginEvent event) {
		switch (event.getResult()) {
		case 0:
			onLoginSuccess(event.getUser());
			break;
		case 1:
			onUserCancel();
			break;
		case 2:
			onLoginFailed();
			break;
		case 3:
			onTPLoginFailed(event.getMessage());
			break;
		}
	}

	protected abstract void onLoginSuccess(User user);

	protected abstract void onUserCancel();

	protected abstract void onLoginFailed();

	protected abstract void onTPLoginFailed(String message);
}
