/*
 * Receives the version-check response and routes it. A failure or an available update is shown as
 * a dialog posted to the main thread. A current version loads the server config, marks init
 * successful, starts the privacy flow on the platform that began the check, and then reports the
 * init-success track event.
 */
package com.galvolin.engine;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.Track;
import com.galvolin.network.CheckUpdateRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.DynamicConfig;

import org.json.JSONObject;

class VersionCheckHandler extends CheckUpdateRequest {
    final CheckVersionThread outer;

    VersionCheckHandler(CheckVersionThread outer){
        this.outer = outer;
    }

    @Override
    protected void onCheckUpdateFailed(int errCode, String errMsg) {
        Debug.i("VersionCheck", "onCheckVersionFailed : " + errCode + " ,msg: " + errMsg);
        GalvolinController.getInstance().post2MainThread(new ShowCheckErrorRunnable(this, errCode, errMsg));
    }

    @Override
    protected void onCheckUpdateSuccess(JSONObject response) {
        DynamicConfig.init(response);
        Debug.i("VersionCheck", "onLatestVersion PrivacyUrl: " + DynamicConfig.getPrivacyUrl());
        // Setting init success here is what lets requestLogin and requestOwnedProduct act.
        DynamicConfig.setInitSuccess(true);
        // outer.outer is the platform, and outer.activity is the activity passed to checkVersion.
        // privacyProcessor posts its dialog to the main thread itself.
        outer.outer.privacyProcessor(outer.activity);
        GalvolinPlatform.reportTrackEvents(Track.EVENTS_INIT_SUCCESS,null);
    }

    @Override
    protected void onUpdateAvailable(JSONObject response) {
        GalvolinController.getInstance().post2MainThread(new ShowNewVersionRunnable(this, response));
    }

}
