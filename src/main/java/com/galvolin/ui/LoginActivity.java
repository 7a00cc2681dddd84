/*
 * Abstract base for login screens. It registers itself with the controller's activity manager on
 * create, clears that registration on destroy, and logs its lifecycle steps. It also consumes a
 * touch-down that falls outside the window, so it never reaches the superclass.
 */
package com.galvolin.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.utils.Debug;

public abstract class LoginActivity extends FragmentActivity {

	protected FragmentManager fragmentManager;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity manager holds this reference from creation until onDestroy clears it.
		GalvolinController.getInstance().getActivityManager().setLoginActivity(this);
		fragmentManager = this.getSupportFragmentManager();
		Debug.i("LoginActivity", "onCreate");
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Debug.i("LoginActivity", "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
	}

	protected void onDestroy() {
		// The controller instance is checked before the activity manager is reached, unlike in
		// onCreate.
		if (GalvolinController.getInstance() != null) {
			GalvolinController.getInstance().getActivityManager().clearLoginActivity();
		}
		super.onDestroy();
		Debug.i("LoginActivity", "onDestroy");
	}

	protected void onStop() {
		super.onStop();
		Debug.i("LoginActivity", "onStop");
	}

	protected void onStart() {
		super.onStart();
		Debug.i("LoginActivity", "onStart");
	}

	/**
	 * Touch coordinates are relative to the window, so anything more than the slop beyond any edge
	 * counts as outside. Example: with a slop of 16 and a width of 600, x = 620 is outside and x =
	 * 610 is not.
	 */
	private boolean isTouchOutside(Activity activity, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
		final View decorView = activity.getWindow().getDecorView();
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
	}

	/**
	 * Only ACTION_DOWN is checked. Later events of the same gesture go to the superclass.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && isTouchOutside(this, event)) {
			// consume touches outside the window
			return true;
		}
		return super.onTouchEvent(event);
	}
}
