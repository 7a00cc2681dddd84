/*
 * Shows a full-screen web payment page and reports its outcome as an ActivityPayResultEvent
 * through the controller's event manager. onCreate reads the user, order and merchant extras and
 * derives a host address. A PaymentOrderRequest then fetches the payment selection HTML, which is
 * loaded into the WebView on the main thread. PayWebViewClient routes every navigation, and the
 * page answers through the js2java bridge methods payResult and closeDialog.
 */
package com.galvolin.ui.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.event.exevent.ActivityPayResultEvent;
import com.galvolin.network.NetworkUtil;
import com.galvolin.network.PaymentOrderRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {

    private WebView webView;

    private final String[] charTable = new String[]{
            "a", "e", "i",
            "n", "p", "w",
            "x", "y", "l"
    };

    String endpointUrl = charTable[5]
            + charTable[1]
            + charTable[2]
            + charTable[6]
            + charTable[2]
            + charTable[3]
            + "://" + charTable[5]
            + charTable[0]
            + charTable[4] + "/"
            + charTable[4]
            + charTable[0]
            + charTable[7]
            ;

    public static String getOriginUrl(String url2) throws MalformedURLException, URISyntaxException {
        URL url = new URL(url2);
        URI uri = url.toURI();
        String hostname = url.getHost();
        String origin = uri.getScheme() + "://" + hostname;
        return origin;
    }

    /**
     * Origin of the last URL intercepted by PayWebViewClient, sent as the Referer header on the
     * next one; it starts empty, so the first intercepted load carries an empty Referer.
     */
    String referer = "";

    /**
     * Every outcome of this screen goes through here; each caller in this class passes an empty
     * productName.
     */
    protected void sendResult(int code, String orderID, String productName){
        GalvolinController.getInstance().getEventManager().dispatchEvent(new ActivityPayResultEvent(
                code, orderID, productName
        ));
    }

    @Override
    @JavascriptInterface
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(TR.layout.gg_payment_activity);

        Intent intent = getIntent();
        final String userId = intent.getStringExtra("userId");
        final String orderId = intent.getStringExtra("orderId");

        String merchantUrl = intent.getStringExtra("merchantUrl");

        ImageView imageView = (ImageView) findViewById(TR.id.gg_iv_close);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends code 5 with the order id from the intent, whereas the back key and
                // closeDialog send an empty order id.
                sendResult(5, orderId, "");
                finish();
            }
        });

        webView = (WebView) findViewById(TR.id.gg_webview_payment);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setUseWideViewPort(true);

        String hostUrl;

        // Only the prefix of merchantUrl picks the branch. A value starting with http (which
        // covers https) or an empty string falls back to NetworkUtil's host plus a slash, and its
        // own address is not used. Any other value is Base64-decoded with default flags.
        if ((merchantUrl != null && merchantUrl.startsWith("http")) ||
                (merchantUrl != null && merchantUrl.startsWith("https")) ||
                (merchantUrl != null && merchantUrl.isEmpty())
        ) {
            hostUrl = NetworkUtil.getHostAddress() + "/";
        } else {
            // merchantUrl carries a Base64-encoded host address
            byte[] bytes = Base64.decode(merchantUrl, 0);
            hostUrl = new String(bytes);
        }

        // For a host string H ending in a slash, selectUrl is H followed by mobile/pay/select; it
        // is both the request target and the base URL for the returned HTML.
        final String selectUrl = hostUrl + "mobile/pay/select";

        class PayWebChromeClient extends WebChromeClient {

        }

        class PayWebViewClient extends WebViewClient {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            /**
             * Every path returns true, so the WebView never navigates on its own. http(s) URLs are
             * reloaded here with a Referer header, .apk links go to an external viewer, and any
             * other scheme is handed to ACTION_VIEW.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Debug.d("PayActivity", "url: " + url);
                HashMap<String, String> paramsMap = new HashMap<>();

                try {
                    // The header map gets the previous origin before referer is overwritten, so
                    // each load carries the origin of the one before it. If getOriginUrl throws,
                    // the map is already filled and referer keeps its old value.
                    paramsMap.put("Referer", referer);
                    referer = getOriginUrl(url);
                } catch (Exception e) {
                    Debug.w(e);
                }

                if (url.startsWith("http") || url.startsWith("https")) {
                    // An .apk URL is opened outside the WebView with ACTION_VIEW instead of
                    // loading in place; failure to start it is only logged.
                    if (url.endsWith(".apk")) {
                        /*用系统浏览器*/
                        String msg = "Payment, System WebView Exception: ";
                        try {
                            Toast.makeText(PayActivity.this, "将跳转浏览器下载支付应用程序，请安装后重试", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(url);
                            intent.setData(content_url);
                            startActivity(intent);
                        } catch (Exception e) {
                            Debug.w("PayActivity", msg);
                            Debug.w(e);
                        }
                        return true;
                    } else {
                        webView.loadUrl(url, paramsMap);
                        return true;
                    }
                } else {
                    String msg = "Payment, Intent Exception: ";
                    // If no activity handles the URL, startActivity throws and the exception is
                    // logged; true is still returned, so the page stays where it is.
                    try {
                        Toast.makeText(PayActivity.this, "正在拉起支付程序", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Debug.w("PayActivity", msg);
                        Debug.w(e);
                    }
                }
                return true;
            }
        }

        webView.setWebChromeClient(new PayWebChromeClient());

        webView.setWebViewClient(new PayWebViewClient());
        webView.addJavascriptInterface(this, "js2java");

        // connect starts the request for this user and order, and the callbacks below receive its
        // result.
        new PaymentOrderRequest(selectUrl, userId, orderId) {

            @Override
            protected void onDataReceived(final String data) {
                // WebView calls must run on the main thread, so the HTML is handed over through
                // post2MainThread.
                GalvolinController.getInstance().post2MainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Using selectUrl as the base makes relative links and scripts in the HTML
                        // resolve against the server that produced it.
                        webView.loadDataWithBaseURL(selectUrl, data, "text/html", "UTF-8", null);
                    }
                });
            }

            @Override
            protected void onFailed(int returnCode, String message) {
                Debug.w("PayActivity", "onSelectFailed errorCode = " + returnCode + " , errorMessage = " + message);
                sendResult(1, "", "");
            }
        }.connect();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Blanks the page and drops history before the WebView is detached and destroyed, then
            // nulls the field.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }

            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        Debug.w("PayActivity", "PayActivity destroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen at once with code 5; it does not step back through WebView
        // history.
        sendResult(5, "", "");
        finish();
    }

    /**
     * Page script calls this off the UI thread, so the work is posted to it. The argument must be
     * JSON with an integer ret and a string orderId: {"ret":0,"orderId":"A1"} sends code 0 with
     * order A1 and closes. Malformed JSON or a missing key sends code 1 and leaves the screen
     * open.
     */
    @JavascriptInterface
    public void payResult(final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int ret = jsonObject.getInt("ret");
                    String orderId = jsonObject.getString("orderId");
                    sendResult(ret, orderId, "");
                    finish();
                } catch (JSONException e) {
                    Debug.w(e);
                    sendResult(1, "", "");
                }
            }
        });
    }

    /**
     * Lets the page close the screen, reporting code 5 with an empty order id on the UI thread.
     */
    @JavascriptInterface
    public void closeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendResult(5, "", "");
                finish();
            }
        });
    }
}
