/*
 * Holds the run settings for the SDK: credentials, addresses, locale, screen orientation, flags,
 * extra attributes, and lists of third-party platform and tracker entries. A config is built
 * either with the public constructor and setters, or by initFromXML. initFromXML reads an asset
 * with a pull parser and copies RunConfig attributes into fields. It adds enabled child elements
 * of ThirdPlatform and Tracker sections to the two lists. Getters hand out the stored lists and
 * map themselves, so callers share one mutable state with this object.
 */
package com.lorvonor.engine;

import android.content.Context;

import com.lorvonor.engine.thirdplatform.ThirdPlatformConfig;
import com.lorvonor.engine.track.TrackEventData;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.NotProguard;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class TivicloudRunConfig implements NotProguard {

	/**
	 * Codes stored in screenOrientation; initFromXML maps LANDSCAPE and PORTRAIT
	 * case-insensitively and any other value to AUTO.
	 */
	public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
	public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
	public static final int SCREEN_ORIENTATION_AUTO = 4;

	private String appId;
	private String appKey;
	private String channelId;
	private String sign;
	private String hostAddress;
	private String apiAddress;
	private String platformId;
	private String packeageId;
	private Locale locale;
	private Context context;
	private List<ThirdPlatformConfig> thirdPlatformList;
	private List<TrackEventData> trackerList;
	/**
	 * Receives every RunConfig attribute that matches none of the known keys, keyed by attribute
	 * name.
	 */
	private Map<String, String> extraAttrMap;

	/**
	 * Portrait unless a setter or a screenOrientation attribute changes it.
	 */
	private int screenOrientation = SCREEN_ORIENTATION_PORTRAIT;

	private boolean debug;
	private boolean checkVersion;

	/**
	 * Starts with empty lists and map and debug off; host, API address, sign, locale and the other
	 * strings stay null until set.
	 */
	public TivicloudRunConfig(Context context, String appId, String appKey,
			String channelId) {
		this.context = context;
		this.appId = appId;
		this.appKey = appKey;
		this.channelId = channelId;
		this.thirdPlatformList = new ArrayList<ThirdPlatformConfig>();
		this.trackerList = new ArrayList<TrackEventData>();
		this.extraAttrMap = new HashMap<String, String>();
		this.debug = false;
	}

	/**
	 * Adds an entry whose config map is null.
	 */
	public void addThirdPlatformSupport(String platformId) {
		addThirdPlatformSupport(platformId, null);
	}

	public boolean enableCheckVersion() {
		return checkVersion;
	}

	public String getApiAddress() {
		return apiAddress;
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

	/**
	 * Returns null when the key was never set.
	 */
	public String getExtraAttribute(String key) {
		return extraAttrMap.get(key);
	}

	/**
	 * Returns the live map, so puts by the caller change this config.
	 */
	public Map<String, String> getExtraAttributeMap() {
		return extraAttrMap;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getPackeageId() {
		return packeageId;
	}

	public String getPlatformId() {
		return platformId;
	}

	public int getScreenOrientation() {
		return screenOrientation;
	}

	public String getSign() {
		return sign;
	}

	public List<ThirdPlatformConfig> getThirdPlatformList() {
		return thirdPlatformList;
	}

	public List<TrackEventData> getTrackerList() {
		return trackerList;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setApiAddress(String apiAddress) {
		this.apiAddress = apiAddress;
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

	public void setExtraAttribute(String key, String value) {
		extraAttrMap.put(key, value);
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setPackeageId(String packeageId) {
		this.packeageId = packeageId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public void setScreenOrientation(int screenOrientation) {
		this.screenOrientation = screenOrientation;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * Reads the default asset name.
	 */
	public static TivicloudRunConfig initFromXML(Context ctx) {
		return initFromXML(ctx, "TivicloudSDK.xml");
	}

	public static TivicloudRunConfig initFromXML(Context ctx, String assetName) {
		// try-with-resources closes the asset stream on success and on failure alike.
		try (InputStream in = ctx.getAssets().open(assetName)) {
			TivicloudRunConfig runConfig = new TivicloudRunConfig(ctx);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(in, "UTF-8");
			boolean startThirdPlatform = false;
			boolean startTracker = false;
			// The loop reads the event type at the top of each pass and advances with next() at
			// the end; the condition tests the type read earlier, so after next() reaches
			// END_DOCUMENT one more pass runs that matches no case.
			int event = xmlPullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				event = xmlPullParser.getEventType();
				switch (event) {
				case XmlPullParser.START_TAG:
					// Each attribute of RunConfig is copied into its field in document order, so a
					// repeated key keeps the last value.
					if (xmlPullParser.getName().equals("RunConfig")) {
						int count = xmlPullParser.getAttributeCount();
						String key;
						String value;
						for (int i = 0; i < count; i++) {
							key = xmlPullParser.getAttributeName(i);
							value = xmlPullParser.getAttributeValue(i);
							if ("appId".equals(key)) {
								runConfig.appId = value;
							} else if ("appKey".equals(key)) {
								runConfig.appKey = value;
							} else if ("channelId".equals(key)) {
								runConfig.channelId = value;
							} else if ("platformId".equals(key)) {
								runConfig.platformId = value;
							} else if ("sign".equals(key)) {
								runConfig.sign = value;
							} else if ("language".equals(key)) {
								runConfig.locale = new Locale(value);
							} else if ("checkVersion".equals(key)) {
								// parseBoolean gives true only for "true" in any case; "yes" or
								// "1" give false.
								runConfig.checkVersion = Boolean
										.parseBoolean(value);
							} else if ("debug".equals(key)) {
								runConfig.debug = Boolean.parseBoolean(value);
							} else if ("package".equals(key)) {
								runConfig.packeageId = value;
							} else if ("hostAddress".equals(key)) {
								runConfig.hostAddress = value;
							} else if ("apiAddress".equals(key)) {
								runConfig.apiAddress = value;
							} else if ("screenOrientation".equals(key)) {
								if ("LANDSCAPE".equalsIgnoreCase(value)) {
									runConfig.screenOrientation = TivicloudRunConfig.SCREEN_ORIENTATION_LANDSCAPE;
								} else if ("PORTRAIT".equalsIgnoreCase(value)) {
									runConfig.screenOrientation = TivicloudRunConfig.SCREEN_ORIENTATION_PORTRAIT;
								} else {
									runConfig.screenOrientation = TivicloudRunConfig.SCREEN_ORIENTATION_AUTO;
								}
							} else {
								runConfig.extraAttrMap.put(key, value);
							}
						}
					} else if ("ThirdPlatform".equals(xmlPullParser.getName())) {
						startThirdPlatform = true;
					} else if ("Tracker".equals(xmlPullParser.getName())) {
						startTracker = true;
					} else {
						// Inside ThirdPlatform, the element name becomes the platform id, and
						// every attribute except "enabled" goes into its config map; for example
						// <Foo enabled="true" key="k"/> adds id Foo with {key=k}.
						if (startThirdPlatform) {
							Map<String, String> platformConfig = new HashMap<String, String>();
							String key;
							String value;
							int count = xmlPullParser.getAttributeCount();
							boolean enabled = false;
							for (int i = 0; i < count; i++) {
								key = xmlPullParser.getAttributeName(i);
								value = xmlPullParser.getAttributeValue(i);
								if ("enabled".equals(key)) {
									enabled = Boolean.parseBoolean(value);
								} else {
									platformConfig.put(key, value);
								}
							}
							// An element whose enabled attribute is absent or not "true" is
							// skipped.
							if (enabled) {
								runConfig.addThirdPlatformSupport(
										xmlPullParser.getName(), platformConfig);
							}
						}
						// Tracker entries follow the same rule; a tag seen while both flags are
						// set is added to both lists.
						if (startTracker) {
							Map<String, String> trackerConfig = new HashMap<String, String>();
							String key;
							String value;
							int count = xmlPullParser.getAttributeCount();
							boolean enabled = false;
							for (int i = 0; i < count; i++) {
								key = xmlPullParser.getAttributeName(i);
								value = xmlPullParser.getAttributeValue(i);
								if ("enabled".equals(key)) {
									enabled = Boolean.parseBoolean(value);
								} else {
									trackerConfig.put(key, value);
								}
							}
							if (enabled) {
								runConfig.getTrackerList().add(
										new TrackEventData(xmlPullParser
												.getName(), trackerConfig));
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Resetting on the section end tag stops later elements being taken as
					// entries.
					if ("ThirdPlatform".equals(xmlPullParser.getName())) {
						startThirdPlatform = false;
					}
					if ("Tracker".equals(xmlPullParser.getName())) {
						startTracker = false;
					}
					break;
				}
				xmlPullParser.next();
			}
			return runConfig;
		} catch (Exception e) {
			Debug.w("TivicloudRunConfig", "Cannot init RunConfig from XML");
			Debug.w(e);
			throw new RuntimeException("Cannot init RunConfig from XML.");
		}
	}

	/**
	 * Used by initFromXML; strings stay null, debug and checkVersion false, and orientation
	 * portrait until attributes set them.
	 */
	private TivicloudRunConfig(Context context) {
		this.context = context;
		this.thirdPlatformList = new ArrayList<ThirdPlatformConfig>();
		this.trackerList = new ArrayList<TrackEventData>();
		this.extraAttrMap = new HashMap<String, String>();
	}

	/**
	 * config may be null, as from the one-argument overload; entries are appended in call order
	 * and duplicates are kept.
	 */
	public void addThirdPlatformSupport(String platformId,
			Map<String, String> config) {
		thirdPlatformList.add(new ThirdPlatformConfig(platformId, config));
	}

}
