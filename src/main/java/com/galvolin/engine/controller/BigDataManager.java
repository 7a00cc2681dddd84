/*
 * Wraps one lifecycle log database; GalvolinController.init passes logDb to SessionTracker, so
 * both share it, and clearUserState empties it.
 */
package com.galvolin.engine.controller;

import android.content.Context;

import lifecycle.LifeCycleLogDb;

/**
 * 大数据：本地生命周期日志（lifecycle 库中的 LifeCycle 表）
 */
public class BigDataManager {

	final LifeCycleLogDb logDb;

	public BigDataManager(Context context) {
		logDb = new LifeCycleLogDb(context);
	}

	/**
	 * 登出时移除与用户相关的状态：清空本地日志
	 */
	public void clearUserState() {
		logDb.clearAll();
	}
}
