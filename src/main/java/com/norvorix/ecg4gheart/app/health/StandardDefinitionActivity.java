/*
 * Shows a screen of standard definitions, opened from the screening form's top-bar button. It sets
 * its title and a back button that finishes the activity, and it loads no data.
 */
package com.norvorix.ecg4gheart.app.health;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;

public class StandardDefinitionActivity extends BaseActivity {
    private QMUITopBar topBar;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_standard_definition;
    }

    @Override
    protected void initView() {
        topBar = (QMUITopBar) findView(R.id.topBar);
        topBar.setTitle(getString(R.string.standard_definition));
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(view -> finish());
    }
}
