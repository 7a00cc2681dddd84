package com.galvolin.engine;

/**
 * Receives which activities the game user has.
 */
public interface CheckActivityRequestListener {
	void hasActivity(boolean hasCoupon, boolean hasRecharge, boolean hasLottery);
}
