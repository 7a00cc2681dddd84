package com.galvolin.engine.thirdplatform;

import java.util.Map;

/**
 * Name and parameters of one third platform. The name must match a class in
 * com.galvolin.engine.thirdplatform, and the params go to that class's constructor.
 */
public class PlatformConfig {

	private final String name;
	private final Map<String, String> params;

	public PlatformConfig(String name, Map<String, String> params) {
		this.name = name;
		this.params = params;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getParams() {
		return params;
	}

}
