/*
 * Tracks the logged-in user and a locally saved user for quick login, backed by two
 * SharedPreferences files that init opens and release drops. Any method that reads or writes those
 * files must therefore run between init and release. notifyLoginSuccess stores the token, saves
 * the user to preferences, swaps the active user and dispatches logout-then-login events, then
 * starts the controller's heartbeat and anti-addiction loops. requestLogout clears local state at
 * once and reports the server's answer through notifyUserLogout or notifyLogoutFailure. A second
 * preferences file keeps past user names as keys, each with a timestamp value.
 */
package com.galvolin.engine.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.aliyun.sls.android.core.configuration.UserInfo;
import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.GalvolinRunConfig;
import com.galvolin.engine.manager.Lifecycle2;
import com.galvolin.entity.User;
import com.galvolin.event.UserLoginEvent;
import com.galvolin.event.UserLogoutEvent;
import com.galvolin.event.UserRegisterEvent;
import com.galvolin.network.LogoutRequest;
import com.galvolin.utils.APMHelper;
import com.galvolin.utils.Debug;
import com.galvolin.utils.PackConfig;

import java.util.ArrayList;

/**
 * 用户登陆会话的管理类
 * 
 *
 */
public class UserSession implements Lifecycle2 {

	/**
	 * 当前已登陆的用户
	 */
	private User activeUser;

	/**
	 * 缓存的用户，保存在本地用于快速登陆的用户信息
	 */
	private User cachedUser;

	private String loginToken;

	private SharedPreferences userInfoPrefs;
	private SharedPreferences usernamePrefs;

	/**
	 * Tags APM only when PackConfig.apmConfig equals 1; any exception is logged and swallowed, so
	 * the login flow continues.
	 */
	private void setApmUserTag(UserInfo userInfo) {
        try {
            if (PackConfig.apmConfig == 1){
                APMHelper.getInstance().setUserTag(userInfo);
				APMHelper.getInstance().updateUtdid(GalvolinController.getApplicationContext(), userInfo.uid);
            }
        } catch (Exception e) {
            Debug.w("APM", "set tag error");
            Debug.w(e);
        }
    }

	/**
	 * Resets only in-memory state; the saved user in preferences and the toolbar are untouched,
	 * and no event is sent.
	 */
	public void clearLoginState() {
		loginToken = null;
		activeUser = null;
	}

	/**
	 * 请求登出成功。
	 * 
	 */
	public void notifyUserLogout(User user) {
		// Status 0 marks a successful logout, against status 1 with a null user in
		// notifyLogoutFailure.
		GalvolinController.getInstance().getEventManager().dispatchEvent(new UserLogoutEvent(0, user));
		GalvolinPlatform.getInstance().getToolbarManager().hide();
	}

	/**
	 * 注册成功后需要调用的函数
	 *
	 */
	public void notifyRegisterSuccess(String userId, String displayName, String phoneNumber) {

		UserImpl user = new UserImpl("NO_UID", null, "NO_TOKEN", null, null);

		GalvolinController.getInstance().getEventManager().dispatchEvent(new UserRegisterEvent(user));
		Debug.i("notifyRegisterSuccess");
	}

	/**
	 * 在用户登陆成功时调用的函数。
	 */
    public void notifyLoginSuccess(String userId, String displayName, String loginToken, String thirdPlatformName,
            String thirdPlatformUserId) {
        // Kept only in this field, which clearLoginState resets to null.
        this.loginToken = loginToken;

        GalvolinController.getInstance().setLoginSuccess(true);
		Debug.d("UserSession-notifyLoginSuccess", "examplegame_"+userId);
        UserImpl user = new UserImpl(userId, displayName, loginToken, thirdPlatformName, thirdPlatformUserId);
        this.cachedUser = user;
        // saveCachedUser reads cachedUser, so the assignment above must come first.
        saveCachedUser();

        UserInfo userInfo = new UserInfo();
        userInfo.uid = userId;
        setApmUserTag(userInfo);	//若APM开关关闭，在此处将不执行任何操作
        
        // If a user was already active, handlers get a logout for that user before the login for
        // the new one; ids are not compared, so logging in again as the same user still sends both
        // events.
        User oldUser = this.activeUser;
        this.activeUser = user;
		if (oldUser != null) {
			GalvolinController.getInstance().getEventManager().dispatchEvent(new UserLogoutEvent(0, oldUser));
		}
		GalvolinController.getInstance().getEventManager().dispatchEvent(new UserLoginEvent(0, user));

		GalvolinController.getInstance().requestBadge();
		GalvolinPlatform.getInstance().getToolbarManager().show();
		// The app's foreground event comes before the config and the login, so the loops start here.
		GalvolinController.getInstance().startHeartbeat();
		GalvolinController.getInstance().startAntiAddictionCheck();
	}

	/**
	 * 清除历史缓存用户信息
	 *
	 */
	public void clearCachedUser(){
		cachedUser = null;
		// Clears every key in the user-info file, not just the three keys saveCachedUser writes.
		SharedPreferences.Editor editor = userInfoPrefs.edit();
		editor.clear();
		editor.apply();
	}

	/**
	 * 缓存用户名到历史记录
	 *
	 */
	public void saveHistoryUserName(String userName){
		SharedPreferences.Editor edit = usernamePrefs.edit();
		// The name is the key, so saving the same name again overwrites its timestamp instead of
		// adding a second entry.
		edit.putString(userName,String.valueOf(System.currentTimeMillis()));
		edit.apply();
	}

