/*
 * Holds the startup settings for the engine: app credentials, server addresses, channel ids,
 * locale, screen orientation, debug and version-check flags, plus lists of enabled third-party
 * platforms and trackers. A config is either built directly with the public constructor and
 * setters, or read from an XML asset by initFromXML. initFromXML streams the XML once and copies
 * the attributes of a RunConfig tag into fields, and the attributes of a Permissions tag into a
 * map. Child tags inside ThirdPlatform or Tracker become list entries. The getters hand out the
 * same list and map objects the config holds, so changes made through them are seen by every
 * holder of this config.
 */
package com.galvolin.engine;

import android.content.Context;

import app.milevio.HumeChannelProvider;

import com.galvolin.engine.thirdplatform.PlatformConfig;
import com.galvolin.engine.track.TrackerConfig;
import com.galvolin.utils.Debug;
import com.galvolin.utils.NotProguard;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Orientation constants are plain ints; getScreenOrientation returns one of these after XML
 * parsing, but setScreenOrientation stores any int unchecked.
 */
public final class GalvolinRunConfig implements NotProguard{
	
	// 竖屏(默认)
	public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
	// 横屏
	public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
	// 由系统传感器自动控制
	public static final int SCREEN_ORIENTATION_AUTO = 4;
	
	private List extraPermissionList;

	private String appId;
	private String appKey;
	private String channelId;
	private String hostAddress;
	private String platformId;
	private String hostPrefix;
	private String wxAppId;
	private String permissionTips;
	private boolean debug;

	private String eventAddress;

	private Context context;

	private List<PlatformConfig> thirdPlatformList;

	private List<TrackerConfig> trackerList;
	private Map<String, String> extraAttrMap;
	private Map<String, String> extraPermissionMap;

	private Locale locale;
	// 横竖屏切换
	private int screenOrientation = SCREEN_ORIENTATION_PORTRAIT;
	// 是否支持版本更新
	private boolean checkVersion;
	private String adsChannelId;
	/**
	 * Used only by initFromXML; every string field stays null and every flag false until a
	 * matching XML attribute sets it.
	 */
	private GalvolinRunConfig(Context context) {
		this.context = context;
		thirdPlatformList = new ArrayList<PlatformConfig>();
		trackerList = new ArrayList<TrackerConfig>();
		extraAttrMap = new HashMap<String, String>();
		extraPermissionMap = new HashMap<String, String>();
	}

	public GalvolinRunConfig(Context context, String appId, String appKey,
			String channelId) {
		this.context = context;
		this.appId = appId;
		this.appKey = appKey;
		this.channelId = channelId;

		thirdPlatformList = new ArrayList<PlatformConfig>();

		trackerList = new ArrayList<TrackerConfig>();
		extraAttrMap = new HashMap<String, String>();
		extraPermissionMap = new HashMap<String, String>();

		debug = false;
	}

	/*
	 * 未指定资源路径时，默认使用 "GalvolinSDK.xml"
	 */
	public static GalvolinRunConfig initFromXML(Context context) {
		return initFromXML(context, "GalvolinSDK.xml");
	}

