/*
 * Shows one notification message inside a fragment, choosing per message action between plain
 * title and content text with a button, and an embedded WebView that loads the message URL. The
 * message travels through the fragment arguments, so an instance the system recreates can restore
 * it in onCreate. onCreateView then inflates the layout once, configures the WebView and calls
 * bindMessage, which picks the visible views and, for web actions, installs WebView clients and
 * the js2java bridge. Page script can call getInfo and openSystemWebvew through that bridge, and
 * getInfo uses the last started page URL to decide whether login data is returned. onDestroyView
 * tears the WebView down and clears the cached root, so the next onCreateView builds and binds
 * afresh.
 */
package com.galvolin.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.entity.User;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通知展示 fragment
 */
public class NotifyFragment extends Fragment {

    /**
     * Set directly by the one-argument constructor or restored from arguments in onCreate. The
     * lifecycle logging in onDestroyView, onDestroy and onDetach reads its id and subject, so it
     * must be non-null by then.
     */
    private NotifyActivity.MessageItem messageItem;
    private View rootView; // 缓存的根视图，onDestroyView 时清空
    private WebView webView;
    private TextView titleView;
    private TextView contentView;
    private Button confirmButton;
    /**
     * URL of the page most recently reported by onPageStarted. It is volatile because page script
     * calls getInfo, which the WebView runs on its own background thread rather than on the UI
     * thread that writes this field.
     */
    private volatile String currentPageUrl;

    /**
     * 系统重建 fragment 时使用，消息在 onCreate 中从 arguments 恢复
     */
    public NotifyFragment() {
    }

    /**
     * Also puts the message into the arguments bundle under "message", which the framework keeps
     * when it recreates the fragment through the no-argument constructor, so the item has to be
     * Serializable.
     */
    public NotifyFragment(NotifyActivity.MessageItem messageItem) {
        this.messageItem = messageItem;
        Bundle args = new Bundle();
        args.putSerializable("message", messageItem);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only an instance built with the no-argument constructor reaches this branch. It expects
        // arguments holding "message"; without them getArguments() is null and this line throws.
        if (messageItem == null) {
            messageItem = (NotifyActivity.MessageItem) getArguments().getSerializable("message");
        }
    }

