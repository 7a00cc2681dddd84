/*
 * Keeps soft references to the login, active and pending activities so the garbage collector can
 * still reclaim them, plus a flag recording whether a login was started. startLogin sets the flag
 * and opens the login screen. isLoginActivityAlive is true only when the flag is set and a stored
 * login activity is still reachable and not finishing. clearLoginActivity resets both.
 * relaunchLogin opens the screen without touching the flag.
 */
package com.galvolin.engine.manager.impl;

import android.app.Activity;
import android.content.Intent;

import com.galvolin.engine.GalvolinRunConfig;
import com.galvolin.engine.manager.Lifecycle2;
import com.galvolin.ui.origin.OriginalLoginActivity;

import java.lang.ref.SoftReference;

public class ActivityTracker implements Lifecycle2 {

	private SoftReference<Activity> loginActivity;
	private SoftReference<Activity> activeActivity;
	private SoftReference<Activity> pendingActivity;

	/**
	 * Set only by startLogin and cleared only by clearLoginActivity. A screen opened by
	 * relaunchLogin alone is never reported alive.
	 */
	private boolean loginRequested = false;

	private boolean ready = false;

	private void openLoginActivity(Activity context) {
		Intent intent = new Intent(context, OriginalLoginActivity.class);
		context.startActivity(intent);
	}

	public Activity getLoginActivity() {
		return loginActivity == null ? null : loginActivity.get();
	}

	public void setActiveActivity(Activity activity) {
		this.activeActivity = new SoftReference<Activity>(activity);
	}

	public Activity getPendingActivity() {
		return pendingActivity == null ? null : pendingActivity.get();
	}

	public void setLoginActivity(Activity activity) {
		this.loginActivity = new SoftReference<Activity>(activity);
	}

	public void setPendingActivity(Activity activity) {
		this.pendingActivity = new SoftReference<Activity>(activity);
	}

	public boolean isLoginActivityAlive() {
		if (loginRequested == false)
			return false;

		if (this.loginActivity == null
				|| this.loginActivity.get() == null
				|| this.loginActivity.get().isFinishing())
			return false;
		return true;
	}

	public void clearLoginActivity() {
		this.loginRequested = false;
		if (this.loginActivity != null) {
			this.loginActivity.clear();
			this.loginActivity = null;
		}
	}

	public void startLogin(Activity context) {
		this.loginRequested = true;
		openLoginActivity(context);
	}

	public void relaunchLogin(Activity context) {
		this.openLoginActivity(context);
	}

	public Activity getActiveActivity() {
		return activeActivity == null ? null : activeActivity.get();
	}

	@Override
	public void init(GalvolinRunConfig config) {
	}

	@Override
	public void release() {
	}
}