	/**
	 * Opens the asset at path; any failure, from a missing asset through malformed XML to a parser
	 * error, is logged and rethrown as a RuntimeException without the original cause, so callers
	 * see only the message.
	 */
	public static GalvolinRunConfig initFromXML(Context context, String path) {
		try (InputStream stream = context.getAssets().open(path)) {
			Debug.i("GalvolinRunConfig", "init RunConfig from XML");
			GalvolinRunConfig config = new GalvolinRunConfig(context);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(stream, "UTF-8");

			// True while inside a ThirdPlatform or Tracker element; any other start tag seen
			// meanwhile is read as one entry of that section.
			boolean parsingThirdPlatform = false;
			boolean parsingTracker = false;

			int eventType = xmlPullParser.getEventType();

			// eventType is refreshed at the top of each pass and next() advances at the bottom, so
			// the condition tests the event read in the previous pass.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = xmlPullParser.getEventType();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xmlPullParser.getName().equals("RunConfig")) {
						int attributeCount = xmlPullParser.getAttributeCount();
						for (int i = 0; i < attributeCount; i++) {
							String name = xmlPullParser.getAttributeName(i);
							String value = xmlPullParser.getAttributeValue(i);

							// Each attribute overwrites its field, so if the same name appears
							// again in a later RunConfig tag, the later value wins.
							if ("appId".equals(name)) {
								config.appId = value;
							} else if ("appKey".equals(name)) {
								config.appKey = value;
							} else if ("hostAddress".equals(name)) {
								config.hostAddress = value;
							} else if ("hostPrefix".equals(name)) {
								config.hostPrefix = value;
							} else if ("eventAddress".equals(name)) {
								config.eventAddress = value;
							} else if ("channelId".equals(name)) {
								config.channelId = value;
							} else if ("platformId".equals(name)) {
								config.platformId = value;
							} else if ("language".equals(name)) {
								// Value is taken as a language code, e.g. "zh" gives a Locale with
								// language zh and no country; without this attribute getLocale
								// returns null.
								config.locale = new Locale(value);
							} else if ("checkVersion".equals(name)) {
								// Boolean.parseBoolean yields true only for "true" in any case;
								// "yes" or "1" give false.
								config.checkVersion = Boolean.parseBoolean(value);
							} else if ("ads_channel_id".equals(name)) {
								config.adsChannelId = value;
								// An empty ads_channel_id means the channel is read through
								// HumeChannelProvider from the context instead.
								if (value.isEmpty()) {
									config.adsChannelId = HumeChannelProvider.readChannel(context);
								}
								Debug.i("ads_channel_id",config.adsChannelId);
							} else if ("debug".equals(name)) {
								config.debug = Boolean.parseBoolean(value);
							} else if ("screenOrientation".equals(name)) {
								// Matched case-insensitively; any other text, e.g. "sensor",
								// selects SCREEN_ORIENTATION_AUTO (4), while omitting the
								// attribute keeps PORTRAIT.
								if("LANDSCAPE".equalsIgnoreCase(value)){
									config.screenOrientation = SCREEN_ORIENTATION_LANDSCAPE;
								}else if("PORTRAIT".equalsIgnoreCase(value)){
									config.screenOrientation = SCREEN_ORIENTATION_PORTRAIT;
								}else{
									config.screenOrientation = SCREEN_ORIENTATION_AUTO;
								}
							} else if ("wxAppId".equals(name)) {
								config.wxAppId = value;
							} else if ("permissionTips".equals(name)) {
								config.permissionTips = value;
							} else {
								// Unrecognised RunConfig attributes are kept by name and can be
								// read back with getExtraAttribute.
								config.extraAttrMap.put(name, value);
							}
						}
					} else if (xmlPullParser.getName().equals("Permissions")) {
						int attributeCount = xmlPullParser.getAttributeCount();
						for (int i = 0; i < attributeCount; i++) {
							String name = xmlPullParser.getAttributeName(i);
							String value = xmlPullParser.getAttributeValue(i);
							
							// Every Permissions attribute is stored as-is; a repeated name
							// replaces the earlier value.
							config.extraPermissionMap.put(name, value);
						}
						
					} else if ("ThirdPlatform"
							.equals(xmlPullParser.getName())) {
						parsingThirdPlatform = true;
					} else if ("Tracker".equals(xmlPullParser.getName())) {
						parsingTracker = true;
					} else {
						// Both flags are tested independently, so a tag nested inside both
						// sections is added to both lists.
						if (parsingThirdPlatform) {
							Map<String, String> param = new HashMap<String, String>();
							boolean enabled = false;
							int attributeCount = xmlPullParser
									.getAttributeCount();
							for (int i = 0; i < attributeCount; i++) {
								String name = xmlPullParser
										.getAttributeName(i);
								String value = xmlPullParser
										.getAttributeValue(i);
								// "enabled" only gates the entry and is not passed on; e.g. <QQ
								// enabled="true" key="k"/> adds PlatformConfig("QQ", {key=k}),
								// while a missing or false enabled drops the tag.
								if ("enabled".equals(name)) {
									enabled = Boolean.parseBoolean(value);
									continue;
								}
								param.put(name, value);
							}
							if (enabled) {
								config.addThirdPlatformSupport(
										xmlPullParser.getName(), param);
							}
						}
						if (parsingTracker) {
							Map<String, String> param = new HashMap<String, String>();
							boolean enabled = false;
							int attributeCount = xmlPullParser
									.getAttributeCount();
							for (int i = 0; i < attributeCount; i++) {
								String name = xmlPullParser
										.getAttributeName(i);
								String value = xmlPullParser
										.getAttributeValue(i);
								if ("enabled".equals(name)) {
									enabled = Boolean.parseBoolean(value);
									continue;
								}
								param.put(name, value);
							}
							if (enabled) {
								config.getTrackerList().add(
										new TrackerConfig(xmlPullParser
												.getName(), param));
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Only the section's own end tag clears its flag; end tags of entries are
					// ignored.
					if ("ThirdPlatform".equals(xmlPullParser.getName())) {
						parsingThirdPlatform = false;
					}
					if ("Tracker".equals(xmlPullParser.getName())) {
						parsingTracker = false;
					}
					break;
				}

				xmlPullParser.next();
			}

			return config;
		} catch (Exception e) {
			Debug.w("GalvolinRunConfig", "Cannot init RunConfig from XML");
			throw new RuntimeException("Cannot init RunConfig from XML.");
		}
	}

