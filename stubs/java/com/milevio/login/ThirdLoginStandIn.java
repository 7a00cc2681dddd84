// Stand-in for what the WeChat and Douyin login modules share: each wraps its platform's open SDK,
// which cannot be had here. The handler plays the user authorising in the platform's app (the access
// token is made from a per-handler counter) and then does the module's own SDK work:
// ThirdLoginRequest with the platform's login_type, and the session on success.
package com.milevio.login;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.network.ThirdLoginRequest;

import login.LoginCallback;
import login.LoginHandler;

public class ThirdLoginStandIn {

	public static LoginHandler handler(final String tokenPrefix, final String loginType) {
		return new LoginHandler() {
			private int authorisations;

			@Override
			public void login(Activity activity, final LoginCallback callback) {
				new ThirdLoginRequest(tokenPrefix + (++authorisations), loginType) {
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
