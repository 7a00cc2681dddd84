package com.galvolin.manager;

import com.galvolin.engine.manager.Lifecycle2;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes track events (e.g. OPEN, CREATE_ORDER, FINISH_ORDER, PURCHASE) to the configured
 * trackers.
 */
public interface TrackManager extends Lifecycle2 {

	void trackEvent(TrackEvent event);

	/**
	 * A named event with string parameters.
	 */
	class TrackEvent {
		private final String eventName;
		private final Map<String, String> extraParams = new HashMap<String, String>();

		public TrackEvent(String eventName) {
			this.eventName = eventName;
		}

		public String getEventName() {
			return eventName;
		}

		public TrackEvent setExtraParams(String key, String value) {
			extraParams.put(key, value);
			return this;
		}

		public String getExtraParam(String key) {
			return extraParams.get(key);
		}
	}

	/**
	 * A tracker plug-in, loaded by name with a Map constructor.
	 */
	interface Tracker {
		void trackEvent(TrackEvent event);
	}
}
