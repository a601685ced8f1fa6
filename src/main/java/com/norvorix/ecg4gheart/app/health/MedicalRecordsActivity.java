/*
 * Shows the user's medical record from the server: an allergy note, a list of family diseases, and
 * a way into the visit records. Tapping allergy or family diseases opens an editor for a result.
 * Any RESULT_OK return calls getMedicalRecord again, so the screen reloads from the server instead
 * of merging what the editor returns. getMedicalRecord parses the reply and hands it to fillView,
 * which updates the text rows and the shared diseasesList that goes to the family diseases editor.
 */
package com.norvorix.ecg4gheart.app.health;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.FamilyDiseases;
import com.google.gson.Gson;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalRecordsActivity extends BaseActivity {

    /**
     * Record id from the last successful load. It is 0 until then, or when the reply has no id,
     * and the visit records row ignores taps while it is 0.
     */
    private int id = 0;
    private QMUITopBar topBar;
    private TextView textAllergy;
    private TextView textIllness;
    private TextView textRecord;

    /**
     * Kept for the life of the activity and refilled in place by fillView; its current contents
     * are what the family diseases editor receives.
     */
    private List<FamilyDiseases> diseasesList;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_medical_records;
    }

    @Override
    protected void initView() {
        topBar = (QMUITopBar) findView(R.id.topBar);
        topBar.setTitle(getString(R.string.medical_records));

        textAllergy = (TextView) findView(R.id.textAllergy);
        textIllness = (TextView) findView(R.id.textIllness);
        textRecord = (TextView) findView(R.id.textRecord);
    }

    @Override
    protected void initData() {
        diseasesList = new ArrayList<>();

        getMedicalRecord();
    }

    @Override
    protected void initListener() {
        textAllergy.setOnClickListener(v -> {
            String content = textAllergy.getText().toString();
            Intent intent = new Intent(this, AllergicReactionActivity.class);
            // When the allergy text is empty, no "content" extra is added to the intent.
            if (!TextUtils.isEmpty(content)) {
                intent.putExtra("content", content);
            }
            startActivityForResult(intent, 10);
        });

        textIllness.setOnClickListener(v -> {
            Intent intent = new Intent(this, FamilyDiseasesActivity.class);
            intent.putExtra("list", (Serializable) diseasesList);
            startActivityForResult(intent, 11);
        });

        textRecord.setOnClickListener(v -> {
            if (id == 0) {
                return;
            }
            Intent intent = new Intent(this, VisitRecordsActivity.class);
            intent.putExtra("id", id);
            startActivity(intent);
        });

        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
    }

    private void fillView(String content, List<FamilyDiseases> list) {
        textAllergy.setText(content);
        diseasesList.clear();
        if (list.size() > 0) {
            diseasesList.addAll(list);
        }
        // Entries are joined as relationship/diaease, each followed by two spaces; for example (A,
        // B) and (C, D) give "A/B  C/D  ". An empty list clears the row.
        String text = "";
        for (FamilyDiseases model : list) {
            text = text + model.relationship + "/" + model.diaease + "  ";
        }
        textIllness.setText(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are not checked: a successful return from either editor (10 or 11) reloads
        // the whole record.
        if (resultCode != RESULT_OK) {
            return;
        }
        getMedicalRecord();
    }

    private void getMedicalRecord() {
        ApiRequest.getMedicalRecord(this, new HttpSubscriber() {

            @Override
            public void onStart() {
                super.onStart();
                MedicalRecordsActivity.this.showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                MedicalRecordsActivity.this.hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                MedicalRecordsActivity.this.hideLoading();

                if ("200".equals(result.resultCode)) {
                    try {
                        // resultData is turned back into JSON with Gson and parsed with org.json
                        // so the opt accessors can be used. A missing id reads as 0, a missing
                        // anaphylaxis as an empty string, and a missing familyDiseases array gives
                        // an empty list.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        MedicalRecordsActivity.this.id = jsonObject.optInt("id");
                        String content = jsonObject.optString("anaphylaxis");

                        JSONArray diseasesArray = jsonObject.optJSONArray("familyDiseases");
                        List<FamilyDiseases> list = new ArrayList<>();
                        if (diseasesArray != null) {
                            for (int index = 0; index < diseasesArray.length(); index++) {
                                JSONObject object = diseasesArray.optJSONObject(index);
                                // This local id is the disease entry's own id and hides the record
                                // id field here; it is stored as a string.
                                int id = object.optInt("id");
                                String relationship = object.optString("relationship");
                                String diaease = object.optString("diaease");

                                FamilyDiseases model = new FamilyDiseases(0);
                                model.diaease = diaease;
                                model.relationship = relationship;
                                model.id = String.valueOf(id);
                                list.add(model);
                            }
                        }
                        fillView(content, list);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
