// Stand-in for the LayaAir engine SDK's NotchUtils (layaair.game.browser.NotchUtils): no notch, no safe inset.
package layaair.game.browser;

import android.app.Activity;

public class NotchUtils {
	public static boolean isNotch(Activity activity) {
		return false;
	}

	public static int getSafeHeight(Activity activity) {
		return 0;
	}
}
