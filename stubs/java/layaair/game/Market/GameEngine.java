// Stand-in for the LayaAir engine SDK's GameEngine (layaair.game.Market.GameEngine). The engine is not
// rebuilt here: its view is a plain dark View, and the last results passed on are kept for tests.
package layaair.game.Market;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;

public class GameEngine implements IPlugin {

	private static GameEngine instance;

	private final Context context;
	private View view;

	/** Request code of the last onActivityResult / onRequestPermissionsResult passed on (-1 = none). */
	public int lastActivityResultCode = -1;
	public int lastPermissionsResultCode = -1;

	public GameEngine(Context context) {
		this.context = context;
		instance = this;
	}

	public static GameEngine getInstance() {
		return instance;
	}

	@Override
	public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy) {
	}

	@Override
	public void game_plugin_set_option(String key, String value) {
	}

	@Override
	public void game_plugin_init(int threadMode) {
		view = new View(context);
		view.setBackgroundColor(0xFF101018);
	}

	@Override
	public View game_plugin_get_view() {
		return view;
	}

	@Override
	public void game_plugin_onPause() {
	}

	@Override
	public void game_plugin_onResume() {
	}

	@Override
	public void game_plugin_onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		lastActivityResultCode = requestCode;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		lastPermissionsResultCode = requestCode;
	}

	public void onTrimMemory(int level) {
	}
}
