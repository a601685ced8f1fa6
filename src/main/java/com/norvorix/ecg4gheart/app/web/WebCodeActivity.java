/*
 * A random 4-character code is shown, and tapping it draws a new one. If the user retypes it
 * correctly (case ignored), the activity returns RESULT_OK with a new 6-character randstr and a
 * ticket derived from it. A wrong entry clears the field and shows a fresh code. Leaving by the
 * back button returns no data.
 */
package com.norvorix.ecg4gheart.app.web;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.util.MD5Util;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.qmuiteam.qmui.widget.QMUITopBar;

/**
 * 图形验证码：显示随机验证码，用户输入一致后返回 randstr（6 位字母数字）和 ticket。
 * ticket 与获取短信验证码（smsCode1）的规则相同：reverse(md5hex(phone + "_a_bmecg_" + randstr))，
 * 本页不知道手机号，phone 取空串，即 reverse(md5hex("_a_bmecg_" + randstr))。
 */
public class WebCodeActivity extends BaseActivity {

    private QMUITopBar topBar;
    private TextView textCode;
    private EditText edTextCode;
    private Button btnSure;
    /**
     * The current code. refreshCode sets it in initData, before any click can compare against it.
     */
    private String code;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_code;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.sc_code_title));
        textCode = findView(R.id.textCode);
        edTextCode = findView(R.id.edTextCode);
        btnSure = findView(R.id.btnSure);
    }

    @Override
    protected void initData() {
        refreshCode();
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        // 点击验证码换一个
        textCode.setOnClickListener(v -> refreshCode());
        btnSure.setOnClickListener(v -> {
            String input = edTextCode.getText().toString().trim();
            // Case is ignored and the input is trimmed, e.g. code "aB3x" accepts " ab3X ".
            if (!code.equalsIgnoreCase(input)) {
                ToastUtil.showToast(this, getString(R.string.sc_code_error));
                edTextCode.setText("");
                refreshCode();
                return;
            }
            // randstr is drawn fresh here, independent of the code the user typed, and the ticket
            // is computed from it.
            String randstr = MD5Util.getRandomString(6);
            // The hex digest is reversed character by character, so a digest beginning "0a1b"
            // gives a ticket ending "b1a0".
            String ticket = new StringBuffer(MD5Util.md5("_a_bmecg_" + randstr)).reverse().toString();
            Intent data = new Intent();
            data.putExtra("randstr", randstr);
            data.putExtra("ticket", ticket);
            setResult(RESULT_OK, data);
            finish();
        });
    }

    private void refreshCode() {
        code = MD5Util.getRandomString(4);
        textCode.setText(code);
    }
}
