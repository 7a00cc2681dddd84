// Stand-in for the UC game SDK entry point (cn.uc.gamesdk.UCGameSdk). The UC sign-in and billing services are
// not rebuilt: each call is answered with its event, posted to the main looper and delivered to the @Subscribe
// methods of every registered SDKEventReceiver. Init fails (event 2) for a game id that is not positive. Payment
// answers "cancelled" unless a test sets payPaid; exit answers "cancelled" unless a test sets exitConfirmed.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {

	private static final UCGameSdk sdk = new UCGameSdk();
	private static final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
	private static int loginCount;

	/** Test hook: when true, pay answers event 7 (paid) instead of 8 (cancelled). */
	public static boolean payPaid = false;
	/** Test hook: when true, the user confirms the exit dialog (event 15) instead of cancelling it (16). */
	public static boolean exitConfirmed = false;
	/** Test hook: the last parameters given to submitRoleData / pay. */
	public static SDKParams lastRoleData;
	public static SDKParams lastPayParams;

	public static UCGameSdk defaultSdk() {
		return sdk;
	}

	public void initSdk(Activity activity, SDKParams params) {
		int gameId = ((ParamInfo) params.get("gameParams")).getGameId();
		if (gameId <= 0) fireEvent(2, "invalid game id " + gameId);
		else fireEvent(1);
	}

	public void login(Activity activity, SDKParams params) {
		fireEvent(4, "uc-sid-" + (++loginCount));
	}

	public void logout(Activity activity, SDKParams params) {
		fireEvent(13);
	}

	/** The real SDK shows its exit dialog; here the user's choice is exitConfirmed. */
	public void exit(Activity activity, SDKParams params) {
		fireEvent(exitConfirmed ? 15 : 16);
	}

	public void submitRoleData(Activity activity, SDKParams params) {
		lastRoleData = params;
	}

	public void pay(Activity activity, SDKParams params) {
		lastPayParams = params;
		fireEvent(payPaid ? 7 : 8, new OrderInfo());
	}

	public void registerSDKEventReceiver(SDKEventReceiver receiver) {
		receivers.add(receiver);
	}

	public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
		receivers.remove(receiver);
	}

	/** Posts event to the main looper; it reaches every receiver registered when it runs. */
	public static void fireEvent(final int event, final Object... args) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (SDKEventReceiver receiver : receivers) {
					for (Method m : receiver.getClass().getDeclaredMethods()) {
						Subscribe s = m.getAnnotation(Subscribe.class);
						if (s == null) continue;
						for (int e : s.event()) {
							if (e != event) continue;
							try {
								m.setAccessible(true);
								m.invoke(receiver, Arrays.copyOf(args, m.getParameterTypes().length));
							} catch (Exception ex) {
								throw new RuntimeException(ex);
							}
						}
					}
				}
			}
		});
	}
}
