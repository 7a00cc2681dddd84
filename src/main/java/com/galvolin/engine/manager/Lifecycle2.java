package com.galvolin.engine.manager;

import com.galvolin.engine.GalvolinRunConfig;

/**
 * 管理对象创建/释放的生命周期管理接口
 *
 *
 */
public interface Lifecycle2 {

	/**
	 * 初始化函数，创建引用对象。
	 */
	void init(GalvolinRunConfig config);

	/**
	 * 释放函数，清理引用对象。
	 */
	void release();
}
