/*
 * Opens a full-screen web page for the signed-in user's in-game activity, using the gameUserId and
 * serverId extras. After the WebView is configured, onCreate requires an active user, and then an
 * OpenActivityRequest obtains the page address from the game_coupon_url field. That address is
 * stored in couponUrl and loaded on the main thread. If the main page fails to load, a retry
 * dialog reloads couponUrl. The page talks back through js2java, either closing with a badge
 * request or reporting a chosen product to the static ProductInfoListener.
 */
package com.galvolin.ui.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galvolin.engine.ProductInfoListener;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.network.OpenActivityRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

import org.json.JSONObject;

public class OpenActWebActivity extends Activity {

    private String gameUserId,serverId;
    private WebView webView;
    /**
     * Loaded over a main-frame page that failed, so the error dialog sits over an empty page.
     */
    private static String blankUrl = "about:blank";
    private Intent intent;
    private AlertDialog dialog;
    private ProgressBar progressBar;
    /**
     * Set only by a successful OpenActivityRequest and reused by the retry button, so it stays
     * null if the request never succeeded.
     */
    private String couponUrl = null;
    /**
     * Static, so it is shared by all instances and must be set through setProductInfoListener
     * before the page calls getProductInfo.
     */
    private static ProductInfoListener productInfoListener;

    public static void setProductInfoListener(ProductInfoListener listener) {
        productInfoListener = listener;
    }

    /**
     * Used by the back key and close_window; the close button at the top finishes without
     * requesting the badge.
     */
    public void finishWithBadge() {
        // 请求小红点
        GalvolinController.getInstance().requestBadge();
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 获取 gameUserId,serverId
        intent = getIntent();
        gameUserId = intent.getStringExtra("gameUserId");
        serverId=intent.getStringExtra("serverId");

        setContentView(TR.layout.gg_coupon_info_activity);

        findViewById(TR.id.gg_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = findViewById(TR.id.gg_coupon_info_loading);

        webView = findViewById(TR.id.gg_webview_coupon_info);
        SoftKeyboardHelper.attach(this, webView);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        //网页不能同时加载https和http的资源解决办法
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Remote debugging of WebView contents is a process-wide switch, turned on here only when
        // the controller's debugMode flag is set.
        if(GalvolinController.debugMode){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Debug.e("onConsoleMessage : "+consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // The progress bar shows from onPageStarted until the new page is first drawn.
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
                //只处理主页面的加载错误，图片等子资源出错不处理
                if (!request.isForMainFrame()) {
                    return;
                }
                //加载出错时，加载空白页面
                view.loadUrl(blankUrl);
                // Each main-frame error builds a new dialog and stores it in the field, so
                // onDestroy and the close button act on the latest one.
                AlertDialog.Builder builder = new AlertDialog.Builder(OpenActWebActivity.this);
                builder.setMessage(TR.string.gg_user_center_message);
                builder.setPositiveButton(TR.string.gg_user_center_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //重新加载活动页面
                        view.loadUrl(couponUrl);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                builder.setNegativeButton(TR.string.gg_user_center_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // dialog here is the activity field, still visible because the parameter
                        // is named dialogInterface.
                        dialog.dismiss();
                        progressBar.setVisibility(View.GONE);
                        finish();
                    }
                });
                dialog = builder.create();
                dialog.show();
                // Not cancelable, so tapping outside or pressing back cannot dismiss it; the user
                // must either retry or close.
                dialog.setCancelable(false);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors cancel the load instead of proceeding.
                handler.cancel();
            }

            // Every URL is consumed. http(s) addresses are reloaded in this WebView, and any other
            // scheme goes to ACTION_VIEW, where a missing handler is logged and ignored.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Debug.e("shouldOverrideUrlLoading "+url);

                if (url.startsWith("http") || url.startsWith("https")) {
                    webView.loadUrl(url);
                    return true;
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Debug.w(e);
                    }
                    return true;
                }
            }
        });

        // Page script reaches close_window and getProductInfo through this name.
        webView.addJavascriptInterface(this, "js2java");

        Debug.i("OpenActWebActivity");

        User activeUser = GalvolinController.getInstance().getUserSession().getActiveUser();

        // Without an active user there is no id or token for the request, so the screen closes
        // after the WebView was configured.
        if(activeUser==null){
            Debug.e("checkActivity activeUser is null  请登录后操作");
            finish();
            return;
        }

        // A local subclass, so its callbacks can reach this activity's webView and couponUrl
        // fields.
        class OpenWebViewRequest extends OpenActivityRequest{
            public OpenWebViewRequest(WebView webView, String userId, String token, String gameUserId, String serverId) {
                super(webView, userId, token, gameUserId, serverId);
            }

            @Override
            protected void onOpenActivityFailed(int code, final String msg) {
                Debug.e("GetActInfoRequest onFailed " + msg);
                // The toast and finish are posted to the main thread; this path also handles a
                // response lacking game_coupon_url.
                GalvolinController.getInstance().post2MainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OpenActWebActivity.this, msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            protected void onOpenActivitySuccess(JSONObject response) {
                try {
                    // getString throws if game_coupon_url is absent; the catch then reports a
                    // failure with code 0.
                    couponUrl = response.getString("game_coupon_url");
                    GalvolinController.getInstance().post2MainThread(new Runnable() {
                        @Override
                        public void run() {
                            // webView is null once onDestroy has run, so a response that arrives
                            // after the screen closed loads nothing.
                            if (webView != null) {
                                webView.loadUrl(couponUrl);
                            }
                        }
                    });
                } catch (Exception e){
                    Debug.e("GetCouponInfoRequest JSONException " + e.getMessage());
                    onOpenActivityFailed(0, e.getMessage());
                }
            }
        }

        new OpenWebViewRequest(webView, activeUser.getUserId(), activeUser.getToken(), gameUserId, serverId).connect();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        // Any open retry dialog is dismissed so it does not outlive the activity window.
        super.onDestroy();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (webView != null) {
            // Before destroy, the chrome client is removed and the cache is cleared, disk files
            // included. Nulling webView is what the success callback checks.
            webView.setWebChromeClient(null);
            webView.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    @JavascriptInterface
    public void close_window(){
        finishWithBadge();
    }

    /**
     * Runs on the WebView's bridge thread, so the static listener is called there before the
     * screen closes.
     */
    @JavascriptInterface
    public void getProductInfo(String productId, String productName){
        Debug.e("getProductInfo productId "+productId+" productName "+productName);
        productInfoListener.onProductInfoReceived(productId, productName);
        finish();
    }

    /**
     * 设置返回键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. Only when there is nothing to go back to does it
        // close the screen with a badge request; other keys keep default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finishWithBadge();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


}
