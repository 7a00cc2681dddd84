package com.galvolin.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvolin.utils.Debug;

/**
 * Shows the page given in the "url" extra. Links opened from the privacy dialogs land here;
 * back finishes it (default handling).
 */
public class PrivacyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		Debug.i("PrivacyActivity", "url = " + url);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(url);
	}
}
