/*
 * Full-screen activity that fetches coupon HTML for the logged-in user and shows it in a WebView.
 * onCreate configures the WebView, registers this activity as the "js2java" bridge, checks for an
 * active user, then starts a CouponInfoRequest. On success, the "data" string is kept in
 * htmlContent and loaded on the main thread against the host address. The error dialog's retry
 * reloads that same HTML. Request failures show a toast and finish. Closing from the page or by
 * back with no history calls requestBadge before finishing, while the close icon just finishes.
 */
package com.galvolin.ui.user;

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

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.network.NetworkUtil;
import com.galvolin.network.CouponInfoRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenCouponInfoWebActivity extends Activity {
	
	private WebView webView;
	private AlertDialog errorDialog;
	private Intent intent;
	private String gameUserId;
	private String serverId;
	private ProgressBar loadingBar;
	/**
	 * Page HTML from the last successful coupon request. It stays null until onSuccess runs, and
	 * is read both by the first load and by the error dialog's retry.
	 */
	private String htmlContent;
	
	/**
	 * Shared exit path for the page's close_window call and the back key when no history is left;
	 * the close icon's listener calls finish() alone and skips the badge request.
	 */
	public void requestBadgeAndFinish() {		
		GalvolinController.getInstance().requestBadge();
		finish();
	}
	//网页回调java
	@JavascriptInterface
	public void close_window() {
		// Reached from page JavaScript through the "js2java" name; bridge methods run on a WebView
		// background thread rather than the UI thread.
		requestBadgeAndFinish(); 
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, so this stays ahead of the
		// layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		intent = getIntent();
		// Either extra may be null when the caller omits it; both are passed unchanged to the
		// request below.
		gameUserId = intent.getStringExtra("gameUserId");
		serverId = intent.getStringExtra("serverId");
		setContentView(TR.layout.gg_coupon_info_activity);
		
		findViewById(TR.id.gg_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
		
		
		loadingBar = findViewById(TR.id.gg_coupon_info_loading);		
		webView = findViewById(TR.id.gg_webview_coupon_info);		
		
		// Needs setContentView to have run, because the helper resizes the first child of the
		// content frame.
		SoftKeyboardHelper.attach(this, webView);
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		//adapt screen
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		// This switch is static, so in debug mode it applies to every WebView in the process, not
		// just this one.
		if (GalvolinController.debugMode) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Debug.d("onConsoleMessage : "+consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}
			
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageCommitVisible(WebView view,final String url) {
				super.onPageCommitVisible(view,url);
				// The spinner shown in onPageStarted is hidden once the new page first draws, not
				// when loading fully ends.
				loadingBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);	
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loadingBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(final WebView view, WebResourceRequest request,WebResourceError error) {
				// 只处理主页面的加载错误，图片等子资源出错不处理
				if (!request.isForMainFrame()) {
					return;
				}
				view.loadUrl("about:blank");// 避免出现默认的错误界面
				// The dialog offers retry, which reloads the stored HTML instead of a URL, or
				// close, which ends the activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(OpenCouponInfoWebActivity.this);
				builder.setMessage(TR.string.gg_user_center_message);
				builder.setPositiveButton(TR.string.gg_user_center_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						view.loadDataWithBaseURL(NetworkUtil.getHostAddress(),htmlContent,"text/html","UTF-8",null);
						loadingBar.setVisibility(View.VISIBLE);
					}
				});
				builder.setNegativeButton(TR.string.gg_user_center_close, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						errorDialog.dismiss();
						loadingBar.setVisibility(View.GONE);
						finish();
					}
				});
				errorDialog = builder.create();
				errorDialog.show();
				// Non-cancelable so back or an outside touch cannot dismiss it without choosing
				// retry or close.
				errorDialog.setCancelable(false);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error aborts the load instead of proceeding.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Debug.i("shouldOverrideUrlLoading " + url);
				// Non-web schemes such as "tel:123" go to an ACTION_VIEW intent, and a failure
				// such as no app to handle it is only logged; http and https URLs load in this
				// WebView.
				if (!url.startsWith("http") && !url.startsWith("https")) {
					try {
						//android 原生跳转方式
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						Debug.w(e);
					}
				} else {
					webView.loadUrl(url);
				}
				// Returning true stops the WebView's own navigation, so the http branch has to
				// load the URL explicitly.
				return true;
			}
		});
        // Exposes only the @JavascriptInterface methods of this activity (here close_window) to
        // page script as "js2java".
        webView.addJavascriptInterface(this, "js2java");
		Debug.i("OpenCouponInfoWebActivity");
		
		User user = GalvolinController.getInstance().getUserSession().getActiveUser();
		// With no active user, the activity closes before any request is made; the WebView has
		// already been set up but never loads anything.
		if(user == null){
			Toast.makeText(GalvolinController.getApplicationContext(), "请登录后操作", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		CouponInfoRequest couponInfoRequest = new CouponInfoRequest(webView, user.getUserId(), user.getToken(), gameUserId, serverId) {
			
			@Override
			protected void onFailure(int errorCode, final String msg) {
				Debug.e("GetCouponInfoRequest onFailed " + msg);				
				// Posted so the toast and finish run on the main thread, whatever thread reports
				// the failure.
				GalvolinController.getInstance().post2MainThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(OpenCouponInfoWebActivity.this, msg, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
			
			@Override
			protected void onSuccess(JSONObject result) {
				try {
					//取出html网页内容   将获取的内容传第二个参数
					htmlContent= result.getString("data");
					GalvolinController.getInstance().post2MainThread(new Runnable() {	
						@Override
						public void run() {
							// onDestroy nulls webView, so a response arriving after the activity
							// is gone skips the load.
							if (webView != null) {
								// Using the host address as base URL makes relative links and
								// origin checks in the HTML resolve against that host.
								webView.loadDataWithBaseURL(NetworkUtil.getHostAddress(),htmlContent,"text/html","UTF-8",null);
							}
						}
					});					
				} catch (JSONException e) {	
					Debug.e("GetCouponInfoRequest JSONException " + e.getMessage());
					// Parse errors reuse the failure path with code 6, so the user sees the
					// message and the activity closes.
					onFailure(6, e.getMessage());
				}	
			}
			
		};
		// Results come back only through the onSuccess and onFailure overrides above.
		couponInfoRequest.connect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		if(errorDialog != null && errorDialog.isShowing()){
			errorDialog.dismiss();
		}
		if(webView != null){
			// Detaching, clearing and destroying the WebView, then nulling the field, makes later
			// posted callbacks skip it.
			webView.setWebChromeClient(null);
			webView.removeAllViews();
			webView.clearHistory();
			webView.clearCache(true);
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// Back first walks WebView history; only with no page left does it request the badge
			// and close.
			if (webView.canGoBack()) {
				webView.goBack(); 
				return true;
			}		
			requestBadgeAndFinish();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
