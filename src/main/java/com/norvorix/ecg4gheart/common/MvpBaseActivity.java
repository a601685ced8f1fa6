/*
 * Adds a presenter to BaseActivity. getPresenter() is called at the start of onCreate, before
 * BaseActivity's onCreate, so mPresenter is already set for anything that super.onCreate triggers.
 * onDestroy detaches the presenter and drops it after the base teardown has run.
 */
package com.norvorix.ecg4gheart.common;

import android.os.Bundle;

/**
 * BaseActivity with a presenter. The presenter is created before BaseActivity.onCreate runs the
 * init hooks, and destroyed in onDestroy.
 */
public abstract class MvpBaseActivity<T extends BasePresenter> extends BaseActivity implements BaseView<T> {
    protected T mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPresenter = getPresenter();
        super.onCreate(savedInstanceState);
    }

    protected abstract T getPresenter();

    @Override
    public void showLoading() {
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    @Override
    public void showSuccess() {
        super.showSuccess();
    }

    @Override
    public void showError() {
        super.showError();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check also covers a getPresenter() that returned null.
        if (mPresenter != null) {
            mPresenter.destroy();
            mPresenter = null;
        }
    }
}
