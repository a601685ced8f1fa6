/*
 * Provides a shared activity base that fixes portrait orientation, hides the title, forces the
 * saved app language and a font scale of 1, and keeps three reusable tip dialogs plus a view
 * cache. onCreate builds these shared objects before inflating the layout from getLayoutId,
 * registers the activity with the application object, then calls initView, initData and
 * initListener in that order, so subclasses can use findView and rxPermissions from initView
 * onward. onDestroy dismisses and drops the dialogs and unregisters the activity.
 */
package com.norvorix.ecg4gheart.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.LanguageType;
import com.norvorix.ecg4gheart.util.LanguageUtil;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.tbruyelle.rxpermissions3.RxPermissions;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = BaseActivity.class.getSimpleName();
    protected Activity mContext;
    /**
     * Cache of looked-up views keyed by resource id, filled lazily by findView for the layout set
     * in onCreate.
     */
    private SparseArray<View> mViews;
    private QMUITipDialog dialogSuccess;
    private QMUITipDialog dialogError;
    private QMUITipDialog dialogLoading;

    /**
     * Created once per activity in initPublic, so it is available to subclasses from initView on.
     */
    protected RxPermissions rxPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        mContext = this;

        // Runs before setContentView and the init hooks so the dialogs, view cache and permission
        // helper exist when subclasses touch them.
        initPublic();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Window features must be requested before setContentView, which is why this comes before
        // the layout is inflated.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // A layout id of 0 or less skips inflation, leaving the subclass to set its content
        // itself.
        if (getLayoutId() > 0) {
            setContentView(getLayoutId());
        }

        BaseApp baseApp = BaseApp.getInstance();
        baseApp.addActivity(this);

        initView();
        initData();
        initListener();
    }


    /**
     * Creates the view cache, the permission helper and the three fixed-text tip dialogs (success,
     * failure, loading) that the show and hide methods reuse.
     */
    private void initPublic() {
        mViews = new SparseArray<View>();

        //权限申请框架
        rxPermissions = new RxPermissions(this);

        dialogSuccess = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
                .setTipWord(getString(R.string.operation_succeeded))
                .create();
        dialogError = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
                .setTipWord(getString(R.string.operation_failed))
                .create();
        dialogLoading = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.loading))
                .create();
    }


    /**
     * 显示加载中提示框
     */
    protected void showLoading() {
        // Guarded so repeated calls do not reshow the dialog and nothing is shown on a finishing
        // activity.
        if (dialogLoading != null && !dialogLoading.isShowing() && !this.isFinishing()) {
            dialogLoading.show();
        }
    }

    /**
     * 隐藏加载中提示框
     */
    protected void hideLoading() {
        if (dialogLoading != null && dialogLoading.isShowing() && !this.isFinishing()) {
            dialogLoading.dismiss();
        }
    }

    /**
     * 显示加载成功提示框
     */
    protected void showSuccess() {
        // Shows the shared success dialog for about 500 ms; the delayed dismissal is skipped once
        // the activity is finishing.
        if (dialogSuccess != null && !dialogSuccess.isShowing()) {
            dialogSuccess.show();
            // A no-argument Handler binds to the calling thread's looper, so this runs on a thread
            // that has one, normally the main thread.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (!isFinishing()) {
                    dialogSuccess.dismiss();
                }
            }, 500);
        }
    }


    /**
     * 显示加载失败提示框
     */
    protected void showError() {
        if (dialogError != null && !dialogError.isShowing() && !this.isFinishing()) {
            dialogError.show();
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (!isFinishing()) {
                    dialogError.dismiss();
                }
            }, 500);
        }
    }

    /**
     * Builds a fresh dialog per call with the caller's QMUI icon type and text, then dismisses it
     * after time milliseconds; for example a time of 2000 keeps it up for about two seconds.
     */
    public void showTips(String tips, int state, int time) {
        QMUITipDialog dialog = new QMUITipDialog.Builder(this)
                .setIconType(state)
                .setTipWord(tips)
                .create();
        if(!isFinishing() && !dialog.isShowing()) {
            dialog.show();
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (!isFinishing() && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }, time);
        }
    }

    /**
     * findViewById
     *
     * @param <E>
     * @param id
     * @return
     */
    public <E extends View> E findView(int id) {
        // Returns the cached view for id when present, otherwise looks it up once and caches it; a
        // null lookup reads back as missing, so that id is searched again on the next call.
        E t;
        View view = mViews.get(id);
        if (view != null) {
            // Unchecked cast: the caller's target type fixes E, so a wrong type fails with
            // ClassCastException at the call site.
            t = (E) view;
        } else {
            t = findViewById(id);
            mViews.put(id, t);
        }
        return t;
    }

    /**
     * Empty default, so subclasses that route clicks here override only what they need.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Routes the view's clicks to this activity's onClick.
     */
    public <E extends View> void setOnClickListener(E e) {
        e.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        //attachBaseContext(context)为Activity—Context创建之时被调用的方法。此处为创建时强制修改语言类型
        String language = ACache.get(BaseApp.getInstance()).getString("language");
        // With no saved language the activity falls back to Chinese.
        if(language == null){
            language = LanguageType.CHINESE.getLanguage();
        }
        // Wraps the base context with the chosen locale before the activity uses it, so resource
        // lookups in this activity follow the saved language.
        Context context = LanguageUtil.attachBaseContext(newBase, language);
        super.attachBaseContext(context);
    }

    /**
     * 重写getResource方法，防止APP放大字体
     * @return 被改变的Resource
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null) {
            // Any system font scale other than 1, for example 1.3, is reset to 1.0 on the
            // Resources object each time resources are read, so text sizes ignore the user's font
            // setting.
            if (res.getConfiguration().fontScale != 1) {
                Configuration newConfig = res.getConfiguration();
                newConfig.fontScale = 1.0f;
                res.updateConfiguration(newConfig, res.getDisplayMetrics());
            }
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still showing, then clears the references so the destroyed activity
        // no longer holds them.
        if (dialogSuccess != null && dialogSuccess.isShowing()) dialogSuccess.dismiss();
        if (dialogError != null && dialogError.isShowing()) dialogError.dismiss();
        if (dialogLoading != null && dialogLoading.isShowing()) dialogLoading.dismiss();
        this.dialogSuccess = null;
        this.dialogError = null;
        this.dialogLoading = null;
        // Pairs the addActivity call in onCreate.
        BaseApp.getInstance().removeActivity(this);
    }

    /**
     * Layout resource inflated in onCreate; return 0 or less to skip inflation.
     */
    protected abstract int getLayoutId();

    /**
     * These hooks are called once from onCreate, after the layout is set, in the order initView,
     * initData, initListener.
     */
    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();
}
