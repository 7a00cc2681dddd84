package com.galvolin.engine.manager;

import android.app.Activity;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.event.handler.SwitchUserHandler;
import com.galvolin.event.handler.UserLoginHandler;
import com.galvolin.event.handler.UserLogoutHandler;
import com.galvolin.manager.UserManager;

import java.lang.ref.SoftReference;

/**
 * Keeps the calling activity, registers the caller's handler and leaves the platform work to
 * doLogin, doLogout and doSwitchUser. Results reach the handlers as events.
 */
public abstract class AbstractUserManager implements UserManager {

	/**
	 * The activity of the last request. A SoftReference keeps it from being held alive.
	 */
	protected SoftReference<Activity> activityRef;

	protected Activity getActivityContext() {
		return activityRef == null ? null : activityRef.get();
	}

	protected abstract void doLogin();

	protected abstract void doLogout();

	protected abstract void doSwitchUser();

	@Override
	public void requestLogin(Activity activity, UserLoginHandler handler) {
		activityRef = new SoftReference<Activity>(activity);
		if (handler != null) {
			GalvolinController.getInstance().getEventManager().registerEventHandler(handler);
		}
		doLogin();
	}

	@Override
	public void requestLogout(UserLogoutHandler handler) {
		if (handler != null) {
			GalvolinController.getInstance().getEventManager().registerEventHandler(handler);
		}
		doLogout();
	}

	@Override
	public void requestSwitchUser(Activity activity, SwitchUserHandler handler) {
		activityRef = new SoftReference<Activity>(activity);
		if (handler != null) {
			GalvolinController.getInstance().getEventManager().registerEventHandler(handler);
		}
		doSwitchUser();
	}

	/**
	 * Nothing to do by default; platforms that report roles to their own SDK override it.
	 */
	@Override
	public void updateGameUserInfo(UserManager.GameUserInfo gameUserInfo) {
	}
}
