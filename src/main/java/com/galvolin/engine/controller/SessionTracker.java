/*
 * Writes a session_start item into the lifecycle log shared with BigDataManager.
 * GalvolinController.init calls start once. reset writes another start record by calling start
 * again.
 */
package com.galvolin.engine.controller;

import com.galvolin.utils.Debug;

import lifecycle.LifeCycleItem;
import lifecycle.LifeCycleLogDb;

/**
 * 会话记录：每次会话开始时在生命周期日志中写入一条 session_start
 */
public class SessionTracker {

	private final LifeCycleLogDb logDb;

	SessionTracker(LifeCycleLogDb logDb) {
		this.logDb = logDb;
	}

	void start() {
		LifeCycleItem item = new LifeCycleItem("session_start");
		logDb.insertItem(item);
		Debug.d("SessionTracker", "session start at " + item.formatTime());
	}

	/**
	 * 结束当前会话并开始新的会话
	 */
	public void reset() {
		start();
	}
}
