// Stand-in for an ad-tracking SDK plug-in, configured as <Tracker><Record enabled="true"/></Tracker> in
// GalvolinSDK.xml and loaded by TrackManagerImpl as com.milevio.ads.track.<Name>Tracker. No ad SDK here:
// it records every event it receives so tests can read them.
package com.milevio.ads.track;

import com.galvolin.manager.TrackManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordTracker implements TrackManager.Tracker {

	/** Every event received, in order, by any instance. */
	public static final List<TrackManager.TrackEvent> events = new CopyOnWriteArrayList<>();

	public RecordTracker(Map<String, String> params) {
	}

	@Override
	public void trackEvent(TrackManager.TrackEvent event) {
		events.add(event);
	}
}
