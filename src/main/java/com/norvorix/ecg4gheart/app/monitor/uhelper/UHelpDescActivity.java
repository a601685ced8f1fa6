/*
 * Shows a read-only list of catalog entries, each with a title and a description, by reusing the
 * symptom helper layout with its input controls hidden. initView binds the views. initData hides
 * the unused widgets, attaches UHelperDescAdapter to the list field and asks the presenter for the
 * catalog. The success callback then refills that list. The top image works as a close button.
 */
package com.norvorix.ecg4gheart.app.monitor.uhelper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.model.DataModel;

import java.util.ArrayList;
import java.util.List;

public class UHelpDescActivity extends MvpBaseActivity<UHelperContract.Presenter> implements UHelperContract.View{

    private ImageView imgHelp;
    private RecyclerView recyclerView1, recyclerView2;
    private UHelperDescAdapter descAdapter;
    private List<DataModel> list = new ArrayList<>();

    @Override
    protected UHelperContract.Presenter getPresenter() {
        return new UHelperPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_u_helper;
    }

    @Override
    protected void initView() {
        imgHelp = (ImageView) findView(R.id.imgHelp);

        recyclerView1 = (RecyclerView) findView(R.id.recyclerView1);
        recyclerView2 = (RecyclerView) findView(R.id.recyclerView2);
        recyclerView1.setLayoutManager(new LinearLayoutManager(this));
        // A vertical divider separates the rows; recyclerView2 gets no layout manager because
        // setGone hides it.
        recyclerView1.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

    }

    @Override
    protected void initData() {
        // The help icon is replaced with a close icon, matching the listener that finishes this
        // screen.
        imgHelp.setImageResource(R.mipmap.icon_close);
        setGone();

        descAdapter = new UHelperDescAdapter(list);
        recyclerView1.setAdapter(descAdapter);

        // Uses the same catalog name as UHelperActivity, so both screens list the same entries.
        mPresenter.catalogListByName("心护士小助手症状");
    }

    /**
     * Retitles the shared layout and hides the labels, remark box, confirm button and duration
     * grid that only the reporting screen uses.
     */
    private void setGone() {
        TextView title = findViewById(R.id.title);
        title.setText("名词解释");

        findViewById(R.id.text1).setVisibility(View.GONE);
        findViewById(R.id.text2).setVisibility(View.GONE);
        findViewById(R.id.text3).setVisibility(View.GONE);
        findViewById(R.id.edText).setVisibility(View.GONE);
        findViewById(R.id.btnSure).setVisibility(View.GONE);
        findViewById(R.id.recyclerView2).setVisibility(View.GONE);
    }

    @Override
    protected void initListener() {
        imgHelp.setOnClickListener((view) ->  finish());

    }

    /**
     * The contract requires the upload callbacks, but this screen never submits symptoms, so they
     * do nothing.
     */
    @Override
    public void addUserSymptomSuccess() {

    }

    @Override
    public void addUserSymptomError(String error) {

    }

    @Override
    public void catalogListByNameSuccess(List<DataModel> list) {
        // Clears and refills the same list object the adapter was built with, rather than
        // assigning a new one, and then rebinds every row.
        this.list.clear();
        this.list.addAll(list);
        descAdapter.notifyDataSetChanged();
    }
}