	public void addThirdPlatformSupport(String name) {
		// Registers a platform with a null parameter map rather than an empty one.
		addThirdPlatformSupport(name, null);
	}

	public void addThirdPlatformSupport(String name, Map<String, String> param) {
		thirdPlatformList.add(new PlatformConfig(name, param));
	}

	/**
	 * Reflects the checkVersion attribute or setter; false by default.
	 */
	public boolean enableCheckVersion(){
		return checkVersion;
	}
	
	public String getAdsChannelId() {
		return adsChannelId;
	}
	
	public String getAppId() {
		return appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getChannelId() {
		return channelId;
	}

	public Context getContext() {
		return context;
	}

	public String getEventAddress() {
		return eventAddress;
	}

	public String getExtraAttribute(String key) {
		return extraAttrMap.get(key);
	}

	/**
	 * Returns the live map, so edits through it change this config.
	 */
	public Map<String, String> getExtraAttributeMap() {
		return extraAttrMap;
	}

	public String getExtraPermission(String key) {
		return extraPermissionMap.get(key);
	}

	/**
	 * Live map of Permissions attributes; edits through it change this config.
	 */
	public Map<String, String> getExtraPermissionMap() {
		return extraPermissionMap;
	}

	public String getHostAddress() {
		return hostAddress;
	}
	
	public Locale getLocale() {
		return locale;
	}

	
	public String getHostPrefix() {
		return hostPrefix;
	}
	
	public String getPermissionTips() {
		return permissionTips;
	}

	public String getPlatformId() {
		return platformId;
	}

	public int getScreenOrientation() {
		return screenOrientation;
	}

	/**
	 * Live list; holds only platforms marked enabled in XML plus any added through
	 * addThirdPlatformSupport.
	 */
	public List<PlatformConfig> getThirdPlatformList() {
		return thirdPlatformList;
	}

	/**
	 * Live list; initFromXML appends enabled trackers to it through this getter.
	 */
	public List<TrackerConfig> getTrackerList() {
		return trackerList;
	}
	
	public String getWxAppId() {
		return wxAppId;
	}

	public boolean isDebug() {
		return debug;
	}
	
	
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	
	public void setCheckVersion(boolean checkVersion) {
		this.checkVersion = checkVersion;
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setEventAddress(String eventAddress) {
		this.eventAddress = eventAddress;
	}
	
	public void setExtraAttribute(String key, String value) {
		extraAttrMap.put(key, value);
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}
	
	public void setHostPrefix(String hostPrefix) {
		this.hostPrefix = hostPrefix;
	}
	
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setPermissionTips(String permissionTips) {
		this.permissionTips = permissionTips;
	}
	
	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}
	
	public void setScreenOrientation(int screenOrientation) {
		this.screenOrientation = screenOrientation;
	}

	public void setWxAppId(String wxAppId) {
		this.wxAppId = wxAppId;
	}
}
