/*
 * Shrinks an activity's content view to the window area left visible, so a soft keyboard does not
 * cover it. attach creates an instance that the global-layout listener keeps reachable. On each
 * layout pass, adjustLayout compares the visible height with the root height and sets the content
 * child's height.
 */
package com.galvolin.ui.user;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class SoftKeyboardHelper {
	private View contentView;
	private FrameLayout.LayoutParams layoutParams;
	private int lastVisibleHeight;

	private SoftKeyboardHelper(Activity activity, WebView activityRootView) {
		// Requires setContentView to have run, since it takes child 0 of the content frame.
		FrameLayout content = activity.findViewById(android.R.id.content);
		contentView = content.getChildAt(0);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					adjustLayout();
				}
			});
		layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
	}

	int getVisibleHeight() {
		Rect rect = new Rect();
		contentView.getWindowVisibleDisplayFrame(rect);
		return rect.bottom - rect.top;
	}

	public static void attach(Activity activity, WebView activityRootView) {
		new SoftKeyboardHelper(activity, activityRootView);
	}


	private void adjustLayout() {
		int visibleHeight = getVisibleHeight();
		if (visibleHeight != lastVisibleHeight) {
			int rootViewHeight = contentView.getRootView().getHeight();
			int heightDifference = rootViewHeight - visibleHeight;
			// A gap over a quarter of the root counts as a keyboard. With a root of 2000 and
			// visible height 1200, the gap is 800, which exceeds 500, so the height becomes 1200.
			// With visible 1900, the gap is 100 and the height goes back to 2000.
			if (heightDifference > (rootViewHeight / 4)) {
				// keyboard probably just became visible
				layoutParams.height = rootViewHeight - heightDifference;
			} else {
				// keyboard probably just became hidden
				layoutParams.height = rootViewHeight;
			}
			contentView.requestLayout();
			// requestLayout triggers another layout pass, and remembering the height keeps that
			// pass from resizing again.
			lastVisibleHeight = visibleHeight;
		}
	}
}
