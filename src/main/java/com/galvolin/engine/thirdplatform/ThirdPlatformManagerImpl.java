package com.galvolin.engine.thirdplatform;

import com.galvolin.engine.GalvolinRunConfig;
import com.galvolin.engine.manager.Lifecycle2;
import com.galvolin.utils.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @see com.galvolin.engine.GalvolinRunConfig
 */
public class ThirdPlatformManagerImpl implements Lifecycle2 {

	private final List<ThirdPlatform> platforms = new ArrayList<ThirdPlatform>();

	/**
	 * Get the third platform
	 * 
	 * @param name
	 *            third platform name
	 * @return Platform instance
	 */
	public ThirdPlatform getPlatform(String name) {
		// The first platform whose name equals the argument wins. Null comes back when none
		// matches.
		for (ThirdPlatform tp : platforms)
			if (tp.getName().equals(name))
				return tp;
		return null;

	}

	/**
	 * Gets the name list of all third platforms in the current
	 * {@link ThirdPlatformManagerImpl}
	 * 
	 * @return A list of third party platform names
	 */
	public List<String> getPlatformNames() {
		// A new list on each call, so changing it does not touch the registered platforms.
		List<String> platformNames = new ArrayList<String>();
		for (ThirdPlatform tp : platforms) {
			platformNames.add(tp.getName());
		}
		return platformNames;
	}

	/**
	 * Add the platform to the {@link ThirdPlatformManagerImpl}
	 * 
	 * @param pc
	 *            {@link PlatformConfig} info of platform
	 */
	public void addPlatform(PlatformConfig pc) {
		try {
			// The config name is a simple class name in this package, and that class needs a
			// constructor taking a Map.
			Class<?> c = Class.forName("com.galvolin.engine.thirdplatform." + pc.getName());
			platforms.add((ThirdPlatform) c.getDeclaredConstructor(
					Map.class).newInstance(pc.getParams()));
		} catch (Exception e) {
			Debug.e(e);
			// Any load or construction failure is rethrown unchecked, so init stops at the first
			// bad platform and later ones are not added.
			throw new RuntimeException("Cannot init this Platform : "
					+ pc.getName());
		}
	}

	public boolean hasPlatform(String platformName){
		return getPlatform(platformName) != null;
	}
	@Override
	public void init(GalvolinRunConfig config) {
		for (PlatformConfig pc : config.getThirdPlatformList()) {
			addPlatform(pc);
		}
	}

	@Override
	public void release() {
	}
	

}
