package com.norvorix.ecg4gheart.common;

/**
 * Presenter half of the MVP pair. mView is null after destroy, so presenters check it before use.
 */
public abstract class BasePresenter<V extends BaseView> {
    protected V mView;

    public BasePresenter(V view) {
        this.mView = view;
    }

    public void destroy() {
        mView = null;
    }
}
