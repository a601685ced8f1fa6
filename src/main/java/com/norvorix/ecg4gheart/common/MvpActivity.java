/*
 * Activity base for presenter-driven screens: onCreate obtains the presenter from getPresenter,
 * and onDestroy destroys and clears it after the superclass has finished.
 */
package com.norvorix.ecg4gheart.common;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public abstract class MvpActivity<T extends BasePresenter>  extends AppCompatActivity implements BaseView<T>, View.OnClickListener {
    protected T mPresenter;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the presenter exists before any lifecycle work done
        // there.
        mPresenter = getPresenter();
        super.onCreate(savedInstanceState);
    }

    protected abstract T getPresenter();

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPresenter != null){
            mPresenter.destroy();
            mPresenter = null;
        }
    }
}
