package com.galvolin.event.handler;

import com.galvolin.entity.User;
import com.galvolin.event.Handle;
import com.galvolin.event.UserLoginEvent;

/**
 * Handler of a user switch. The switch ends with the login of the new user, so it receives the
 * {@link com.galvolin.event.UserLoginEvent}.
 */
public abstract class SwitchUserHandler implements OnceEventHandler {
	/**
	 * Result 0 passes the new user, 1 means the user cancelled, and 2 or 3 a failed login. Other
	 * results call nothing.
	 */
	@Handle(UserLoginEvent.class)
	private void onSwitchUser0(UserLoginEvent event) {
		switch (event.getResult()) {
		case 0:
			onSwitchUserSuccess(event.getUser());
			break;
		case 1:
			onUserCancel();
			break;
		case 2:
		case 3:
			onSwitchUserFailed();
			break;
		}
	}

	protected abstract void onSwitchUserSuccess(User user);

	protected abstract void onUserCancel();

	protected abstract void onSwitchUserFailed();
}
