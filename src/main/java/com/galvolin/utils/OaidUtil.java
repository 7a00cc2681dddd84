/*
 * Obtains the device OAID through the com.bun.miitmdid SDK, whose helper class is reached only by
 * reflection. init runs only when PackConfig.oaidConfig is 1. It loads the native library,
 * installs a certificate read from an asset file named after the package, then starts the SDK with
 * a listener. That listener stores the id in oaid, passes it to the caller's callback and
 * dispatches an OAIDInitEvent. The singleton keeps the certificate result in isCertInit, so a
 * successful install is not repeated on later init calls.
 */
package com.galvolin.utils;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.event.OAIDInitEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class OaidUtil implements NotProguard {
    private static OaidUtil instance;
    private static final String TAG = "OAIDUtil";
    public String oaid = "";
    /**
     * Passed as the SDK's logging flag on each init, so it must be set before init is called.
     */
    public boolean isSDKLogOn = true;
    private OaidCallback oaidUpdater;
    /**
     * Becomes true only after InitCert reports success, so a failed attempt is retried on the next
     * init call.
     */
    private boolean isCertInit = false;

    private OaidUtil() {}

    public static OaidUtil getInstance() {
        if (instance == null) {
            synchronized (OaidUtil.class) {
                if (instance == null) {
                    instance = new OaidUtil();
                }
            }
        }
        return instance;
    }

    public interface OaidCallback {
        void onOaidObtained(String oaid);
    }

    private IIdentifierListener iIdentifierListener;

    /**
     * For the codes logged as warnings, the listener is called directly with a new IdSupplierImpl,
     * so the caller's callback and the event still fire on failure. The two codes logged at info
     * level wait for the SDK to call the listener itself. Unknown codes, including the -1 from a
     * failed reflective call, only log and do not call the listener here.
     */
    private void handleSdkInitResult(int errCode) {
        IdSupplierImpl supplier = new IdSupplierImpl();
        switch (errCode) {
            case 1008611:
                Debug.w(TAG, "manufacturer not supported");
                iIdentifierListener.onSupport(supplier);
                break;
            case 1008612:
                Debug.w(TAG, "device not supported");
                iIdentifierListener.onSupport(supplier);
                break;
            case 1008613:
                Debug.w(TAG, "failed to load config file");
                iIdentifierListener.onSupport(supplier);
                break;
            case 1008614:
                Debug.i(TAG, "result delay (async)");
                break;
            case 1008615:
                Debug.w(TAG, "sdk call error");
                iIdentifierListener.onSupport(supplier);
                break;
            case 1008610:
                Debug.i(TAG, "result ok (sync)");
                break;
            case 1008616:
                Debug.w(TAG, "cert not init or check not pass");
                iIdentifierListener.onSupport(supplier);
                break;
            default:
                Debug.w(TAG, "getOAID: unknown code: " + errCode);
                break;
        }
    }

    /**
     * Linkage problems surface as Error subclasses rather than Exceptions, so both are caught, and
     * either case returns false.
     */
    private boolean initCertByReflection(Context context, String certName) {
        try {
            Class mdidSdkHelper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            Method initCertMethod = mdidSdkHelper.getDeclaredMethod("InitCert", Context.class, String.class);
            return (boolean) initCertMethod.invoke(mdidSdkHelper, context, loadPemFromAssetFile(context, certName));
        } catch (Error e) {
            Debug.e(TAG, "initCertByReflection Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Debug.e(TAG, "initCertByReflection failed: " + e.getMessage());
        }
        return false;
    }

    private int initSdkByReflection(Context context, boolean isSDKLogOn, IIdentifierListener listener) {
        try {
            Class mdidSdkHelper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            Method initSdkMethod = mdidSdkHelper.getDeclaredMethod("InitSdk", Context.class, boolean.class, boolean.class, boolean.class, boolean.class, IIdentifierListener.class);
            // The SDK's int result code is unboxed here and handed to handleSdkInitResult by init;
            // -1 below marks a reflective failure.
            return (int) initSdkMethod.invoke(mdidSdkHelper, context, isSDKLogOn, true, false, false, listener);
        } catch (Error e) {
            Debug.e(TAG, "initSdkByReflection Error: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Debug.w(TAG, "initSdkByReflection Exception: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Reads the asset line by line and adds a newline after each line, so the text comes back with
     * uniform line endings and a trailing newline. On IOException it logs and returns empty text.
     */
    public static String loadPemFromAssetFile(Context context, String fileName) {
        try {
            InputStream stream = context.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }

            return builder.toString();
        } catch (IOException e) {
            Debug.w(TAG, "loadPemFromAssetFile failed");
            return "";
        }
    }

    public void init(final Context appContext, final OaidCallback callback) {
        Debug.i(TAG, "OAID init");
        if (PackConfig.oaidConfig == 1) {

            try {
                // Without the native library the SDK cannot run, so a load failure ends init
                // before the callback is stored or any listener is built.
                System.loadLibrary("msaoaidsec");
            } catch (UnsatisfiedLinkError e) {
                Debug.w(TAG, "Failed to load library: " + e.getMessage());
                return;
            }
            oaidUpdater = callback;
            if (!isCertInit) {
                // For a package named com.example.app, the certificate asset is
                // com.example.app.cert.pem.
                String certName = appContext.getPackageName() + ".cert.pem";
                Debug.d(TAG, "cert name :" + certName);
                isCertInit = initCertByReflection(appContext, certName);
                if (!isCertInit) {
                    Debug.w(TAG, "getDeviceIds: cert init failed");
                    // Returning here means neither the callback nor the OAIDInitEvent fires for
                    // this call.
                    return;
                }
            }
            int errCode;
            if (isCertInit) {
                iIdentifierListener = new IIdentifierListener() {
                    @Override
                    public void onSupport(IdSupplier supplier) {
                        // A null supplier ends the listener early, so the callback is skipped in
                        // that case.
                        if (supplier == null) {
                            Debug.w(TAG, "onSupport: supplier is null");
                            return;
                        }
                        boolean supported = supplier.isSupported();
                        boolean limited = supplier.isLimited();
                        oaid = supplier.getOAID();
                        callback.onOaidObtained(oaid);
                        String ids = new StringBuilder()
                                .append("support: " + (supported ? "true" : "false")).append("\n")
                                .append("limit: " + (limited ? "true" : "false")).append("\n")
                                .append("OAID: " + oaid).append("\n")
                                .toString();
                        Debug.d(TAG, "onSupport: ids: \n" + ids);

                        // The event reports true even when the supplier says the id is unsupported
                        // or limited.
                        GalvolinController.getInstance().getEventManager().dispatchEvent(new OAIDInitEvent(true));
                    }
                };
                errCode = initSdkByReflection(appContext, isSDKLogOn, iIdentifierListener);
            } else {
                errCode = 0;
            }
            handleSdkInitResult(errCode);
        }
    }

}
