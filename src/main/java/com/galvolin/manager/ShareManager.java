package com.galvolin.manager;

import android.app.Activity;
import android.graphics.Bitmap;

import com.galvolin.event.handler.ShareHandler;

import java.util.List;

/**
 * Sharing through the enabled third platforms.
 */
public interface ShareManager {

	List<String> getEnabledPlatformNames();

	boolean isPlatformEnabled(String platformName);

	void requestShare(Activity activity, String platformName, ShareRequest request, ShareHandler callback);

	/**
	 * Content shown on the share screen and passed to the platform.
	 */
	class ShareRequest {
		private String message;
		private String appName;
		private String description;
		private String caption;
		private Bitmap pictureSource;

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getCaption() {
			return caption;
		}

		public void setCaption(String caption) {
			this.caption = caption;
		}

		public Bitmap getPictureSource() {
			return pictureSource;
		}

		public void setPictureSource(Bitmap pictureSource) {
			this.pictureSource = pictureSource;
		}

		/**
		 * Hands the request to the share screen, which takes it and clears the field.
		 */
		public static class Holder {
			public static ShareRequest pendingRequest;
		}
	}
}
