// Stand-in for the MSA OAID SDK's MdidSdkHelper (com.bun.miitmdid.core.MdidSdkHelper), a device service: the
// cert is accepted and the OAID is a stable UUID derived from the app's package name, given synchronously.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {

	public static boolean InitCert(Context context, String cert) {
		return true;
	}

	/** Returns 1008610 (result ok, sync) after calling listener.onSupport. */
	public static int InitSdk(Context context, boolean isLogOn, boolean isGetOAID, boolean isGetVAID,
			boolean isGetAAID, IIdentifierListener listener) {
		final String oaid = UUID.nameUUIDFromBytes(("oaid:" + context.getPackageName()).getBytes(StandardCharsets.UTF_8)).toString();
		listener.onSupport(new IdSupplier() {
			@Override
			public boolean isSupported() {
				return true;
			}

			@Override
			public boolean isLimited() {
				return false;
			}

			@Override
			public String getOAID() {
				return oaid;
			}
		});
		return 1008610;
	}
}
