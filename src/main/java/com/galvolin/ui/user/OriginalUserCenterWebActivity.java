/*
 * Full-screen user center shown in a WebView whose address comes from the server. onCreate
 * configures the WebView, registers this activity as "js2java" and, if a user is logged in, runs
 * OpenUserCenterRequest on a new thread. The returned URL is stored in the static homeUrl and
 * loaded on the main thread. Page script calls back through the bridge methods: getInfo returns
 * app, user, device and game details only while the current page shares homeUrl's origin. The
 * others log out, close, open customer service or record a read message. pageUrl is written by the
 * WebView client and read from the bridge thread.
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

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.event.AccountEvent;
import com.galvolin.event.handler.UserLogoutHandler;
import com.galvolin.network.OpenUserCenterRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.DynamicConfig;
import com.galvolin.utils.TR;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OriginalUserCenterWebActivity extends Activity {

	private String userId;
	private ProgressBar loadingBar;
	private AlertDialog errorDialog;
	private WebView webView;
	private Intent intent;
	/**
	 * Static, so it outlives the activity and a new instance starts with the previous URL until
	 * its own request replies. "about:blank" has no host, so isHomeOrigin is false before any URL
	 * arrives. The error dialog's retry reloads this value.
	 */
	private static String homeUrl = "about:blank";
	/**
	 * Replaced with a new cache on every readInformation call.
	 */
	private ReadInformationCache messageReader;
	/**
	 * Overwritten in onCreate by the "route" extra, which may be null, and passed to the request.
	 */
	private String route = "";
	/**
	 * Volatile because onPageStarted writes it on the UI thread while getInfo reads it on the
	 * JavaScript bridge thread.
	 */
	private volatile String pageUrl;

	private static boolean isHomeOrigin(String url) {
		if (url == null || homeUrl == null) {
			return false;
		}
		Uri page = Uri.parse(url);
		Uri home = Uri.parse(homeUrl);
		return home.getHost() != null && home.getHost().equalsIgnoreCase(page.getHost())
				&& home.getScheme() != null && home.getScheme().equalsIgnoreCase(page.getScheme())
				&& home.getPort() == page.getPort();
	}

	public void requestBadgeAndFinish() {
		GalvolinController.getInstance().requestBadge();
		finish();
	}

	@JavascriptInterface
	public void accountChange() {
		Debug.i("UserCenterWebActivity", "accountChange");
		try {
			GalvolinPlatform.requestLogout(new UserLogoutHandler() {
				@Override
				protected void onUserNotLogin() {
					GalvolinController.getInstance().getEventManager().dispatchEvent(new AccountEvent(2));
				}

				@Override
				protected void onLogoutSuccess(User user) {
					GalvolinController.getInstance().getEventManager().dispatchEvent(new AccountEvent(2));
				}
			});
			requestBadgeAndFinish();
		} catch (Exception e) {
			Debug.w("UserCenterWebActivity", e);
		}
	}

	@JavascriptInterface
	public void close_window() {
		requestBadgeAndFinish();
	}

	@JavascriptInterface
	public void onlineService() {
		// Logs the configured customer-service URL, then hands this activity to the platform to
		// open the service.
		Debug.d("js bridge getInfo", "onlineService");
		Debug.d("cs url is: ", DynamicConfig.csUrl);
		GalvolinPlatform.requestCustomerService(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@JavascriptInterface
	public String getInfo() {
		// Pages from any other origin, including anything loaded before homeUrl is known, get an
		// empty JSON object "{}".
		if (!isHomeOrigin(pageUrl)) {
			Debug.w("js bridge getInfo", "page not on user center host: " + pageUrl);
			return new JSONObject().toString();
		}
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			intent.getStringExtra("loginToken");
			
			// Any exception, such as a missing active user, stops filling the map; the keys added
			// so far are still returned.
			map.put("app_id", GalvolinController.getInstance().getAppId());
			map.put("platform_id", GalvolinController.getInstance().getPlatformId());
			map.put("channel_id", GalvolinController.getInstance().getChannelId());
			map.put("user_id", GalvolinController.getInstance().getUserSession().getActiveUser().getUserId());
			map.put("login_token",GalvolinController.getInstance().getUserSession().getActiveUser().getToken());
			map.put("udid", GalvolinController.getInstance().getSystemInfo().udid);
			map.put("sdk_version","3.7.0.6.Androidx");
			map.put("imei", GalvolinController.getInstance().getSystemInfo().imei);
			// A null or empty tdid is sent as "" so the key is always present.
			if(GalvolinController.getInstance().getSystemInfo().tdid!=null&&!GalvolinController.getInstance().getSystemInfo().tdid.equals("")){
				map.put("tdid", GalvolinController.getInstance().getSystemInfo().tdid);
			}else{
				map.put("tdid", "");
			}
			map.put("package_name",GalvolinController.getApplicationContext().getPackageName());
			map.put("app_version",GalvolinController.getInstance().getSystemInfo().app_version);
			map.put("app_versioncode", GalvolinController.getInstance().getSystemInfo().app_versioncode);
			map.put("sdk_version","3.7.0.6.Androidx");
			map.put("os_version", GalvolinController.getInstance().getSystemInfo().os_version);
			map.put("mobile_operator",GalvolinController.getInstance().getSystemInfo().mobile_operator);
			map.put("os_lang", GalvolinController.getInstance().getSystemInfo().os_lang);
			map.put("os_name",GalvolinController.getInstance().getSystemInfo().os_name);
			map.put("connection_type", GalvolinController.getInstance().getSystemInfo().connection_type);		
			map.put("oaid", GalvolinController.getInstance().getSystemInfo().oaid);
			map.put("model", GalvolinController.getInstance().getSystemInfo().model);
			map.put("screen_resolution",GalvolinController.getInstance().getSystemInfo().screen_resolution);
			// "data" carries whatever the controller returns for badge info, passed through
			// unchanged.
			map.put("data", GalvolinController.getInstance().getRequestBadgeInfo());
			
			 // The game fields are added only once game user info has been set on the platform.
			 if(GalvolinPlatform.getInstance().getGameUserInfo() != null){
				 map.put("game_user_name", GalvolinPlatform.getInstance().getGameUserInfo().gameUserName);
				 map.put("game_user_id", GalvolinPlatform.getInstance().getGameUserInfo().gameUserId);
				 map.put("game_server_name", GalvolinPlatform.getInstance().getGameUserInfo().gameServerName);
				 map.put("game_server_id", GalvolinPlatform.getInstance().getGameUserInfo().gameServerId);
				 Debug.e(GalvolinPlatform.getInstance().getGameUserInfo().gameUserName);
			 }	  	
			 
		} catch (Exception e) {
			Debug.w(e);
		}
		JSONObject object = new JSONObject(map);
		Debug.d("js bridge getInfo", map.toString());
		return object.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before setContentView, as window features cannot be requested after content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		intent = getIntent();
		// This extra is used only as the owner key when readInformation caches a read message; it
		// is not checked against the active user.
		userId = intent.getStringExtra("userId");
		route = intent.getStringExtra("route");
		
    
		setContentView(TR.layout.gg_user_center_activity);

		loadingBar = findViewById(TR.id.gg_user_center_loading);

		webView = findViewById(TR.id.gg_webview_user_center);
		
		
		// Must follow setContentView, since the helper resizes the content frame's first child.
		SoftKeyboardHelper.attach(this, webView);
		// 避免页面黑屏
		webView.setBackgroundColor(Color.TRANSPARENT);

		// web 控件配置
		webView.getSettings().setJavaScriptEnabled(true);
		// 支持 dom 存储
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// 默认使用UTF编码 utf-8
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 禁用缓存
		//adapt screen
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 自适应屏幕
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// Static switch: in debug mode it enables inspection for every WebView in the process.
		if (GalvolinController.debugMode) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// 支持 Js弹出框
		webView.setWebChromeClient(new WebChromeClient());

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageCommitVisible(WebView view,String url) {
				super.onPageCommitVisible(view,url);
				loadingBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Recorded on each main-frame start, so getInfo judges the page now loading rather
				// than the first one.
				pageUrl = url;
				loadingBar.setVisibility(View.VISIBLE);
			}

			// 错误回调
			@Override
			public void onReceivedError(final WebView view, WebResourceRequest request,WebResourceError error) {
				// 只处理主页面的加载错误，图片等子资源出错不处理
				if (!request.isForMainFrame()) {
					return;
				}
				view.loadUrl("about:blank");// 避免出现默认的错误界面
				AlertDialog.Builder builder = new AlertDialog.Builder(OriginalUserCenterWebActivity.this);
				builder.setMessage(TR.string.gg_user_center_message);
				builder.setPositiveButton(TR.string.gg_user_center_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry reloads homeUrl, which is still "about:blank" if the request has
						// not replied yet.
						view.loadUrl(homeUrl);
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
				// Non-cancelable so the user must pick retry or close.
				errorDialog.setCancelable(false);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load rather than proceeding.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Debug.e("shouldOverrideUrlLoading " + url);
				
				// Non-web schemes such as "tel:123" open through an ACTION_VIEW intent, and
				// failures are only logged; http and https URLs stay in this WebView. Returning
				// true means the WebView never navigates on its own here.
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
				return true;
			}
		});
        // Page script sees accountChange, close_window, onlineService, getInfo and readInformation
        // under this name.
        webView.addJavascriptInterface(this, "js2java");
    	
		// Without an active user the activity closes before the request thread starts.
		if (GalvolinController.getInstance().getUserSession().getActiveUser() == null) {
			Toast.makeText(GalvolinController.getApplicationContext(), "请登录后操作", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// connect runs on a fresh thread, which is why both callbacks post their UI work to the
		// main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				OpenUserCenterRequest request = new OpenUserCenterRequest(GalvolinController.getInstance().getUserSession().getActiveUser().getUserId(),GalvolinController.getInstance().getUserSession().getActiveUser().getToken(),GalvolinPlatform.getInstance().getGameUserInfo(),route) {

					@Override
					protected void onFailed(int errorCode, final String message) {
							Debug.e("UcenterRequest",message);
							GalvolinController.getInstance().post2MainThread(new Runnable() {
			
								@Override
								public void run() {
									Toast.makeText(OriginalUserCenterWebActivity.this, message, Toast.LENGTH_SHORT).show();
									finish();
								}
							});
					}
					@Override
					protected void onUrlReceived(final String url) {
						GalvolinController.getInstance().post2MainThread(new Runnable() {
			
							@Override
							public void run() {
								// homeUrl is set before loading, so getInfo's origin check already
								// uses this URL when the page starts and calls in.
								homeUrl = url;
								// Skips the load if onDestroy has already released the WebView.
								if (webView != null) {
									webView.loadUrl(url);
								}
							}
						});
					}
				};
	            request.connect();
			}
		}).start();
				
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// Blanks the page and clears history before destroying; nulling the field makes a late
			// onUrlReceived skip its load.
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			webView.clearHistory();
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back walks WebView history first and closes with a badge request only when no
			// earlier page is left.
			if (webView.canGoBack()) {
				webView.goBack();// 返回前一个页面
				return true;
			}
			requestBadgeAndFinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@JavascriptInterface
    public void readInformation(String msg_id, String msgExpireAt) {

		Debug.d("js readInformation", "msg_id=" + msg_id);
		Debug.d("js readInformation", "msgExpireAt=" + msgExpireAt);
		
		// Runs on the bridge thread; msg_id and msgExpireAt are stored exactly as the page sent
		// them, under the intent's userId.
		messageReader = new ReadInformationCache(OriginalUserCenterWebActivity.this);
		messageReader.insertReadInformation(userId,msg_id,msgExpireAt);
		//缓存阅读消息
		
	}
	
}
