// Stand-in for the Douyin login module (com.milevio.login.douyin), which wraps the Douyin open SDK and
// cannot be had here. login.HandlerDiscovery loads this factory by name; its handler is the shared
// com.milevio.login.ThirdLoginStandIn with login_type "douyin".
package com.milevio.login.douyin;

import android.content.Context;

import com.milevio.login.ThirdLoginStandIn;

import java.util.Map;

import login.LoginHandler;

public class DouyinLoginHandlerFactory {

	public static LoginHandler create(Map<String, String> config, Context context) {
		return ThirdLoginStandIn.handler("dy_access_token_", "douyin");
	}
}
