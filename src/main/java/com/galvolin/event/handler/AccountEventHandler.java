package com.galvolin.event.handler;

import com.galvolin.event.AccountEvent;
import com.galvolin.event.Handle;

/**
 * Base Class of {@link com.galvolin.event.AccountEvent} Handler.
 */
public abstract class AccountEventHandler implements EventHandler {
	/**
	 * Dispatches by result: 0 logout, 1 login, 2 account change. Any other result calls nothing.
	 */
	@Handle(AccountEvent.class)
	private void onAccountEvent0(AccountEvent event) {
		switch (event.getResult()) {
		case 0:
			onAccountLogout();
			break;
		case 1:
			onAccountLogin();
			break;
		case 2:
			onAccountChange();
			break;
		}
	}

	/**
	 * User login
	 */
	protected abstract void onAccountLogin();

	/**
	 * User logout
	 */
	protected abstract void onAccountLogout();

	/**
	 * User change account.
	 */
	protected abstract void onAccountChange();
}
