/*
 * Fragment counterpart of the activity base: onCreateView inflates the layout from getLayoutId,
 * builds the view cache and permission helper, then runs initView, initData and initListener
 * before returning the root view. Loading and tip methods forward to the host activity, which must
 * be a BaseActivity.
 */
package com.norvorix.ecg4gheart.common;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tbruyelle.rxpermissions3.RxPermissions;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    protected Context mContext;
    private SparseArray<View> mViews;
    private View mView;
    //权限申请框架
    protected RxPermissions rxPermissions;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Keeps the host context from attach time for subclasses.
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view
        // itself.
        this.mView = inflater.inflate(getLayoutId(), container, false);
        mViews = new SparseArray<View>();
        rxPermissions = new RxPermissions(this);
        initView();
        initData();
        initListener();
        return mView;
    }

    /**
     * findViewById
     *
     * @param <E>
     * @param id
     * @return
     */
    public <E extends View> E findView(int id) {
        // Searches only inside this fragment's root view and caches hits, so it is usable only
        // after onCreateView has set mView.
        E t;
        View view = mViews.get(id);
        if (view != null) {
            t = (E) view;
        } else {
            t = mView.findViewById(id);
            mViews.put(id, t);
        }
        return t;
    }

    /**
     * 显示加载中提示框
     */
    protected void showLoading() {
        // A host that is not a BaseActivity throws ClassCastException, and a detached fragment
        // makes requireActivity throw IllegalStateException.
        BaseActivity baseActivity = (BaseActivity) requireActivity();
        baseActivity.showLoading();
    }

    /**
     * 隐藏加载中提示框
     */
    protected void hideLoading() {
        BaseActivity baseActivity = (BaseActivity) requireActivity();
        baseActivity.hideLoading();
    }

    /**
     * 显示加载成功提示
     */
    protected void showSuccess() {
        BaseActivity baseActivity = (BaseActivity) requireActivity();
        baseActivity.showSuccess();
    }


    /**
     * 显示加载失败提示框
     */
    protected void showError() {
        BaseActivity baseActivity = (BaseActivity) requireActivity();
        baseActivity.showError();
    }

    /**
     * Tip text, QMUI icon type and display time in milliseconds are passed through unchanged.
     */
    protected void showTips(String tips, int state, int time) {
        BaseActivity baseActivity = (BaseActivity) requireActivity();
        baseActivity.showTips(tips, state, time);
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();

    @Override
    public void onClick(View view) {

    }
}
