/*
 * Fragment that only supplies its layout, R.layout.fragment_blank, to BaseFragment; its view, data
 * and listener hooks are left empty.
 */
package com.norvorix.ecg4gheart.app.monitor;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseFragment;

public class BlankFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_blank;
    }


    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {

    }
}
