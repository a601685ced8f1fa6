/*
 * Edits the user's allergy text. The field is prefilled from an optional content extra, and saving
 * sends it under the anaphylaxis key to the medical-record endpoint. On success it shows a tip,
 * then after a delay returns RESULT_OK to its caller and closes.
 */
package com.norvorix.ecg4gheart.app.health;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.HashMap;

/**
 * 编辑过敏反应
 */
public class AllergicReactionActivity extends BaseActivity {
    private QMUITopBar topBar;
    private QMUIRoundButton btnSave;
    private EditText edAllergic;
    private String content;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle("过敏反应");
        btnSave = findView(R.id.btnSave);
        edAllergic = findView(R.id.edAllergic);
    }

    @Override
    protected void initData() {
        if (getIntent().hasExtra("content")) {
            // content is used only to prefill the field; the saved value is always read back from
            // the EditText.
            content = getIntent().getStringExtra("content");
            edAllergic.setText(content);

        }
    }

    @Override
    protected void initListener() {
        btnSave.setOnClickListener(v -> {
            String allergic = edAllergic.getText().toString();
            // Empty text is ignored with no message. Text made only of spaces is not empty and is
            // sent.
            if (!TextUtils.isEmpty(allergic)) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("anaphylaxis", allergic);
                add(map);
            }
        });


        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(view -> finish());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_allergic_reaction;
    }

    private void add(final HashMap<String, Object> map) {
        ApiRequest.addMedicalRecord(this, map, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                hideLoading();
                // Any other result code only hides the loading indicator and keeps the screen open
                // for another try.
                if ("200".equals(result.resultCode)) {
                    showTips(getString(com.norvorix.ecg4gheart.R.string.operation_succeeded), 2, 1000);
                    // 延迟1.1秒后关闭页面
                    Handler handler = new Handler(Looper.getMainLooper());
                    // setResult and finish are posted to the main looper instead of running at
                    // once, so the success tip is visible before the page closes.
                    handler.postDelayed(() -> {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }, 1100);
                }
            }
        });
    }
}
