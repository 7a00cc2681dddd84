// Stand-in for the LayaAir engine SDK's ExportJavaFunction (layaair.game.browser.ExportJavaFunction), the only
// Java -> JS path. There is no JS runtime here: each call is recorded so tests can read what was pushed to JS.
package layaair.game.browser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExportJavaFunction {

	/** Every CallBackToJS call, in order, as {className, method, value}. */
	public static final List<String[]> calls = new CopyOnWriteArrayList<>();

	public static void CallBackToJS(String className, String method, String value) {
		calls.add(new String[] {className, method, value});
	}
}
