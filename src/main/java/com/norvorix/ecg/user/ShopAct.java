/*
 * Hosts the shop web pages in a WebView and lets them call back into the app. onCreate configures
 * the WebView and builds the start URL from intent extras and the static User fields. The page
 * calls jsObj methods to close the screen, open WeiJiedu, or record an order. Once pay() has
 * stored an order number and channel, onResume queries the payment result through DocApi and
 * leaves the shop when the code is "-1". Payment-app links and downloads are handed to other apps
 * through ACTION_VIEW intents.
 */
package com.norvorix.ecg.user;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessActivity;
import com.norvorix.ecg.base.api.DocApi;
import com.norvorix.ecg.doc.WeiJiedu;
import com.norvorix.ecg.doc.model.DocBind8;
import com.norvorix.ecg.report.model.User;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class ShopAct extends BaseBusinessActivity {

    private WebView webView;
    private Handler handler = new Handler();
    private ProgressBar progressbar;
    /**
     * Order number and payment channel recorded by the page through pay(). onResume acts only once
     * both are non-empty.
     */
    String orderNo,type;
    /**
     * Start URL built in onCreate; backToMainPage reloads it.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_found_layout2);
        webView = (WebView) findViewById(R.id.webview);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        webView.getSettings().setJavaScriptEnabled(true);
        // Drops any interface registered under that name before this activity is exposed to page
        // scripts as jsObj.
        webView.removeJavascriptInterface("searchBoxJavaBredge_");
        // Exposes the @JavascriptInterface methods back, kouci, pay and redirectToDetailPage to
        // page scripts.
        webView.addJavascriptInterface(this, "jsObj");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("debug",url);
                // The WebView cannot open payment-app schemes, so these links go to the system as
                // ACTION_VIEW intents. If no app handles one, the exception is only logged, and
                // returning true keeps the WebView from loading the scheme itself.
                if (url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("alipays:")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Every other link is loaded by this client with a Referer header, instead of
                // through the WebView's default handling.
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", "http://mshop.shop.example");
                // The jsObj bridge is attached only for navigation to the shop host and removed
                // for any other host. The change applies to the load that follows.
                if (isShopHost(url)) {
                    view.addJavascriptInterface(ShopAct.this, "jsObj");
                } else {
                    view.removeJavascriptInterface("jsObj");
                }
                view.loadUrl(url, extraHeaders);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A certificate error cancels the load instead of proceeding, so that page does
                // not load.
                handler.cancel();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult finalJsResult) {
                // A page alert() becomes a native dialog that only OK can close. confirm() on the
                // JsResult releases the waiting script, and returning true tells the WebView the
                // app handled it.
                new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finalJsResult.confirm();
                                    }
                                }).setCancelable(false).create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and reappears with the current value for any later load
                // below 100.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                } else {
                    if (progressbar.getVisibility() == View.GONE)
                        progressbar.setVisibility(View.VISIBLE);
                    progressbar.setProgress(newProgress);
                }
            }

            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, final JsResult finalJsResult) {
                // OK answers the page's confirm() with confirm and Cancel with cancel. The dialog
                // is not cancelable, so one of the two buttons must answer the script.
                new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finalJsResult.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finalJsResult.cancel();
                                    }
                                }).setCancelable(false).create().show();

                return true;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
              // The WebView does not save downloads itself; the URL goes to whichever app handles
              // ACTION_VIEW for it.
              Uri uri = Uri.parse(url);
              Intent   intent = new Intent(Intent.ACTION_VIEW, uri);
              startActivity(intent);
            }
        });

        webView.getSettings().setDomStorageEnabled(true);
        // Cache limit of 1024 * 1024 * 8 = 8,388,608 bytes, stored under the app's cache
        // directory.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", "http://mshop.shop.example");

        // Type "1" opens the shop home with the user id and phone. Any other value opens a service
        // detail page whose intent extras are encoded with Uri.encode, while the User fields are
        // appended as they are.
        if ("1".equals(getIntent().getStringExtra("type"))){
            url = "https://mshop.shop.example/shop?userId="+ User.access_id+"&appKey=APP_KEY_PLACEHOLDER&userPhone=" +  User.userPhone;
        }else {
            url="https://mshop.shop.example"+"/shopServeDetails?id="+Uri.encode(getIntent().getStringExtra("id"))+
                    "&type=has"+"&userId="+ User.access_id+"&appKey=APP_KEY_PLACEHOLDER&userPhone=" +  User.userPhone+
                    "&electrocardiogramName="+Uri.encode(getIntent().getStringExtra("electrocardiogramName"))+
                    "&equipmentMac="+Uri.encode(getIntent().getStringExtra("equipmentMac"))+
                    "&dataId="+Uri.encode(getIntent().getStringExtra("dataId"));
        }

        Log.d("debug",url);

        webView.loadUrl(url);
    }



    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen once pay() has stored both values. The field type
        // picks the query: "1" goes through getWeixin, and anything else through getZhifubao.
        if (!TextUtils.isEmpty(type)&&!TextUtils.isEmpty(orderNo)) {

            if ("1".equals(type)) {
                DocApi.getWeixin(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        // Parsing and navigation run on the UI thread because they start an
                        // activity and finish this one.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DocBind8 bind = new Gson().fromJson(s, DocBind8.class);
                                // Code "-1" ends the shop screen. If the screen was not opened
                                // with intent type "1", it first opens WeiJiedu with time 120 * 60
                                // = 7200. The intent extra type here is separate from the payment
                                // channel field type.
                                if (bind != null && "-1".equals(bind.code)) {
                                    if (!"1".equals(getIntent().getStringExtra("type"))) {
                                        Intent intent3 = new Intent(ShopAct.this, WeiJiedu.class);
                                        intent3.putExtra("time", 120 * 60L);
                                        startActivity(intent3);
                                    }
                                    finish();
                                }
                            }
                        });
                    }
                }, orderNo);
            } else {
                DocApi.getZhifubao(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DocBind8 bind = new Gson().fromJson(s, DocBind8.class);
                                if (bind != null && "-1".equals(bind.code)) {
                                    if (!"1".equals(getIntent().getStringExtra("type"))) {
                                        Intent intent3 = new Intent(ShopAct.this, WeiJiedu.class);
                                        intent3.putExtra("time", 120 * 60L);
                                        startActivity(intent3);
                                    }
                                    finish();
                                }
                            }
                        });
                    }
                }, orderNo);
            }
        }
    }

    @Override
    protected boolean isShowTitleBar() {
        return false;
    }

    /**
     * Reloads the start URL. The onWebClick(1) call reaches only a subclass that implements
     * WebviewCallBack.
     */
    public void backToMainPage() {
        webView.loadUrl(url);
        if (this instanceof WebviewCallBack) {
            ((WebviewCallBack) this).onWebClick(1);
        }
    }

    /**
     * Callable from the page; it reports 0 through WebviewCallBack under the same instanceof
     * condition.
     */
    @JavascriptInterface
    public void redirectToDetailPage() {
        if (this instanceof WebviewCallBack) {
            ((WebviewCallBack) this).onWebClick(0);
        }
    }

    /**
     * Compares hosts case-insensitively. A URL without a parsable host yields null, so the check
     * returns false.
     */
    private static boolean isShopHost(String url) {
        return "mshop.shop.example".equalsIgnoreCase(Uri.parse(url).getHost());
    }

    /**
     * Lets the page close this screen.
     */
    @JavascriptInterface
    public void back(){
        finish();
    }



    /**
     * Lets the page open WeiJiedu with time 7200 and close the shop, the same step onResume takes
     * after a "-1" result.
     */
    @JavascriptInterface
    public void kouci() {
        Intent intent3 = new Intent(ShopAct.this, WeiJiedu.class);
        intent3.putExtra("time", 120 * 60L);
        startActivity(intent3);
        finish();
    }

    /**
     * Only stores the order and channel; the next onResume uses them to query the payment result.
     */
    @JavascriptInterface
    public void pay(String orderNo, String type) {
        Log.d("qqqq", orderNo + ":" + type);
        this.orderNo = orderNo;
        this.type = type;
    }

    /**
     * Receives 1 from backToMainPage and 0 from redirectToDetailPage.
     */
    interface WebviewCallBack {
        void onWebClick(int result);
    }

}
