/*
 * Declares the account requests a game makes, each with a handler that receives the outcome, plus
 * a report of the current game role. GameUserInfo holds the role's fields; all but type are public
 * fields with setters and getters as well.
 */
package com.galvolin.manager;

import android.app.Activity;

import com.galvolin.event.handler.SwitchUserHandler;
import com.galvolin.event.handler.UserLoginHandler;
import com.galvolin.event.handler.UserLogoutHandler;

/**
 * Login, logout, user switch and game role reporting.
 */
public interface UserManager {

	/**
	 * UserLoginHandler is a OnceEventHandler, so it is dropped after the first UserLoginEvent it
	 * receives.
	 */
	void requestLogin(Activity activity, UserLoginHandler handler);

	void requestLogout(UserLogoutHandler handler);

	/**
	 * SwitchUserHandler also listens for UserLoginEvent, so while registered it receives a login
	 * result from any source and is removed by the first one.
	 */
	void requestSwitchUser(Activity activity, SwitchUserHandler handler);

	void updateGameUserInfo(GameUserInfo gameUserInfo);

	/**
	 * Game role info. type is the report reason, e.g. "CreateRole", "EnterServer" or "LevelUp".
	 */
	class GameUserInfo {
		/**
		 * Public like the other role fields, so a setter call and a direct write have the same
		 * effect.
		 */
		public String gameUserId;
		public String gameUserName;
		public String gameServerId;
		public String gameServerName;
		public String gameUserLevel;
		public String gameUserVipLevel;
		public String gameRoleCreateAt;
		/**
		 * Reachable only through setType and getType.
		 */
		private String type;

		public String getGameUserId() {
			return gameUserId;
		}

		public void setGameUserId(String gameUserId) {
			this.gameUserId = gameUserId;
		}

		public String getGameUserName() {
			return gameUserName;
		}

		public void setGameUserName(String gameUserName) {
			this.gameUserName = gameUserName;
		}

		public String getGameServerId() {
			return gameServerId;
		}

		public void setGameServerId(String gameServerId) {
			this.gameServerId = gameServerId;
		}

		public String getGameServerName() {
			return gameServerName;
		}

		public void setGameServerName(String gameServerName) {
			this.gameServerName = gameServerName;
		}

		public String getGameUserLevel() {
			return gameUserLevel;
		}

		public void setGameUserLevel(String gameUserLevel) {
			this.gameUserLevel = gameUserLevel;
		}

		public String getGameUserVipLevel() {
			return gameUserVipLevel;
		}

		public void setGameUserVipLevel(String gameUserVipLevel) {
			this.gameUserVipLevel = gameUserVipLevel;
		}

		public String getGameRoleCreateAt() {
			return gameRoleCreateAt;
		}

		public void setGameRoleCreateAt(String gameRoleCreateAt) {
			this.gameRoleCreateAt = gameRoleCreateAt;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
}
