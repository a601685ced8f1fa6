/*
 * Shows the drug records of a visit in a RecyclerView and lets the user add or edit entries
 * through VisitDrugDetailActivity. With a visitingRecordId extra, getVisitingDrug fetches the list
 * from the server and fetches it again after each successful detail result. Without that extra,
 * the list comes from the drugModels extra, is edited in memory and is handed back to the caller
 * as the data extra on save. In both modes a DrugModel with itemType 1 sits last in drugList as
 * the add row.
 */
package com.norvorix.ecg4gheart.app.health;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.DrugModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitRecordsDrugActivity extends BaseActivity {

    private QMUITopBar topBar;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private VisitRecordsDrugAdapter drugAdapter;
    private List<DrugModel> drugList;

    /**
     * Nonzero only when the list is backed by the server. The click handler and onActivityResult
     * compare it with zero to choose between reloading and editing drugList locally.
     */
    private int visitingRecordId;

    /**
     * Position of the drug row opened for editing (111).
     */
    private int editPosition= -1;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        recyclerView= findView(R.id.recyclerView);
        refreshLayout= findView(R.id.refreshLayout);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Both pull gestures are off, so the layout only hosts the list, and reloads happen
        // through getVisitingDrug.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(false);

    }

    @Override
    protected void initData() {
        topBar.setTitle("用药记录");

        // The adapter holds this same list, so each later add, set, remove or clear on drugList
        // needs a notify call before it shows on screen.
        drugList= new ArrayList<>();
        drugAdapter= new VisitRecordsDrugAdapter(drugList);
        recyclerView.setAdapter(drugAdapter);


        if (getIntent().hasExtra("visitingRecordId")){
            visitingRecordId= getIntent().getIntExtra("visitingRecordId",0);
            getVisitingDrug();
        }else {
            // In local mode the caller's list may be absent or empty, and the add row is appended
            // after whatever it holds.
            List<DrugModel> models= (List<DrugModel>) getIntent().getSerializableExtra("drugModels");
            if (models!=null&&models.size()>0){
                drugList.addAll(models);
            }
            // trailing "add" row
            DrugModel addModel= new DrugModel(1);
            drugList.add(addModel);
            drugAdapter.notifyDataSetChanged();

            // The save button exists only in local mode.
            topBar.addRightTextButton(getString(R.string.save),R.id.save).setOnClickListener(v -> {
                // The first add row found is stripped before returning, so the caller's result is
                // not given the placeholder row.
                for (int i=0;i<drugList.size();i++){
                    if (drugList.get(i).itemType==1){
                        drugList.remove(drugList.get(i));
                        break;
                    }
                }

                Intent intent= new Intent();
                intent.putExtra("data", (Serializable) drugList);
                setResult(RESULT_OK,intent);
                finish();
            });
        }
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back,R.id.icon_back).setOnClickListener(v -> finish());
        // Drug rows (itemType 0) remember their position and open the detail screen with their
        // model under request 111. The add row opens it empty under request 112. Both forward the
        // record id when it is nonzero.
        drugAdapter.setOnItemClickListener((adapter, view, position) -> {
            DrugModel drugModel= (DrugModel) adapter.getItem(position);

            Intent intent= new Intent(VisitRecordsDrugActivity.this,VisitDrugDetailActivity.class);
            if (visitingRecordId!=0&&!TextUtils.isEmpty(String.valueOf(visitingRecordId))) {
                intent.putExtra("visitingRecordId", visitingRecordId);
            }

            if (drugModel.itemType==0) {
                editPosition= position;
                intent.putExtra("model", drugModel);
                startActivityForResult(intent, 111);
            }
            else{
                startActivityForResult(intent, 112);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After an edit the whole list is reloaded from the server, or the edited row is replaced
        // in local mode.
        if (resultCode==RESULT_OK&&requestCode==111){
            if (visitingRecordId!=0){
                getVisitingDrug();
            }else if (data!=null&&editPosition>=0&&editPosition<drugList.size()){
                DrugModel drugModel= (DrugModel) data.getSerializableExtra("data");
                if (drugModel!=null){
                    drugList.set(editPosition,drugModel);
                    drugAdapter.notifyDataSetChanged();
                }
            }
        }
        if (resultCode==RESULT_OK&&requestCode==112){
            if (visitingRecordId!=0&&!TextUtils.isEmpty(String.valueOf(visitingRecordId))){
                getVisitingDrug();
            }else if (data!=null) {
                DrugModel drugModel= (DrugModel) data.getSerializableExtra("data");
                // New drugs go to index 0 so the add row stays last; for example, [A, add] becomes
                // [N, A, add].
                drugList.add(0,drugModel);
                drugAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_bar_with_refresh;
    }

    private void getVisitingDrug(){
        ApiRequest.getVisitingDrug(this, String.valueOf(visitingRecordId), new HttpSubscriber(){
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
                // A resultCode other than "200", or an onError call, leaves the current list
                // untouched.
                if ("200".equals(result.resultCode)){
                    JSONArray list;
                    try {
                        // resultData is serialized back to JSON and read as an array, then each
                        // element is parsed into a DrugModel by Gson. If the array parse throws,
                        // clear has not run yet, so the old list stays on screen.
                        list = new JSONArray(new Gson().toJson(result.resultData));
                        drugList.clear();
                        for (int i=0;i<list.length();i++){
                            JSONObject temp= list.optJSONObject(i);
                            DrugModel model= new Gson().fromJson(String.valueOf(temp),
                                    new TypeToken<DrugModel>() {}.getType());
                            drugList.add(model);
                        }
                        // The add row is put back at the end because clear removed it.
                        drugList.add(new DrugModel(1));
                        drugAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
