/*
 * Form for adding or editing one family disease entry. When the intent carries a "diseases" extra,
 * the form is prefilled and saving sends an update with that entry's id; otherwise saving sends an
 * add. On a 200 response it shows a success tip, then after a delay returns a type 0
 * FamilyDiseases in the "data" extra with RESULT_OK and closes. The caller uses the presence of an
 * id to tell an edit from a new entry.
 */
package com.norvorix.ecg4gheart.app.health;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.FamilyDiseases;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.HashMap;
import java.util.Map;

public class FamilyDiseasesAddActivity extends BaseActivity {
    private QMUITopBar topBar;
    private QMUIRoundButton btnSave;
    private TextView textDisease, textRelationship;
    /**
     * Non-null only in edit mode, and on save its presence decides between update and add.
     */
    private FamilyDiseases diseases;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle("添加家族病史");

        btnSave = findView(R.id.btnSave);
        textDisease = findView(R.id.textDisease);
        textRelationship = findView(R.id.textRelationship);
    }

    @Override
    protected void initData() {
        if (getIntent().hasExtra("diseases")) {
            diseases = (FamilyDiseases) getIntent().getSerializableExtra("diseases");
            textDisease.setText(diseases.diaease);
            textRelationship.setText(diseases.relationship);
        }
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());

        btnSave.setOnClickListener(v -> {
            String relationship = textRelationship.getText().toString();
            String disease = textDisease.getText().toString();

            // Both fields must be filled; if either is empty, save does nothing and shows no
            // message.
            if (TextUtils.isEmpty(relationship)) {
                return;
            }
            if (TextUtils.isEmpty(disease)) {
                return;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("relationship", relationship);
            // The key is spelled "diaease", the same as the model field the value is read back
            // into.
            map.put("diaease", disease);

            if (diseases != null) {
                // Only the edit path sends an id, and only that path copies it into the returned
                // entry.
                map.put("id", String.valueOf(diseases.id));
                update(map);
            } else {
                add(map);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_diseases;
    }

    /**
     * Sends a new entry. On an error or a non-200 code the loading dialog closes and the form
     * stays open for another try.
     */
    private void add(final Map<String, Object> map) {
        ApiRequest.addFamilyDisease(this, map, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);

                hideLoading();
                if ("200".equals(result.resultCode)) {

                    showTips(getString(R.string.operation_succeeded), 2, 1000);

                    // The screen stays open for 1100 ms after the tip appears. The returned entry
                    // is built from the submitted map, not from the response.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // No id is set, so the caller inserts this entry as a new row.
                        FamilyDiseases diseases = new FamilyDiseases(0);
                        diseases.relationship = (String) map.get("relationship");
                        diseases.diaease = (String) map.get("diaease");

                        Intent intent = new Intent();
                        intent.putExtra("data", diseases);
                        setResult(RESULT_OK, intent);

                        finish();
                    }, 1100);
                }
            }
        });
    }

    /**
     * Same flow as add, except the map carries the entry's id and the server is asked to update
     * that entry.
     */
    private void update(final Map<String, Object> map) {
        ApiRequest.updateFamilyDisease(this, map, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);

                hideLoading();
                if ("200".equals(result.resultCode)) {

                    showTips(getString(R.string.operation_succeeded), 2, 1000);

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        FamilyDiseases diseases = new FamilyDiseases(0);
                        diseases.relationship = (String) map.get("relationship");
                        diseases.diaease = (String) map.get("diaease");
                        // The id is the one sent in the request, so the caller can find the
                        // matching row and update it.
                        diseases.id = (String) map.get("id");

                        Intent intent = new Intent();
                        intent.putExtra("data", diseases);
                        setResult(RESULT_OK, intent);

                        finish();
                    }, 1100);
                }
            }
        });
    }
}