	public User getCachedUser() {
		return cachedUser;
	}


	/**
	 * 获取所有历史记录的用户名
	 *
	 */
	public ArrayList<String> getHistoryUserNames(){
		Debug.d("UserSession-getHistoryUserName");
		// Order follows the map's key set, not the stored timestamps.
		return new ArrayList<>(usernamePrefs.getAll().keySet());
	}

	/**
	 * 从本地加载缓存的用户
	 *
	 */
	public void loadCachedUser(){
		String userId = userInfoPrefs.getString("GAVEAGME_USER_ID", null);
		String token = userInfoPrefs.getString("GAVEAGME_LOGIN_TOKEN", null);
		String displayName = userInfoPrefs.getString("GAVEAGME_DISPLAY_NAME", null);
		Debug.d("UserSession-loadCachedUser", "userId: " + userId
				+ ", displayName: " + displayName);

		// A user is built only when both id and token are stored; a missing display name is
		// allowed. Otherwise cachedUser keeps its earlier value.
		if (userId != null && token != null) {
			cachedUser = new UserImpl(userId, displayName, token, null, null);
		}
	}

    public void removeHistoryUserName(String userName) {
    	SharedPreferences.Editor edit = usernamePrefs.edit();
    	edit.remove(userName);
    	edit.apply();
    }

	/**
	 * Immutable user record whose equality and hash depend only on the user id.
	 */
	public static final class UserImpl implements User {

		private String displayName;
		private String token;
		private String tpName;
		private String tpUserId;
		private String userId;

		public UserImpl(final String userId, final String displayName, final String token, final String tpName,
                                  final String tpUserId) {
			this.token = token;
			this.userId = userId;
			this.displayName = displayName;
			this.tpName = tpName;
			this.tpUserId = tpUserId;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UserImpl other = (UserImpl) obj;
			// Two users with null ids are equal; token, display name and third-party fields are
			// never compared.
			if (userId == null) {
				if (other.userId != null)
					return false;
			} else if (!userId.equals(other.userId))
				return false;
			return true;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}


		@Override
		public String getThirdPlatformName() {
			return tpName;
		}

		@Override
		public String getThirdPlatformUserId() {
			return tpUserId;
		}


		/**
		 * Returns the same value as getThirdPlatformUserId.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public String getThirdPlatfromUserId() {
			return tpUserId;
		}

		@Override
		public String getToken() {
			return token;
		}

		@Override
		public String getUserId() {
			return userId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			// Matches equals by hashing only userId; a null id gives 31 + 0 = 31.
			int result = prime + ((userId == null) ? 0 : userId.hashCode());
			return result;
		}

	}

	/**
	 * 保存缓存用户到本地
	 *
	 */
	public void saveCachedUser() {
			// Does nothing when there is no cached user; apply writes to disk asynchronously.
			if (cachedUser != null) {
				Debug.d("UserSession", "saveCachedUser userId = " + cachedUser.getUserId());
				SharedPreferences.Editor edit = userInfoPrefs.edit();
				edit.putString("GAVEAGME_USER_ID", cachedUser.getUserId());
				edit.putString("GAVEAGME_LOGIN_TOKEN", cachedUser.getToken());
				edit.putString("GAVEAGME_DISPLAY_NAME", cachedUser.getDisplayName());
				edit.apply();
			}
	}

	public User getActiveUser() {
		return activeUser;
	}

	@Override
	public void init(GalvolinRunConfig config) {
		// These fields must be set before loadCachedUser runs below, since it reads userInfoPrefs.
		userInfoPrefs = config.getContext().getSharedPreferences("GAVEAGME_USERINFO", Context.MODE_PRIVATE);
		usernamePrefs = config.getContext().getSharedPreferences("GAVEAGME_USERNAME",Context.MODE_PRIVATE);
		Debug.i("UserSession", "init");
		loadCachedUser();//更新登录成功的用户
	}

	@Override
	public void release() {
		// After this, the preference-backed methods would dereference null until init runs again.
		userInfoPrefs = null;
		usernamePrefs = null;
	}

	public void requestLogout() {
		final User user = this.activeUser;
		if (user != null) {
			// The session and local cache are cleared before the server answers, so a failed
			// request still leaves the user logged out locally. The captured user is kept
			// for the success event.
			this.activeUser = null;
			clearCachedUser();	//清除本地信息
			new LogoutRequest(user.getUserId(), user.getToken()) {

				@Override
				protected void onLogoutFailed(int errorCode, String errorMsg) {
					UserSession.this.notifyLogoutFailure();
				}

				@Override
				protected void onLogoutSuccess() {
					UserSession.this.notifyUserLogout(user);
				}
			}.connect();
		} else {
			// With no active user, no request is made and a failure event is sent at once.
			notifyLogoutFailure();
		}
	}

	/**
	 * 发送登出失败的通知
	 */
    public void notifyLogoutFailure() {
		// Hides the toolbar just as the success path does, so it is hidden whatever the outcome.
		GalvolinController.getInstance().getEventManager().dispatchEvent(new UserLogoutEvent(1, null));
		GalvolinPlatform.getInstance().getToolbarManager().hide();
	}
}
