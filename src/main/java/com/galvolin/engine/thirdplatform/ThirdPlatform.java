package com.galvolin.engine.thirdplatform;

import com.galvolin.manager.ShareManager;

import java.util.Map;

/**
 * A third platform plug-in. Subclasses live in this package, are named after the config entry and
 * take the entry's parameters in a Map constructor. getName() returns that name.
 */
public abstract class ThirdPlatform {

	protected final Map<String, String> params;

	public ThirdPlatform(Map<String, String> params) {
		this.params = params;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public abstract void requestShare(ShareManager.ShareRequest request);
}