    /**
     * True only when the page URL has the same scheme and host (both compared case-insensitively)
     * and the same port as the message URL. Uri.getPort returns -1 when no port is written, so a
     * page URL with an explicit :443 does not match a message URL that omits the port. A null page
     * URL, a missing message or message URL, or a page without a scheme or host gives false.
     */
    private boolean isMessageOrigin(String url) {
        if (url == null || messageItem == null || messageItem.url == null) return false;
        Uri page = Uri.parse(url);
        Uri origin = Uri.parse(messageItem.url);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(origin.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(origin.getHost())
                && page.getPort() == origin.getPort();
    }

    /**
     * Installs a chrome client, a WebViewClient and the js2java bridge before the load is queued,
     * so the first page already sees the bridge and its start is recorded in currentPageUrl.
     */
    private void loadPage(String url) {
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded when the page starts, before its script can run, so getInfo's origin
                // check refers to this page.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 遍历页面所有 <img> 元素，将其背景色设为透明
                String js = "var imgs = document.getElementsByTagName('img');" +
                        "for(var i=0; i<imgs.length; i++) {" +
                        "   imgs[i].style.setProperty('background-color', 'transparent', 'important');" +
                        "}";
                // Runs after every finished page, including pages reached by following links.
                // Together with the transparent WebView background set in onCreateView, this keeps
                // image areas from painting their own background colour.
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Debug.d("所有图片背景色已设置");
                    }
                });
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Debug.i("onReceivedSslError");
                // Any certificate error cancels the load instead of proceeding, so such a page is
                // not shown.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Debug.i("shouldOverrideUrlLoading   "+url);
                // URLs beginning with "http" load in this same WebView. Any other scheme is handed
                // to the system as an ACTION_VIEW intent, and a failure to start it, for example
                // when no app handles it, is only logged. Returning true in both cases stops the
                // WebView from also loading the URL itself.
                if (url.startsWith("http") || url.startsWith("https")) {  // 添加协议判断
                    webView.loadUrl(url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception ignore) {
                        Debug.w(ignore);
                    }
                }
                return true;
            }
        });
        // Exposes this fragment's @JavascriptInterface methods to page script under the name
        // js2java. onDestroyView removes it again before destroying the WebView.
        webView.addJavascriptInterface(this, "js2java");
        // The load goes through the controller's post2MainThread instead of being issued directly
        // here.
        GalvolinController.getInstance().post2MainThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Chooses the visible views from messageItem.action. The action must be non-null, because a
     * switch on a null String throws NullPointerException. An action matching none of the five
     * cases leaves the layout as inflated, with nothing bound. onCreateView calls this once per
     * inflation, after every view field is set.
     */
    protected void bindMessage(NotifyActivity.MessageItem messageItem) {
        Debug.d("initByNotifyType " + messageItem.toString());
        switch (messageItem.action) {
            case "text":
                // For "text" both the WebView and the button are hidden, so the button label set
                // below is not visible.
                webView.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                titleView.setText(messageItem.subject);
                contentView.setText(messageItem.content);
                confirmButton.setText(messageItem.buttonName);
                break;
            case "webview":
                titleView.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                loadPage(messageItem.url);
                break;
            case "webview_title":
                titleView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                titleView.setText(messageItem.subject);
                loadPage(messageItem.url);
                break;
            // For "redirect" the title, content and button keep their inflated visibility. With a
            // URL, the button opens it outside the app through openSystemWebvew. With a null URL,
            // the listener set in onCreateView stays, so the button just finishes the activity.
            case "redirect":
                webView.setVisibility(View.GONE);
                titleView.setText(messageItem.subject);
                contentView.setText(messageItem.content);
                confirmButton.setText(messageItem.buttonName);
                final String redirectUrl = messageItem.url;
                if (redirectUrl != null) {
                    confirmButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            openSystemWebvew(redirectUrl);
                        }
                    });
                }
                break;
            // The "url" case sets up its own client instead of calling loadPage. It tracks
            // currentPageUrl and routes links the same way, but it does not run the image script,
            // and it drops a failed intent for a non-http link without logging.
            case "url":
                titleView.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                final String pageUrl = messageItem.url;
                webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        currentPageUrl = url;
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        Debug.i("onReceivedSslError");
                        handler.cancel();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Debug.i("shouldOverrideUrlLoading : " + url);
                        if (url.startsWith("http") || url.startsWith("https")) {  // 添加协议判断
                            webView.loadUrl(url);
                        } else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception ignore) {
                            }
                        }
                        return true;
                    }
                });
                webView.addJavascriptInterface(this, "js2java");
                GalvolinController.getInstance().post2MainThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(pageUrl);
                    }
                });
                // The WebView does not save download links itself; their URL goes to
                // openSystemWebvew so another app can handle it.
                webView.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String s, String s1, String s2, long l) {
                        Debug.d("DownloadListener" + url);
                        openSystemWebvew(url);
                    }
                });
                break;
        }
    }

    /**
     * Called from page script and returns a JSON object string. The app, platform and channel ids
     * and the udid go to any page. user_id and login_token are added only when an active user
     * exists and isMessageOrigin accepts currentPageUrl. If a controller call throws, the
     * exception is logged and the keys already put are still returned, so a page can receive a
     * partial object.
     */
    @JavascriptInterface
    public String getInfo() {
        Debug.i("WebviewActivity getInfo pid = " + android.os.Process.myPid()
                + " , tid = " + android.os.Process.myTid()
                + " , uid = " + android.os.Process.myUid()
        );
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map.put("app_id", GalvolinController.getInstance().getAppId());
            map.put("platform_id", GalvolinController.getInstance().getPlatformId());
            map.put("channel_id", GalvolinController.getInstance().getChannelId());
            User user = GalvolinController.getInstance().getUserSession().getActiveUser();
            if (user != null && isMessageOrigin(currentPageUrl)) {
                map.put("user_id", user.getUserId());
                map.put("login_token", user.getToken());
            }
            map.put("udid", GalvolinController.getInstance().getSystemInfo().udid);
        } catch (Exception ex) {
            Debug.w(ex);
        }
        // 只记录键名，避免登录凭证写入日志
        Debug.i("js bridge getInfo", map.keySet().toString());
        return new JSONObject(map).toString();
    }

    /**
     * Also callable from page script. Parses the URL and starts an ACTION_VIEW intent so the
     * system picks the app that handles it. A null URL or a missing matching activity ends in the
     * catch block and is only logged.
     */
    @JavascriptInterface
    public void openSystemWebvew(final String url) {
        try {
            Uri local = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(local);
            startActivity(intent);
        } catch (Exception exp) {
            Debug.e(exp);
        }
    }

    @JavascriptInterface
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached. While rootView is non-null, the same views are returned
        // without rebinding. onDestroyView sets it to null, so the next call inflates, configures
        // and binds again.
        if (rootView == null) {
            rootView = inflater.inflate(TR.layout.gg_notify_stage, container, false);
            // WebView 初始化
            webView = rootView.findViewById(TR.id.gg_webview_notify);
            // JavaScript must stay enabled for the image script run in onPageFinished and for the
            // js2java bridge.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            // Transparent so the fragment's own background shows behind the page.
            webView.setBackgroundColor(Color.TRANSPARENT);

            // 启用缩放控制
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

            titleView = rootView.findViewById(TR.id.gg_tv_title);
            contentView = rootView.findViewById(TR.id.gg_tv_content);
            confirmButton = rootView.findViewById(TR.id.gg_btn_confirm);
            // By default the button finishes the hosting activity. The "redirect" case in
            // bindMessage may replace this with its open-URL listener.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            // Bound last, once webView, titleView, contentView and confirmButton are all assigned,
            // since bindMessage uses each of them.
            bindMessage(messageItem);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        Debug.i("onDestroy event " + messageItem.id + " " + messageItem.subject);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Debug.i("onDestroyView event " + messageItem.id + " " + messageItem.subject);
        // 1. 从父容器移除 rootView
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // 2. 清理 WebView
        if (webView != null) {
            // Stops any load before clearing history and cache. Removing js2java before destroy()
            // leaves no script bridge to this fragment on the destroyed WebView.
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.removeJavascriptInterface("js2java"); // 移除JS接口
            webView.destroy();
            // Nulled so a repeated onDestroyView skips this block and no later code reaches the
            // destroyed instance.
            webView = null;
        }
        // 3. 视图已销毁，下次 onCreateView 重新创建并绑定消息
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Debug.i("onDetach event " + messageItem.id + " " + messageItem.subject);
        super.onDetach();
    }
}
