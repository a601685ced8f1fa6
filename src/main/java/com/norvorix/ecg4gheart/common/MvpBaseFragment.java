/*
 * Fragment base that pairs the view-caching fragment with a presenter, makes the inherited loading
 * and tip methods public to satisfy BaseView, and destroys the presenter when the fragment is
 * destroyed.
 */
package com.norvorix.ecg4gheart.common;

import android.os.Bundle;

import androidx.annotation.Nullable;

public abstract class MvpBaseFragment<T extends BasePresenter> extends BaseFragment implements BaseView<T> {

    /**
     * Obtained once, when the fragment object is constructed.
     */
    public T mPresenter = getPresenter();
    abstract protected T getPresenter();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * These overrides widen the inherited protected methods to public, still forwarding to the
     * host activity.
     */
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
    public void onDestroy() {
        super.onDestroy();

        if (mPresenter != null){
            mPresenter.destroy();
            mPresenter = null;
        }
    }
}
