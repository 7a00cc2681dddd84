// Stand-in for the Douyin login module (com.milevio.login.douyin), which wraps the Douyin open SDK and
// cannot be had here. login.HandlerDiscovery loads this factory by name. Its handler plays the user
// authorising in the Douyin app (the access token is made from a per-handler counter) and then does
// the module's own SDK work: ThirdLoginRequest with login_type "douyin", and the session on success.
package com.milevio.login.douyin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.network.ThirdLoginRequest;

import java.util.Map;

import login.LoginCallback;
import login.LoginHandler;

public class DouyinLoginHandlerFactory {

	public static LoginHandler create(Map<String, String> config, Context context) {
		return new LoginHandler() {
			private int authorisations;

			@Override
			public void login(Activity activity, final LoginCallback callback) {
				new ThirdLoginRequest("dy_access_token_" + (++authorisations), "douyin") {
					@Override
					protected void onLoginSuccess(String userId, String displayName, String loginToken, String tpName, String tpUid) {
						GalvolinController.getInstance().notifyTokenLoginSuccess(userId, displayName, loginToken, tpName, tpUid);
					}

					@Override
					protected void onLoginFailed(final int errorCode, final String msg) {
						new Handler(Looper.getMainLooper()).post(() -> callback.onResult(errorCode, msg));
					}
				}.connect();
			}

			@Override
			public boolean isAvailable(Context context) {
				return true;
			}

			@Override
			public void release() {
			}
		};
	}
}
