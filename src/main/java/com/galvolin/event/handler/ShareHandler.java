package com.galvolin.event.handler;

import com.galvolin.event.Handle;
import com.galvolin.event.ShareEvent;

/**
 * Base Class of {@link com.galvolin.event.ShareEvent} Handler. It stays registered until the next
 * share request replaces it.
 */
public abstract class ShareHandler implements EventHandler {
	/**
	 * Result 0 passes the platform name, 1 means failure, 2 a disabled platform, 3 an unsupported
	 * request and 4 a cancel by the user. Other results call nothing.
	 */
	@Handle(ShareEvent.class)
	private void onShare0(ShareEvent event) {
		switch (event.getResult()) {
		case 0:
			onShareSuccess(event.getPlatformName());
			break;
		case 1:
			onShareFailed();
			break;
		case 2:
			onPlatformDisabled();
			break;
		case 3:
			onPlatformNotSupport();
			break;
		case 4:
			onUserCancel();
			break;
		}
	}

	protected abstract void onShareSuccess(String platformName);

	protected abstract void onShareFailed();

	protected abstract void onPlatformDisabled();

	protected abstract void onPlatformNotSupport();

	protected abstract void onUserCancel();
}
