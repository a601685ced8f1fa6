/*
 * Lets the user review the family disease entries passed in by the caller and open the edit screen
 * to add a new one or change an existing one. Rows of type 0 are entries, and a trailing type 1
 * row acts as the "add" button while fewer than six entries exist. onActivityResult merges the
 * edit screen's result into the list. The refresh flag makes back navigation report RESULT_OK so
 * the caller knows something changed.
 */
package com.norvorix.ecg4gheart.app.health;

import android.content.Intent;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.model.FamilyDiseases;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.util.ArrayList;
import java.util.List;

//家族疾病
public class FamilyDiseasesActivity extends BaseActivity {
    private QMUITopBar topBar;
    private RecyclerView recyclerView;
    private FamilyDiseasesAdapter diseasesAdapter;
    private List<FamilyDiseases> diseasesList;

    /**
     * Set once any edit comes back, so onBackPressed can tell the caller that something changed.
     */
    private boolean refresh = false;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle("家族病史");

        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initData() {
        diseasesList = new ArrayList<>();

        if (getIntent().hasExtra("list")) {
            // The caller's entries are copied into diseasesList, which backs the adapter.
            List<FamilyDiseases> list = (List<FamilyDiseases>) getIntent().getSerializableExtra("list");
            diseasesList.addAll(list);
        }

        // at most six entries; the "add" row only shows while there is room
        if (diseasesList.size() < 6) {
            FamilyDiseases familyDiseases = new FamilyDiseases(1);
            diseasesList.add(familyDiseases);
        }

        diseasesAdapter = new FamilyDiseasesAdapter(diseasesList);
        recyclerView.setAdapter(diseasesAdapter);
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> onBackPressed());

        diseasesAdapter.setOnItemClickListener((adapter, view, position) -> {
            FamilyDiseases diseases = (FamilyDiseases) adapter.getItem(position);

            // Existing entries go to the edit screen with their data, and the add row opens it
            // empty. Both request codes end up in the same handling in onActivityResult.
            if (diseases.itemType == 0) {
                Intent intent = new Intent(FamilyDiseasesActivity.this, FamilyDiseasesAddActivity.class);
                intent.putExtra("diseases", diseases);
                startActivityForResult(intent, 11);
            }

            if (diseases.itemType == 1) {
                Intent intent = new Intent(FamilyDiseasesActivity.this, FamilyDiseasesAddActivity.class);
                startActivityForResult(intent, 12);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        FamilyDiseases diseases = (FamilyDiseases) data.getSerializableExtra("data");

        // A non-empty id marks an edit, and the matching row's fields are overwritten in place. A
        // result without an id is a new entry and is inserted just before the last row, which is
        // the add row.
        if (!TextUtils.isEmpty(diseases.id)) {
            for (FamilyDiseases familyDiseases : diseasesList) {
                if (diseases.id.equals(familyDiseases.id)) {
                    familyDiseases.diaease = diseases.diaease;
                    familyDiseases.relationship = diseases.relationship;
                    break;
                }
            }
        } else {
            diseasesList.add(diseasesList.size() - 1, diseases);
        }

        // list is full: drop the trailing "add" row
        if (diseasesList.size() >= 7) {
            diseasesList.remove(diseasesList.size() - 1);
        }

        diseasesAdapter.notifyDataSetChanged();

        refresh = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_bar;
    }

    @Override
    public void onBackPressed() {
        if (refresh) {
            setResult(RESULT_OK);
        }

        finish();
    }
}
