/*
 * Shows the user's physical examination records in a pull-to-refresh list that ends with an "add"
 * entry. initData binds the adapter to modelList and does the first load with a loading dialog.
 * Pull-to-refresh, or a RESULT_OK coming back from the detail screen, reloads the list without the
 * dialog. Each successful response rebuilds modelList in place from the server array, marking
 * records as type 0 and appending one type 1 entry, then notifies the adapter. Tapping a row opens
 * the detail screen, which receives the record only for type 0 rows.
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
import com.norvorix.ecg4gheart.model.ExaminationModel;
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

public class ExaminationRecordActivity extends BaseActivity implements OnItemClickListener {
    private QMUITopBar topBar;
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private ExaminationAdapter examinationAdapter;
    /**
     * The same list instance is handed to the adapter, so it is only cleared and refilled, never
     * replaced, and each change is followed by notifyDataSetChanged.
     */
    private List<ExaminationModel> modelList;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.physical_examination_record));

        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        refreshLayout = findView(R.id.refreshLayout);
        // Only pull-to-refresh is used, since the whole list comes back in one request.
        refreshLayout.setEnableLoadMore(false);
    }

    @Override
    protected void initData() {
        modelList = new ArrayList<>();
        examinationAdapter = new ExaminationAdapter(modelList);
        recyclerView.setAdapter(examinationAdapter);

        // Passing true makes the first load show the loading dialog instead of the refresh header.
        getPhysicalExamination(true);
    }

    @Override
    protected void initListener() {
        examinationAdapter.setOnItemClickListener(this);

        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());

        refreshLayout.setOnRefreshListener(refreshLayout -> {
            getPhysicalExamination(false);
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_bar_with_refresh;
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        ExaminationModel model = (ExaminationModel) adapter.getItem(position);

        Intent intent = new Intent(this, ExaminationDetailActivity.class);
        // The trailing type 1 entry opens the detail screen without a "model" extra, so that
        // screen starts empty.
        if (model.itemType == 0) {
            intent.putExtra("model", model);
        }
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked: any RESULT_OK that comes back reloads the list, while a
        // cancelled return leaves it as it is.
        if (resultCode != RESULT_OK) {
            return;
        }

        getPhysicalExamination(false);
    }

    /**
     * The loading flag picks how progress is shown and ended. With true the loading dialog is
     * shown and then hidden. With false only the pull-to-refresh animation, which the user already
     * started, is finished.
     */
    private void getPhysicalExamination(boolean loading) {

        ApiRequest.getPhysicalExamination(this, new HttpSubscriber() {

            @Override
            public void onStart() {
                super.onStart();

                if (loading) {
                    showLoading();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);

                if (loading) {
                    hideLoading();
                } else {
                    refreshLayout.finishRefresh();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);

                // Progress ends before the result code is checked, so a non-200 response stops the
                // spinner but leaves the list untouched.
                if (loading) {
                    hideLoading();
                } else {
                    refreshLayout.finishRefresh();
                }

                if ("200".equals(result.resultCode)) {
                    try {
                        // resultData is turned back into JSON text with Gson so org.json can walk
                        // it. A null payload becomes an empty array, so the list ends up holding
                        // only the add entry.
                        JSONArray jsonArray = result.resultData == null ? new JSONArray() : new JSONArray(new Gson().toJson(result.resultData));
                        modelList.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            ExaminationModel model = new Gson().fromJson(String.valueOf(jsonObject), new TypeToken<ExaminationModel>() {
                            }.getType());
                            // Server records are always forced to type 0 so the adapter draws them
                            // as records. For example, three records give a list of four rows, the
                            // last of type 1.
                            model.itemType = 0;

                            modelList.add(model);
                        }

                        // trailing "add" entry
                        ExaminationModel model = new ExaminationModel(1);
                        modelList.add(model);

                        examinationAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If parsing fails, whatever modelList already holds is kept. Only an
                        // empty list gets the add entry, so the screen is not left without a way
                        // to add.
                        if (modelList.isEmpty()) {
                            modelList.add(new ExaminationModel(1));
                            examinationAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }
}
