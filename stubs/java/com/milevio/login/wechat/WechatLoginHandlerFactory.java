// Stand-in for the WeChat login module (com.milevio.login.wechat), which wraps the WeChat open SDK and
// cannot be had here. login.HandlerDiscovery loads this factory by name; its handler is the shared
// com.milevio.login.ThirdLoginStandIn with login_type "weixin".
package com.milevio.login.wechat;

import android.content.Context;

import com.milevio.login.ThirdLoginStandIn;

import java.util.Map;

import login.LoginHandler;

public class WechatLoginHandlerFactory {

	public static LoginHandler create(Map<String, String> config, Context context) {
		return ThirdLoginStandIn.handler("wx_access_token_", "weixin");
	}
}
