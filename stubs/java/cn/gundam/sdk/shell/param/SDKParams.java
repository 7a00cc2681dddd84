// Stand-in for the UC game SDK's parameter map (cn.gundam.sdk.shell.param.SDKParams).
package cn.gundam.sdk.shell.param;

import java.util.HashMap;
import java.util.Map;

public class SDKParams {
	private final Map<String, Object> values = new HashMap<>();

	public SDKParams put(String key, Object value) {
		values.put(key, value);
		return this;
	}

	public Object get(String key) {
		return values.get(key);
	}
}
