package com.galvolin.engine.controller;

import com.galvolin.entity.User;
import com.galvolin.network.NetworkUtil;
import com.galvolin.network.RequestBase;
import com.galvolin.network.Response;
import com.galvolin.utils.Debug;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计上报：打点事件 (pingback) 与行为事件 (action)
 */
public class StatisticManager {

	private static final String TAG = "StatisticManager";

	/**
	 * Posts the parameters to url on a network worker thread. With signed set they go out like
	 * every SDK request, as the single encrypted form field "a"; otherwise as plain form fields.
	 * The reply is only logged.
	 */
	public void postEvent(final String url, Map<String, String> params, final boolean signed) {
		RequestBase request = new RequestBase() {
			@Override
			protected void markProcessing() {
				super.markProcessing();
				if (signed) {
					String data = NetworkUtil.buildSignedParams(paramMap);
					paramMap.clear();
					paramMap.put("a", data);
				}
			}
		};
		request.setRequestAddress(url);
		request.getParamMap().putAll(params);
		request.setResponse(new Response() {
			@Override
			public void onResponse(Result result) {
				Debug.d(TAG, "postEvent " + url + " code: " + result.getCode());
			}
		});
		request.connect();
	}

	/**
	 * 行为上报：event 名称、type 类型，params 原样附加（GalvolinPlatform.sendActionInfo 放入 event_detail）
	 */
	public void sendAction(String event, String type, Map<String, String> params) {
		GalvolinController controller = GalvolinController.getInstance();
		Map<String, String> map = new HashMap<String, String>();
		map.put("app_id", controller.getAppId());
		map.put("platform_id", controller.getPlatformId());
		map.put("channel_id", controller.getChannelId());
		map.put("ads_channel_id", controller.getAdsChannelId());
		map.put("udid", controller.getSystemInfo().udid);
		User user = controller.getUserSession().getActiveUser();
		map.put("user_id", user == null ? null : user.getUserId());
		map.put("event", event);
		map.put("event_type", type);
		map.put("client_timestamp", System.currentTimeMillis() + "");
		map.putAll(params);
		postEvent(NetworkUtil.getEventsAddress() + "/api/pingback/action", map, true);
	}
}
