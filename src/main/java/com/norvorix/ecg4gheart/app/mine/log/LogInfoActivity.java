/*
 * Lists the files in the app's private log_data folder, opens one for preview on tap, and deletes
 * one after confirmation on long press. initData creates an empty list and its adapter, then fills
 * the list from disk. initListener wires clicks to that same adapter, so it relies on initData
 * having run first. Loading and deleting both change fileList in place and then notify the
 * adapter.
 */
package com.norvorix.ecg4gheart.app.mine.log;

import android.content.Intent;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogInfoActivity extends BaseActivity {

    private QMUITopBar topBar;
    private RecyclerView recyclerView;
    /**
     * Backing list handed to infoAdapter; this class edits it directly and then calls
     * notifyDataSetChanged.
     */
    private List<File> fileList;
    private LogInfoAdapter infoAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_bar;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.log_info));
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    @Override
    protected void initData() {
        fileList = new ArrayList<>();
        infoAdapter = new LogInfoAdapter(fileList);
        recyclerView.setAdapter(infoAdapter);
        // Shown while fileList is empty, which is also the case when the log folder does not exist
        // yet.
        infoAdapter.setEmptyView(R.layout.layout_empty_view1);
        getLogInfo();
    }

    /**
     * Entries come in the order listFiles returns them, which is not sorted. A missing folder
     * leaves the list empty. A null from listFiles, as on an I/O error, keeps the current
     * contents.
     */
    private void getLogInfo() {
        String path = getFilesDir().getAbsolutePath() + "/log_data/";
        File file = new File(path);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                fileList.clear();
                Collections.addAll(fileList, files);
            }
            infoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back)
                .setOnClickListener(v -> {
                    finish();
                });
        infoAdapter.setOnItemClickListener((adapter, view, position) -> {
            File item = infoAdapter.getItem(position);
            Intent intent = new Intent(this, TextPreviewActivity.class);
            // The preview screen receives the file's absolute path under the key "path".
            intent.putExtra("path", item.getAbsolutePath());
            startActivity(intent);
        });
        infoAdapter.setOnItemLongClickListener((adapter, view, position) -> {
            File item = infoAdapter.getItem(position);
            QMUIDialog.MessageDialogBuilder messageDialogBuilder = new QMUIDialog.MessageDialogBuilder(LogInfoActivity.this);
            QMUIDialog.MessageDialogBuilder dialog = messageDialogBuilder.setMessage("确定删除该日志文件吗？")
                    .addAction(getString(R.string.cancel), (dialog1, index1) -> dialog1.dismiss())
                    .addAction(getResources().getString(R.string.sure), (dialog1, index1) -> {
                        dialog1.dismiss();
                        // The row is removed only when the file was actually deleted, so the list
                        // keeps matching the folder.
                        if (item.delete()) {
                            fileList.remove(item);
                            infoAdapter.notifyDataSetChanged();
                        }
                    });
            dialog.create().show();
            // Returning true marks the long press as handled.
            return true;
        });
    }
}
