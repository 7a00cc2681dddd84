/*
 * Drives login, logout and user switching. requestLogin returns early while a started login screen
 * is alive. Otherwise it records the caller, registers the handler and tries automatic login. With
 * a cached user it shows a full-screen loading dialog and, after a one-second pause on a
 * background thread, logs in with the cached token; on failure it falls back to the login screen.
 * Switching users logs out on the server and reopens the login screen whatever the outcome.
 */
package com.galvolin.engine.manager.impl;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.engine.manager.AbstractUserManager;
import com.galvolin.entity.Track;
import com.galvolin.entity.User;
import com.galvolin.event.UserLogoutEvent;
import com.galvolin.event.handler.SwitchUserHandler;
import com.galvolin.event.handler.UserLoginHandler;
import com.galvolin.network.LogoutRequest;
import com.galvolin.network.LoginWithTokenRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

import java.lang.ref.SoftReference;

public class UserManagerImpl extends AbstractUserManager {


	@Override
	protected void doLogin() {
		// startLogin also marks the login as requested, which isLoginActivityAlive needs before it
		// can report the screen alive.
		GalvolinController.getInstance().getActivityManager().startLogin( getActivityContext() );
	}
	
	@Override
	protected void doLogout() {
		GalvolinController.getInstance().getUserSession().requestLogout();
	}

	/**
	 * 切换用户时调用<br>
	 * 退出当前用户登陆状态<br>
	 */
	@Override
	protected void doSwitchUser() {
		final User user = GalvolinController.getInstance().getUserSession().getActiveUser();
		// Without a complete session there is nothing to log out on the server, so the login
		// screen is simply reopened.
		if( user == null || user.getToken() == null || user.getUserId() == null ){
			GalvolinController.getInstance().getActivityManager().relaunchLogin( getActivityContext() );
		}else{
			// Local state is cleared before the server request, so it stays cleared even when
			// logout fails.
			GalvolinController.getInstance().getUserSession().clearLoginState();
			GalvolinController.getInstance().getUserSession().clearCachedUser();
			GalvolinPlatform.getInstance().gameUserInfo = null;
			new LogoutRequest( user.getUserId(), user.getToken() ){

				// On failure only a code 1 logout event is sent; the login-success flag and the
				// toolbar are left as they are, but the login screen still reopens.
				protected void onLogoutFailed( int code, String message ) {
					GalvolinController.getInstance().getEventManager().dispatchEvent( new UserLogoutEvent( 1, null ) );
					GalvolinController.getInstance().getActivityManager().relaunchLogin( getActivityContext() );
				}
				
				protected void onLogoutSuccess() {
					GalvolinController.getInstance().getEventManager().dispatchEvent( new UserLogoutEvent( 0, user ) );
					GalvolinController.getInstance().setLoginSuccess(false);
					GalvolinPlatform.getInstance().getToolbarManager().hide();
					GalvolinController.getInstance().getActivityManager().relaunchLogin( getActivityContext() );
				}
				
			}.connect();
		}
	}
	
	/**
	 * 自动登录提示框<br>
	 * 请求自动登录<br>
	 */
	protected void requestAutoLogin(){
		GalvolinController.getInstance().post2MainThread( new Runnable(){

			@Override
			public void run() {
				final User user = GalvolinController.getInstance().getUserSession().getCachedUser();
				if( user != null ){
					final Dialog dialog = new Dialog(GalvolinController.getInstance()
							.getContext(),
							TR.style.tivic_fullscreen_transparent_dialog);

					// Token login failure falls back to the regular login screen; success hands
					// the returned identity to the controller.
					final LoginWithTokenRequest loginRequest = new LoginWithTokenRequest(user.getUserId(), user.getToken() ){

						@Override
						protected void onLoginFailed( int code, String message ) {
							doLogin();
						}

						@Override
						protected void onLoginSuccess(String userId, String displayName, String token, String thirdPartyName, String thirdPartyUserId) {
							GalvolinController.getInstance()
							.notifyTokenLoginSuccess(userId, displayName, token,
									thirdPartyName, thirdPartyUserId);
						}
						
						@Override
						protected void markFinished() {
							super.markFinished();
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						}
						
					};

					// The loading dialog stands in for the request's own progress dialog.
					loginRequest.enableProgressDialog(false);
					
					// On Android 9 and later the dialog is made immersive full screen with
					// transparent bars and may draw into the display cutout.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						int flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
						dialog.getWindow().getDecorView().setSystemUiVisibility(flag);
						dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						dialog.getWindow().setNavigationBarColor(Color.TRANSPARENT);
						dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);

						WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
						lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
						dialog.getWindow().setAttributes(lp);
					}
					
					dialog.setContentView( TR.layout.gg_login_loading );
					dialog.findViewById(TR.id.gg_btn_switch).setOnClickListener( new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// Interrupting first stops the delayed thread from connecting if its
							// one-second wait has not ended; the user switch then runs.
							loginRequest.interrupt();
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
							doSwitchUser();
						}
						
					});
					dialog.setCancelable(false);
					dialog.show();
					
					// Waits one second before connecting, and skips the request if the switch
					// button interrupted it in the meantime.
					new Thread(){
						public void run(){
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								Debug.w(e);
							}
							if( loginRequest.isInterrupted() == false ){
								loginRequest.connect();
							}
						}
					}.start();
				}else{
					// No cached user, so the login screen opens directly.
					doLogin();
				}
			}
			
		});
	}

	@Override
	public void requestLogin( Activity activity, UserLoginHandler handler ) {

		GalvolinPlatform.reportTrackEvents( Track.EVENTS_REQUEST_LOGIN, null );
		
		// Returns without storing the activity or registering the handler, though the request was
		// already reported as a track event above.
		if( GalvolinController.getInstance().getActivityManager().isLoginActivityAlive() ){
			return;
		}
		
		activityRef = new SoftReference<Activity>( activity );
		GalvolinController.getInstance().getActivityManager().setActiveActivity( activity );
		if( handler != null ){
			GalvolinController.getInstance().getEventManager().registerEventHandler( handler );
		}
		
		requestAutoLogin();
	}
	
	@Override
	public void requestSwitchUser(Activity activity, SwitchUserHandler handler) {
		// Same guard as requestLogin: no switch while a started login screen is still alive.
		if( GalvolinController.getInstance().getActivityManager().isLoginActivityAlive() ){
			return;
		}
		
		super.requestSwitchUser(activity, handler);
	}
}
