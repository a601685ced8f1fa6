/*
 * Shows one glossary entry. It reads the "title" and "content" string extras from the intent that
 * launched it and puts them into two text views. initData writes into the views that initView
 * found.
 */
package com.norvorix.ecg4gheart.app.report.detail;

import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;

public class DefinitionsActivity extends BaseActivity {

    private TextView mTitle, mContent;
    private String title, content;

    @Override
    protected void initView() {
        mTitle = (TextView) findView(R.id.mTitle);
        mContent = (TextView) findView(R.id.mContent);
    }

    @Override
    protected void initData() {
        // A missing extra comes back as null, which setText shows as empty text.
        title = getIntent().getStringExtra("title");
        content = getIntent().getStringExtra("content");
        mTitle.setText(title);
        mContent.setText(content);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_definitions;
    }

    @Override
    protected void initListener() {

    }
}
