package com.galvolin.engine.manager;

import android.app.Activity;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.event.AccountEvent;
import com.galvolin.event.handler.AccountEventHandler;
import com.galvolin.manager.ToolBarManager;

import java.lang.ref.SoftReference;

/**
 * Base of the toolbar managers: account handler registration and the account change event.
 */
public abstract class AbstractToolBarManager implements ToolBarManager {

	protected SoftReference<Activity> activityRef;

	protected Activity getActivityContext() {
		return activityRef == null ? null : activityRef.get();
	}

	@Override
	public void registerAccountEvent(Activity activity, AccountEventHandler handler) {
		GalvolinController.getInstance().getEventManager().registerEventHandler(handler);
	}

	/**
	 * Tells the account handlers that the user changed account (AccountEvent 2).
	 */
	public void notifyAccountChange() {
		GalvolinController.getInstance().getEventManager().dispatchEvent(new AccountEvent(2));
	}
}
