/*
 * Starts a share through ShareActivity when the named third-party platform is configured, and
 * reports outcomes as ShareEvent instances through the event manager. requestShare swaps the
 * caller's handler in for the one it registered before and records the caller as the active
 * activity. It then passes the request to the share screen through a static holder field and
 * starts that screen from the application context. A platform that is not configured produces a
 * disabled event instead.
 */
package com.galvolin.engine.manager.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.event.ShareEvent;
import com.galvolin.event.handler.ShareHandler;
import com.galvolin.manager.ShareManager;
import com.galvolin.ui.share.ShareActivity;

import java.util.List;

public class ShareManagerImpl implements ShareManager{

	/**
	 * Handler registered by the previous requestShare; it is unregistered on the next call. A null
	 * callback leaves this field unchanged, so the old handler is unregistered but still stored.
	 */
	protected ShareHandler lastHandler;

	@Override
	public List<String> getEnabledPlatformNames() {
		return GalvolinController.getInstance().getThirdPlatformManager().getPlatformNames();
	}


	@Override
	public boolean isPlatformEnabled(String platformName) {
		return GalvolinController.getInstance().getThirdPlatformManager().hasPlatform( platformName );
	}

	/**
	 * ShareEvent codes used here: 0 success with the platform name, 1 failed, 2 platform disabled,
	 * 3 not supported.
	 */
	protected void notifyPlatformDisabled(){
		GalvolinController.getInstance().getEventManager().dispatchEvent( new ShareEvent( 2, null ) );
	}
	
	protected void notifyPlatformNotSupport(){

		GalvolinController.getInstance().getEventManager().dispatchEvent( new ShareEvent( 3, null ) );
	}
	protected void notifyShareFailed(){
		GalvolinController.getInstance().getEventManager().dispatchEvent( new ShareEvent( 1, null ) );
	}

	
	protected void notifyShareSuccess( String platformName ){
		GalvolinController.getInstance().getEventManager().dispatchEvent( new ShareEvent( 0, platformName ) );
	}
	
	@Override
	public void requestShare( Activity activity, String platformName, ShareManager.ShareRequest request,
			ShareHandler callback ) {
		if( lastHandler != null ){
			GalvolinController.getInstance().getEventManager().unregisterEventHandler(lastHandler);
		}
		if( callback != null ){
			GalvolinController.getInstance().getEventManager().registerEventHandler(callback);
			lastHandler = callback;
		}
		
		GalvolinController.getInstance().getActivityManager().setActiveActivity(activity);
		if( GalvolinController.getInstance().getThirdPlatformManager().hasPlatform(platformName) ){
			// The request travels through a static field rather than the intent extras, so each
			// call overwrites it.
			ShareManager.ShareRequest.Holder.pendingRequest = request;
			// The share screen is started from the controller's context, not from the activity
			// passed in.
			Context context = GalvolinController.getInstance().getContext();
			Intent intent = new Intent(context, ShareActivity.class);
			intent.putExtra("platform_name", platformName);
			context.startActivity( intent );
		}else{
			notifyPlatformDisabled();
		}
	}


}
