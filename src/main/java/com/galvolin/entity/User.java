package com.galvolin.entity;

/**
 * A logged-in SDK user.
 */
public interface User {

	String getUserId();

	String getToken();

	String getDisplayName();

	String getThirdPlatformName();

	String getThirdPlatformUserId();

	/**
	 * @deprecated misspelt; use {@link #getThirdPlatformUserId()}.
	 */
	@Deprecated
	String getThirdPlatfromUserId();
}
