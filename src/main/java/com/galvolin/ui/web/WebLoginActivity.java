/*
 * Runs a Weibo or QQ login page inside a WebView and passes the auth code it reports into the
 * app's token login. onCreate picks the endpoint from the "service" extra, fetches the first page
 * with WebLoginRequest and loads that HTML with loginUrl as its base. The page calls payResult
 * through the "js2java" bridge. After the WebView's current host is checked against loginUrl's
 * host, the JSON is parsed and thirdPartyLogin is called. Its TPLoginRequest either reports
 * success to GalvolinController or dispatches a failure UserLoginEvent, and the activity finishes
 * on both paths.
 */
package com.galvolin.ui.web;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.event.UserLoginEvent;
import com.galvolin.network.NetworkUtil;
import com.galvolin.network.TPLoginRequest;
import com.galvolin.network.WebLoginRequest;
import com.galvolin.utils.TR;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebLoginActivity extends Activity {

	private WebView webView;

	/**
	 * Set in onCreate before the first request; it is also the base URL for the loaded HTML and
	 * the reference host for isLoginHostPage.
	 */
	protected String loginUrl = "";
	private Button closeButton;

	protected TextView titleView;

	protected void thirdPartyLogin(String tp_uid, String authcode) {
		// The page's username becomes tp_uid, and authcode is passed to the request separately.
		Map initData = new HashMap<String, String>();
		initData.put("tp_uid", tp_uid);
		new TPLoginRequest("milevio", authcode, initData) {

			@Override
			protected void onLoginFailed(String msg) {
				// On failure, a UserLoginEvent built with 2 and null is broadcast through the
				// controller's event manager so listeners learn the login did not complete.
				GalvolinController
						.getInstance()
						.getEventManager()
						.dispatchEvent(
								new UserLoginEvent(2,
										null));

				WebLoginActivity.this.finish();
			}

			@Override
			protected void onLoginSuccess(String userId, String displayName,
					String loginToken, String extraTpName, String extraTpUid) {
				// On success, the returned user id, display name, token and third-party fields go
				// to the controller's token-login handler before the screen closes.
				GalvolinController.getInstance().notifyTokenLoginSuccess(userId,
						displayName, loginToken, extraTpName, extraTpUid);

				WebLoginActivity.this.finish();
			}
		}.connect();
	}

	@JavascriptInterface
	public void closeDialog() {
	}

	@Override
	@JavascriptInterface
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both must be set before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Only an exact SCREEN_ORIENTATION_LANDSCAPE keeps landscape; any other value, including
		// the SENSOR default when the extra is absent, gives portrait.
		int screenOrientation = getIntent().getIntExtra("screen_orientation",
				ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setRequestedOrientation(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(TR.layout.gg_payment_activity);
		Intent intent = getIntent();

		titleView = findViewById(TR.id.gg_tv_payment_title);
		webView = findViewById(TR.id.gg_webview_payment);
		closeButton = findViewById(TR.id.gg_btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		String service = intent.getStringExtra("service");
		// Any service other than "weibo", including a missing extra, falls through to QQ.
		if("weibo".equals(service)) {
			loginUrl = NetworkUtil.getHostAddress() + "/api/tpuser/weibologin";
			titleView.setText(TR.string.gg_weibo_login);
		}else{
			loginUrl = NetworkUtil.getHostAddress() + "/api/tpuser/qqlogin";
			titleView.setText(TR.string.gg_qq_login);
		}
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// CookieManager is a process-wide singleton, so this setting affects every WebView in the
		// app, not just this one.
		CookieManager.getInstance().setAcceptCookie(false);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load instead of continuing to the page.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Non-http(s) schemes are handed to the system with ACTION_VIEW, and a failure
				// such as no matching app is ignored. http and https URLs stay in this WebView,
				// and true is always returned because both cases are handled here.
				if ((!url.startsWith("http")) && (!url.startsWith("https"))) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
					}
				} else {
					webView.loadUrl(url);
				}

				return true;
			}
		});
		// Exposes this activity's @JavascriptInterface methods to page scripts under the name
		// js2java, which is how the page reaches payResult.
		webView.addJavascriptInterface(this, "js2java");

		// 登陆第一页的请求
		new WebLoginRequest(loginUrl) {

			@Override
			protected void onFailed(int code, String message) {
				WebLoginActivity.this.finish();
			}

			@Override
			protected void onDataReceived(final String data) {
				// WebView methods must be called on the thread that owns the view, so the load is
				// posted to the main thread.
				GalvolinController.getInstance().post2MainThread(

				new Runnable() {
					@Override
					public void run() {
						// Using loginUrl as the base resolves relative links and gives the page
						// that URL, which lets isLoginHostPage match its host.
						webView.loadDataWithBaseURL(WebLoginActivity.this.loginUrl, data,
								"text/html", "UTF-8", null);
					}
				});
			}

		}.connect();
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();

	}

	/**
	 * Compares hosts case-insensitively and returns false when there is no current URL or loginUrl
	 * has no host, so payResult ignores calls from pages on other hosts.
	 */
	private boolean isLoginHostPage() {
		String current = webView.getUrl();
		if (current == null) {
			return false;
		}
		String host = Uri.parse(loginUrl).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(current).getHost());
	}

	@JavascriptInterface
	public void payResult(final String json) {
		// Bridge calls arrive on a WebView background thread; webView.getUrl and the login start
		// need the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isLoginHostPage()) {
					return;
				}
				JSONObject object = null;
				try {
					// ret, authmsg, username and authcode are all required. If any key is missing,
					// getInt or getString throws, the error is only printed, no login starts and
					// the activity stays open.
					object = new JSONObject(json);
					int ret = object.getInt("ret");
					String msg = object.getString("authmsg");
					String username = object.getString("username");
					String authcode = object.getString("authcode");
					thirdPartyLogin(username, authcode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}
}
