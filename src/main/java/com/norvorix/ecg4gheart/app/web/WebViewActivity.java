/*
 * Shows a web page inside the app. initData reads the intent extras, sets or hides the top bar,
 * turns on JavaScript and DOM storage, exposes a JsBridge as jsObj and loads the url. The
 * WebViewClient re-adds or removes jsObj on each navigation it intercepts, depending on whether
 * the link's host matches the starting url's host. The WebChromeClient drives the progress bar
 * and, when no title was passed, fills the bar title. Back first walks the WebView history, and
 * both bridge methods finish the activity on the UI thread.
 */
package com.norvorix.ecg4gheart.app.web;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;

/**
 * 内置浏览器：extras url（页面地址）、title（标题）、showTitle（false 时隐藏标题栏）、
 * unscramble（解读购买页：页面回调 kouci() 时提示数据已提交）。
 * 页面可通过 jsObj.back() 关闭本页。
 */
public class WebViewActivity extends BaseActivity {

    private QMUITopBar topBar;
    private ProgressBar progressBar;
    private WebView webView;
    private boolean unscramble;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        progressBar = findView(R.id.progressBar);
        webView = findView(R.id.webView);
    }

    @Override
    protected void initData() {
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        // Read before any page loads, because kouci() checks it when the page calls back.
        unscramble = getIntent().getBooleanExtra("unscramble", false);
        // Defaults to true when the extra is absent, so the bar is hidden only when showTitle is
        // explicitly false.
        if (getIntent().getBooleanExtra("showTitle", true)) {
            topBar.setTitle(title);
        } else {
            topBar.setVisibility(View.GONE);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Registered before loadUrl, so the first page can reach jsObj; later navigations go
        // through shouldOverrideUrlLoading below.
        webView.addJavascriptInterface(new JsBridge(), "jsObj");
        String home = url == null ? null : Uri.parse(url).getHost();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // The bridge is for the opened site's own pages only.
                if (home != null && home.equalsIgnoreCase(Uri.parse(link).getHost())) {
                    view.addJavascriptInterface(new JsBridge(), "jsObj");
                } else {
                    view.removeJavascriptInterface("jsObj");
                }
                // Returning false lets the WebView load the link itself in this same view.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Hidden once loading reaches 100 and shown again for any lower value, so a new
                // navigation brings the bar back.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // 没有传标题时用网页自己的标题
                if (TextUtils.isEmpty(title)) {
                    topBar.setTitle(pageTitle);
                }
            }
        });
        // With an empty or missing url nothing is loaded and the page stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages visited inside the WebView before it leaves the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity's own teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * 网页调用的方法（在后台线程回调）
     */
    private class JsBridge {
        @JavascriptInterface
        public void back() {
            // Bridge calls arrive off the UI thread, so finish() is posted to it.
            runOnUiThread(() -> finish());
        }

        @JavascriptInterface
        public void kouci() {
            runOnUiThread(() -> {
                // The toast appears only when the activity was opened with unscramble; the page is
                // closed either way.
                if (unscramble) {
                    Toast.makeText(WebViewActivity.this, "数据已提交，请耐心等待！", Toast.LENGTH_SHORT).show();
                }
                finish();
            });
        }
    }
}
