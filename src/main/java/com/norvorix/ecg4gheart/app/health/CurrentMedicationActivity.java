/*
 * Lists the user's latest medication record in a RecyclerView using VisitRecordsDrugAdapter.
 * initData builds the list, the adapter and an empty-state view, then makes one request. That
 * request's array of items is converted with Gson into DrugModel entries and shown.
 * Pull-to-refresh and load-more are both turned off, so that request is the only load.
 */
package com.norvorix.ecg4gheart.app.health;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前用药
 */
public class CurrentMedicationActivity extends BaseActivity {
    private QMUITopBar topBar;
    private RecyclerView recyclerView;
    /**
     * Backing list handed to the adapter; it is cleared and refilled in place so
     * notifyDataSetChanged reflects it.
     */
    private List<DrugModel> drugList;
    private VisitRecordsDrugAdapter drugAdapter;
    private SmartRefreshLayout refreshLayout;
    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_bar_with_refresh;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.current_medication));
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = findView(R.id.refreshLayout);
        // With both gestures off, the refresh layout only acts as a container, and the list cannot
        // be reloaded without reopening the screen.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(false);
    }

    @Override
    protected void initData() {
        drugList = new ArrayList<>();
        drugAdapter = new VisitRecordsDrugAdapter(drugList);
        recyclerView.setAdapter(drugAdapter);
        View emptyView = LayoutInflater.from(this).inflate(R.layout.layout_empty_view, null);
        TextView tvEmpty = emptyView.findViewById(R.id.textTips);
        tvEmpty.setText("没有用药数据");
        // The empty view with its no-medication text stands in for rows while drugList has no
        // items, including when the server returns an empty array.
        drugAdapter.setEmptyView(emptyView);
        getUserLastMedicationRecord();
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(view -> finish());
    }

    /**
     * 获取当前用药情况
     */
    private void getUserLastMedicationRecord() {
        ApiRequest.getUserLastMedicationRecord(this, new HttpSubscriber() {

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
                // A non-200 reply leaves the list untouched after hiding the loading indicator.
                if ("200".equals(result.resultCode)) {
                    try {
                        // resultData must serialize to a JSON array. An object or other value
                        // throws JSONException, which is only printed and leaves the previous list
                        // on screen.
                        JSONArray jsonArray = new JSONArray(new Gson().toJson(result.resultData));
                        // Clearing happens only after the array parses, so a reply that fails to
                        // parse does not wipe the list.
                        drugList.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject childObject = jsonArray.optJSONObject(i);
                            DrugModel drugModel = new Gson().fromJson(String.valueOf(childObject), new TypeToken<DrugModel>() {
                            }.getType());
                            drugList.add(drugModel);
                        }
                        drugAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
