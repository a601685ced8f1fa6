/*
 * Opens the questionnaire page of the current API server in a WebView with JavaScript enabled. The
 * cached user_id is passed as userId, or an empty value when none is cached.
 */
package com.norvorix.ecg4gheart.app.web;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvorix.ecg4gheart.AppConfig;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.util.ACache;
import com.qmuiteam.qmui.widget.QMUITopBar;

/**
 * 问卷调查：加载服务器上的问卷页面 questionnaire?userId=
 */
public class QuestionnaireActivity extends BaseActivity {

    private QMUITopBar topBar;
    private WebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.questionnaire));
        // The shared web layout's progress bar is hidden, since this screen reports no loading
        // progress.
        findView(R.id.progressBar).setVisibility(View.GONE);
        webView = findView(R.id.webView);
    }

    @Override
    protected void initData() {
        String userId = ACache.get(this).getAsString("user_id");
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppConfig.apiBase() + "questionnaire?userId=" + (userId == null ? "" : userId));
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView before the activity's own teardown so its resources are released.
        webView.destroy();
        super.onDestroy();
    }
}
