// Stand-in for the LayaAir engine SDK's HandleMessageCallback (layaair.game.browser.HandleMessageCallback).
package layaair.game.browser;

public interface HandleMessageCallback {
	void callback(String value);
}
