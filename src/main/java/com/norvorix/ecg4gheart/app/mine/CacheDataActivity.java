/*
 * Lists the current user's cached report files under report_data in the app's files folder and
 * lets the user open or delete them. getFileList builds a ReportModel per file by splitting its
 * name and keeps only files whose user id matches the stored "user_id". In normal mode a tap opens
 * the report detail screen. Edit mode makes taps toggle check marks, lets Select All check every
 * row, and lets Delete remove the checked files after confirmation. reportList is shared with the
 * adapter, so every change to it is followed by a notify call.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.report.detail.ReportDetailActivity;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.model.ReportModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.MUITopBar;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.norvorix.ecg4gheart.view.BaseFooterView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheDataActivity extends BaseActivity implements OnItemClickListener {

    private QMUITopBar topBar;
    private RecyclerView recyclerView;
    private CacheDataAdapter dataAdapter;
    private List<ReportModel> reportList;
    /**
     * Read from ACache under "user_id"; getFileList compares the first name part of each file with
     * it.
     */
    private String userId;

    private LinearLayout layoutEdit;
    private TextView textAll;
    private TextView textDelete;
    /**
     * Kept in step with the adapter through setEdit; decides whether a row tap toggles its check
     * or opens the report.
     */
    private boolean isEdit = false;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_cache_data;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        layoutEdit = findView(R.id.layoutEdit);
        textAll = findView(R.id.textAll);
        textDelete = findView(R.id.textDelete);
    }

    @Override
    protected void initData() {
        MUITopBar.init(this, topBar, getString(R.string.clear_cache), R.mipmap.icon_back, R.color.pageBackground);
        reportList = new ArrayList<>();
        dataAdapter = new CacheDataAdapter(reportList);
        recyclerView.setAdapter(dataAdapter);

        View emptyView = LayoutInflater.from(this).inflate(R.layout.layout_empty_view, null);
        TextView textTips = emptyView.findViewById(R.id.textTips);
        textTips.setText(R.string.no_cache_data);
        dataAdapter.setEmptyView(emptyView);
        BaseFooterView footerView = new BaseFooterView(this);
        dataAdapter.addFooterView(footerView);

        // Must be read before getFileList, which filters on it.
        userId = ACache.get(this).getAsString("user_id");
        getFileList();
    }

    @Override
    protected void initListener() {
        textAll.setOnClickListener(this);
        textDelete.setOnClickListener(this);
        dataAdapter.setOnItemClickListener(this);
        // Toggles edit mode, pushes it to the adapter and redraws the rows so the check boxes show
        // or hide.
        topBar.addRightTextButton(getResources().getString(R.string.edit), R.id.right).setOnClickListener(view -> {
            isEdit = !isEdit;
            dataAdapter.setEdit(isEdit);
            dataAdapter.notifyDataSetChanged();
            setLayoutState(view);
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.textAll) {
            // Only sets checks and never clears them, so tapping it again changes nothing.
            for (ReportModel model : reportList) {
                if (model.isChecked) continue;
                model.isChecked = true;
            }
            dataAdapter.notifyDataSetChanged();
        }
        if (v.getId() == R.id.textDelete) {
            // Snapshot of the checked models, taken before the dialog so that the deletion later
            // works on exactly these.
            List<ReportModel> fileList = new ArrayList<>();
            for (ReportModel model : reportList) {
                if (model.isChecked) fileList.add(model);
            }
            if (fileList.size() == 0) {
                ToastUtil.showToast(this, getString(R.string.no_files_selected));
            } else {
                new QMUIDialog.MessageDialogBuilder(this)
                        .setTitle(getResources().getString(R.string.delete_tips))
                        .setMessage(getResources().getString(R.string.after_deleted_download_again))
                        .addAction(getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                        .addAction(0, getResources().getString(R.string.sure), QMUIDialogAction.ACTION_PROP_NEGATIVE,
                                (dialog, index) -> {
                                    dialog.dismiss();
                                    deleteFiles(fileList);
                                }).create().show();
            }
        }
    }

    private void deleteFiles(List<ReportModel> fileList) {
        for (ReportModel model : fileList) {
            reportList.remove(model);
            // fullName keeps the whole "&"-joined name, so this points at the file getFileList
            // found. File collapses the doubled slash getFileList uses, so both paths name the
            // same folder.
            File file = new File(getFilesDir().getAbsolutePath() + "/report_data/", model.fullName);
            if (file.exists()) {
                file.delete();
            }
        }
        dataAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        ReportModel item = (ReportModel) adapter.getItem(position);
        // In edit mode a tap toggles that row's check. Otherwise the fields parsed from the name
        // go to the detail screen.
        if (isEdit) {
            item.isChecked = !item.isChecked;
            dataAdapter.notifyItemChanged(position);
        } else {
            Intent intent = new Intent(this, ReportDetailActivity.class);
            intent.putExtra("fileName", item.fileName);
            intent.putExtra("id", item.id);
            intent.putExtra("ecgType", item.ecgType);
            intent.putExtra("time", item.uploadTime);
            startActivity(intent);
        }
    }

    // File names are userId&id&ecgType&uploadTime&fileName
    private void getFileList() {
        // Parts beyond the fifth are not read, and names with fewer than five parts are skipped.
        // For "7&42&holter&T&a.dat", userId is 7, id 42, ecgType holter, uploadTime T and fileName
        // a.dat.
        String path = getFilesDir().getAbsolutePath();
        File file = new File(path + "//report_data/");
        if (file.exists()) {
            for (File f : file.listFiles()) {
                String[] fileNames = f.getName().split("&");
                if (fileNames.length < 5) continue;
                ReportModel model = new ReportModel();
                model.userId = fileNames[0];
                model.id = fileNames[1];
                model.ecgType = fileNames[2];
                model.uploadTime = fileNames[3];
                model.fileName = fileNames[4];
                // Length in bytes, which the adapter formats for display.
                model.size = f.length();
                model.fullName = f.getName();
                // Files of other users stay on disk but are not listed.
                if (userId.equals(model.userId)) {
                    reportList.add(model);
                }
            }
            dataAdapter.notifyDataSetChanged();
        }
    }

    private void setLayoutState(View view) {
        // The button text flips between Cancel and Edit to match the mode.
        if (isEdit) {
            ((TextView) view).setText(getResources().getString(R.string.cancel));
            layoutEdit.setVisibility(View.VISIBLE);
        } else {
            ((TextView) view).setText(getResources().getString(R.string.edit));
            layoutEdit.setVisibility(View.GONE);
            // Leaving edit mode clears every check, so the next edit session starts with nothing
            // selected.
            for (ReportModel model : reportList) {
                if (model.isChecked) model.isChecked = false;
            }
            dataAdapter.notifyDataSetChanged();
        }
    }

}
