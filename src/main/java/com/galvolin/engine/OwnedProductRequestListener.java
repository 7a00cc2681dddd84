package com.galvolin.engine;

/**
 * Receives the result of an owned-product query.
 */
public interface OwnedProductRequestListener {
	void onFailed(int code, String message);
}
