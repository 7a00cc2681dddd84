// Stand-in for a social-share platform plug-in, a <ThirdPlatform> entry of GalvolinSDK.xml that
// ThirdPlatformManagerImpl loads by name. No share service is rebuilt: the platform answers each share
// with a ShareEvent from its input. It takes a share with a message (0); it refuses an empty message (1,
// failed) and a picture unless its "picture" parameter is "true" (3, not supported).
package com.galvolin.engine.thirdplatform;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.event.ShareEvent;
import com.galvolin.manager.ShareManager;

import java.util.Map;

public class SocialShare extends ThirdPlatform {

	public SocialShare(Map<String, String> params) {
		super(params);
	}

	@Override
	public void requestShare(ShareManager.ShareRequest request) {
		int result = 0;
		if (request.getPictureSource() != null && !"true".equals(params.get("picture"))) {
			result = 3;
		} else if (request.getMessage() == null || request.getMessage().trim().isEmpty()) {
			result = 1;
		}
		GalvolinController.getInstance().getEventManager().dispatchEvent(new ShareEvent(result, result == 0 ? getName() : null));
	}
}
