package com.galvolin.engine;

/**
 * Receives the product the player picked on the activity page.
 */
public interface ProductInfoListener {
	void onProductInfoReceived(String productId, String productName);
}
