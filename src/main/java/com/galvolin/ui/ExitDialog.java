package com.galvolin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galvolin.utils.NotProguard;
import com.galvolin.utils.GalvolinString;

/**
 * There is one shared instance per process, so isShowing stops a second exit dialog from stacking
 * over the first.
 */
public class ExitDialog implements NotProguard {
	protected static ExitDialog instance;

	protected boolean isShowing = false;
	// The activity the showing dialog belongs to; the dialog goes when it is destroyed.
	protected Activity shownOn;

	public interface ExitCallback {
		public abstract void onConfirm();

		public abstract void onCancel();
	}

	public static ExitDialog getInstance() {
		if (instance == null) {
			instance = new ExitDialog();
		}
		return instance;
	}

	private void show(Activity activity, final ExitCallback callback) {
		// setCancelable(false) leaves the two buttons as the only way to close the dialog, and
		// both of them clear isShowing; a dialog whose activity was destroyed is gone as well.
		if (isShowing && !shownOn.isDestroyed()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setMessage(GalvolinString.exit_title).setCancelable(false).setPositiveButton(GalvolinString.exit_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				isShowing = false;
				callback.onConfirm();
			}
		}).setNegativeButton(GalvolinString.exit_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isShowing = false;
				callback.onCancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		isShowing = true;
		shownOn = activity;
	}

	/**
	 * Callable from any thread; the dialog is built and shown on the UI thread of the given
	 * activity.
	 */
	public void exit(final Activity activity, final ExitCallback callback) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				show(activity, callback);
			}
		});
	}
}
