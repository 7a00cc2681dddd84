// Stand-in for the UC game SDK's init parameters (cn.gundam.sdk.shell.open.ParamInfo).
package cn.gundam.sdk.shell.open;

public class ParamInfo {
	private boolean enablePayHistory;
	private boolean enableUserChange;
	private int gameId;
	private int serverId;
	private UCOrientation orientation;

	public void setEnablePayHistory(boolean enablePayHistory) {
		this.enablePayHistory = enablePayHistory;
	}

	public void setEnableUserChange(boolean enableUserChange) {
		this.enableUserChange = enableUserChange;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public int getGameId() {
		return gameId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public void setOrientation(UCOrientation orientation) {
		this.orientation = orientation;
	}
}
