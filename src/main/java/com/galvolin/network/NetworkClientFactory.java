/*
 * Returns a new HttpUrlConnectionClient on each call; no instance is shared.
 */
package com.galvolin.network;

public class NetworkClientFactory {

	public static NetworkClient create() {
		return new HttpUrlConnectionClient();
	}

}
