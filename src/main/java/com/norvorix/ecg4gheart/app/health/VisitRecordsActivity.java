/*
 * Lists the visit records for the id passed in the "id" extra and ends the list with an extra add
 * row. Records come from the server as resultData, which is serialised back to JSON and read one
 * object at a time into VisitingRecordModel. Tapping a record opens VisitRecordsDetailActivity
 * with that record, while tapping the add row opens it empty. Any RESULT_OK coming back reloads
 * the list, and pull-to-refresh reloads it as well.
 */
package com.norvorix.ecg4gheart.app.health;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.VisitingRecordModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitRecordsActivity extends BaseActivity implements OnItemClickListener {

    private RecyclerView recyclerView;
    private VisitRecordsAdapter visitRecordsAdapter;
    private QMUITopBar topBar;
    private SmartRefreshLayout refreshLayout;
    private List<VisitingRecordModel> visitingRecordList;

    /**
     * Read from the "id" extra with 0 when absent, and sent as a string with each load.
     */
    private int id;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_bar_with_refresh;
    }

    @Override
    protected void initView() {
        topBar = (QMUITopBar) findView(R.id.topBar);
        topBar.setTitle(getString(R.string.visit_records));
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = (SmartRefreshLayout) findView(R.id.refreshLayout);
        // The list is loaded whole, so only pull-to-refresh is enabled.
        refreshLayout.setEnableLoadMore(false);
    }

    @Override
    protected void initData() {
        id = getIntent().getIntExtra("id", 0);
        visitingRecordList = new ArrayList<>();
        visitRecordsAdapter = new VisitRecordsAdapter(visitingRecordList);
        recyclerView.setAdapter(visitRecordsAdapter);
        // The first load shows the loading view; pull-to-refresh passes false and uses the refresh
        // header instead.
        visitingRecord(true);
    }

    @Override
    protected void initListener() {
        visitRecordsAdapter.setOnItemClickListener(this);
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        refreshLayout.setOnRefreshListener(refreshLayout -> visitingRecord(false));
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        VisitingRecordModel item = (VisitingRecordModel) adapter.getItem(position);
        Intent intent = new Intent(this, VisitRecordsDetailActivity.class);
        // Only record rows (type 0) pass their data; the add row passes nothing, so the detail
        // screen opens empty.
        if (item.itemType == 0) {
            intent.putExtra("data", item);
        }
        startActivityForResult(intent, 12);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked: any RESULT_OK reloads, anything else leaves the list as
        // it is.
        if (resultCode != RESULT_OK){
            return;
        }
        visitingRecord(true);
    }

    private void visitingRecord(boolean isShow) {
        ApiRequest.visitingRecord(this, String.valueOf(id), new HttpSubscriber(){

            @Override
            public void onStart() {
                super.onStart();
                // isShow picks which progress indicator is running; onError and onNext each close
                // the matching one so neither is left spinning.
                if (isShow) {
                    showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (isShow) {
                    hideLoading();
                }else {
                    refreshLayout.finishRefresh();
                }
            }

            @Override
            public void onNext(HttpResult method) {
                super.onNext(method);
                if (isShow) {
                    hideLoading();
                }else {
                    refreshLayout.finishRefresh();
                }
                if ("200".equals(method.resultCode)){
                    try {
                        // resultData is serialised again so it can be read as a JSON array; null
                        // becomes "[]", leaving only the add row.
                        String string = method.resultData == null ? "[]" : new Gson().toJson(method.resultData);
                        JSONArray array = new JSONArray(string);
                        // Cleared before refilling so a reload replaces the rows instead of
                        // appending duplicates.
                        visitingRecordList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            VisitingRecordModel model = new Gson().fromJson(String.valueOf(object),
                                    new TypeToken<VisitingRecordModel>() {
                                    }.getType());
                            visitingRecordList.add(model);
                        }
                        // The add row goes last, e.g. 3 records give 4 rows with the fourth of
                        // type 1; it is appended only after a "200" result.
                        visitingRecordList.add(new VisitingRecordModel(1));
                        visitRecordsAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
