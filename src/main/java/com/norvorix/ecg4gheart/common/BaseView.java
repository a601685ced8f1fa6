/*
 * Declares the loading, success and failure feedback calls that any presenter-driven screen must
 * supply.
 */
package com.norvorix.ecg4gheart.common;

public interface BaseView<T extends BasePresenter> {
    /**
     * 显示加载中
     */
    void showLoading();

    /**
     * 隐藏加载中
     */
    void hideLoading();

    /**
     * 显示成功
     */
    void showSuccess();

    /**
     * 显示失败
     */
    void showError();


}
