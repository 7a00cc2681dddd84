/*
 * Shows, hides and releases the floating toolbar window. show and hide run on the main thread,
 * posting themselves there when called from another thread. show does nothing unless the
 * controller has an active user. registerAccountEvent only adds the given handler to the event
 * manager and ignores the activity.
 */
package com.galvolin.engine.manager.impl;

import android.app.Activity;
import android.content.Context;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.engine.manager.AbstractToolBarManager;
import com.galvolin.event.handler.AccountEventHandler;
import com.galvolin.utils.Debug;

import floatwindow.FloatWindow;

import java.lang.ref.SoftReference;

public final class ToolBarManagerImpl extends AbstractToolBarManager{

	public ToolBarManagerImpl( Context context ){
		// The context is cast to Activity, so passing any other kind of Context throws
		// ClassCastException here.
		activityRef = new SoftReference<Activity>( (Activity)context );
	}

	@Override
	public void hide() {
		Debug.i( "ToolBarManagerImpl", "hide" );
		if( GalvolinController.isMainThread() == false ){
            GalvolinController.getInstance().post2MainThread( new Runnable(){
                public void run(){
                	FloatWindow.getInstance().hide();
                }
            });
		}else{
			FloatWindow.getInstance().hide();
		}
	}

	@Override
	public void registerAccountEvent( Activity activity, AccountEventHandler handler ) {
		if( handler != null ){
			GalvolinController.getInstance().getEventManager().registerEventHandler( handler );
		}
	}

	@Override
	public void release() {
		Debug.d( "ToolBarManagerImpl", "release" );
		// Runs on the calling thread, unlike show and hide.
		FloatWindow.getInstance().release();
	}

	@Override
	public void show() {
		Debug.i( "ToolBarManagerImpl", "show" );
		if( GalvolinController.getInstance().hasActiveUser() ==  false ){
			Debug.i( "ToolBarManagerImpl", "show cancel，not found active user" );
			return;
		}
		if( GalvolinController.isMainThread() == false ){
            GalvolinController.getInstance().post2MainThread( new Runnable(){
                public void run(){
                	FloatWindow.getInstance().show();
                }
            });
		}else{
			FloatWindow.getInstance().show();
		}
	}

}
