/*
 * Lists the .ecg and .mss files in the root folder of the first partition of a USB mass storage
 * device, then copies a chosen file into app-private storage and reports the result. getUsbFile
 * runs on a plain background thread. It opens the device, filters and sorts the files, hands them
 * to the adapter on the UI thread, then queues a check task for each file on a second
 * single-thread executor. Copies run on the other executor, and OtgFileCopyThread reports back
 * through EventBus action codes that onMsgEvent handles on the main thread. Log lines for each
 * file collect in logMap and go to LogManager when a copy ends or fails.
 */
package com.norvorix.ecg4gheart.oss;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.LogManager;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.event.EventErrorMessage;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.model.MyUsbFile;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.jahnen.libaums.core.UsbMassStorageDevice;
import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.fs.UsbFile;
import me.jahnen.libaums.core.partition.Partition;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * otg连接上传文件界面
 */

public class OtgFileCopyActivity extends BaseActivity {

    private QMUITopBar topBar;
    private RecyclerView recyclerView;
    private QMUIRoundButton btnCopy, btnUpload;
    private QMUITipDialog initLoading;
    private ProgressDialog progressDialog;

    private UsbFileListAdapter fileListAdapter;

    /**
     * Backing list shared with the adapter; it is only filled inside runOnUiThread, because the
     * adapter reads it on the UI thread.
     */
    private List<MyUsbFile> usbFileList = new ArrayList<>();
    private UsbMassStorageDevice device;
    /**
     * Set on the init thread and read in onDestroy on the main thread, hence volatile; the device
     * is closed only once init has returned.
     */
    private volatile boolean deviceInited = false;
    private UsbFile cFolder;
    private String path;
    /**
     * Runs copy tasks one at a time; executorService1 runs the per-file check tasks, also one at a
     * time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final ExecutorService executorService1 = Executors.newSingleThreadExecutor();
    /**
     * The file whose copy was started last; the 866, 864 and 865 handlers take its name and length
     * as those of the events they receive.
     */
    private UsbFile usbFile;

    /**
     * Keyed by file name; the entry is created when a copy is confirmed, before the task is
     * queued, because every copy event handler appends to it.
     */
    private Map<String, List<String>> logMap = new HashMap<>();

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_bar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        findView(R.id.layoutBottom).setVisibility(View.VISIBLE);
        btnCopy = findView(R.id.btnCopy);
        btnUpload = findView(R.id.btnUpload);
        topBar.setTitle(getString(R.string.file_copy));
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        initLoading = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(getString(R.string.file_reading))
                .create();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.file_copying));
        // Max of 100 matches the whole-percent values the copy thread posts.
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void initData() {
        // Only the upload button is used on this page.
        btnCopy.setVisibility(View.GONE);
        // Copies land in getFilesDir()/ecg_external_storage/, the same directory passed to
        // OtgFileCopyThread.
        path = this.getFilesDir().getAbsolutePath() + "/ecg_external_storage/";
        // If the application holds no device, getUsbFile returns at once and the empty view stays
        // shown.
        device = BaseApp.getInstance().storageDevice;
        fileListAdapter = new UsbFileListAdapter(this, usbFileList);
        recyclerView.setAdapter(fileListAdapter);
        View emptyView = LayoutInflater.from(this).inflate(R.layout.layout_empty_view, null);
        TextView textTips = emptyView.findViewById(R.id.textTips);
        textTips.setText(getString(R.string.no_ecg_file));
        fileListAdapter.setEmptyView(emptyView);
        getUsbFile();
    }

    private void getUsbFile() {
        if (device == null) return;
        // Device init and listing do USB I/O, so they run off the main thread; dialogs are posted
        // back with runOnUiThread.
        new Thread(() -> {
            try {
                runOnUiThread(() -> initLoading.show());
                device.init();
                deviceInited = true;
                List<Partition> partitions = device.getPartitions();
                runOnUiThread(() -> initLoading.dismiss());
                // A device with no readable partition cannot be listed, so the user is told and
                // the page closes.
                if (partitions.size() == 0) {
                    runOnUiThread(() -> {
                        new QMUIDialog.MessageDialogBuilder(this)
                                .setMessage(getString(R.string.back_up_files_format_disk))
                                .setCancelable(false)
                                .addAction(getResources().getString(R.string.sure), (dialog, index) -> {
                                    dialog.dismiss();
                                    finish();
                                })
                                .create().show();
                    });
                    return;
                }
                // Only the first partition is used.
                FileSystem fileSystem = partitions.get(0).getFileSystem();

                fileSystem.getVolumeLabel();
                UsbFile root = fileSystem.getRootDirectory();
                cFolder = root;
                List<MyUsbFile> files = new ArrayList<>();
                // 遍历该分区的文件夹（不会递归扫描）
                for (UsbFile file : root.listFiles()) {
                    String fileName = file.getName();
                    if (file.isDirectory()) {
                        //目录不显示
                    } else {
                        // Hidden files are skipped.
                        if (fileName.startsWith(".")) continue;
                        // Match is case-insensitive, so "REC_1.ECG" and "rec-1.ecg" are dropped
                        // while "REC.ECG" is kept.
                        if (fileName.toLowerCase().endsWith("-1.ecg") || fileName.toLowerCase().endsWith("_1.ecg"))
                            continue;
                        if (fileName.toLowerCase().endsWith(".ecg") || fileName.toLowerCase().endsWith(".mss")) {
                            files.add(new MyUsbFile(file));
                        }
                    }
                }
                runOnUiThread(() -> initLoading.dismiss());
                // Newest first: if o1 has lastModified 2000 and o2 has 1000, time is 1000 and -1
                // puts o1 ahead.
                Collections.sort(files, (o1, o2) -> {
                    long time = o1.usbFile.lastModified() - o2.usbFile.lastModified();
                    if (time > 0) return -1;
                    else if (time == 0) return 0;
                    return 1;
                });
                runOnUiThread(() -> {
                    usbFileList.addAll(files);
                    fileListAdapter.notifyDataSetChanged();
                });
                // Checks start only after the list is shown. The 200 ms pause between submissions
                // means ten files take about two seconds to queue.
                for (MyUsbFile file : files) {
                    //每隔0.2秒提交一个检查任务
                    Thread.sleep(200);
                    executorService1.submit(new OtgFileCheckThread(file));
                }

            } catch (Exception e) {
                // Any failure, including init or an interrupted sleep, only dismisses the loading
                // dialog and leaves whatever list was already shown.
                e.printStackTrace();
                runOnUiThread(() -> initLoading.dismiss());
            }
        }).start();
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> this.onBackPressed());
        // Returns RESULT_OK to the caller without copying anything here.
        btnUpload.setOnClickListener(v->{
            setResult(RESULT_OK);
            finish();
        });
        fileListAdapter.setOnItemClickListener((adapter, view, position) -> {
            MyUsbFile usbFile = (MyUsbFile) adapter.getItem(position);
            new QMUIDialog.MessageDialogBuilder(this).setMessage("确定复制该文件到手机存储吗？")
                    .addAction(getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                    .addAction(getResources().getString(R.string.sure), (dialog, index) -> {
                        dialog.dismiss();
                        // The progress dialog is shown before the task is queued, so progress
                        // events always find it open.
                        progressDialog.show();
                        // Stored before execute so the event handlers can look up this file's name
                        // and length.
                        this.usbFile = usbFile.usbFile;
                        List<String> msgList = new ArrayList<>();
                        msgList.add("开始拷贝文件 " + usbFile.usbFile.getName() + ",文件大小：" + usbFile.usbFile.getLength());
                        logMap.put(this.usbFile.getName(), msgList);
                        executorService.execute(new OtgFileCopyThread(usbFile.usbFile, path));
                    }).create().show();
        });
    }

    /**
     * Runs on the main thread. Payloads are a File for 866, an EventErrorMessage for 864, a long
     * percent for 865 and a MyUsbFile for 823; 857 and 835 carry none that is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // 拷贝完成
        if (866 == event.getAction()) {
            // The file the copy thread wrote, named from the source name with extensions removed
            // and then lowercased.
            File file1 = (File) event.getT();
            logMap.get(this.usbFile.getName()).add("文件拷贝完成，原文件大小为：" + this.usbFile.getLength() + " 存储到手机里面的文件大小为：" + file1.length());
            writeLogFile(this.usbFile);
            // The copy counts as good only when the byte counts match. It is then renamed to the
            // source's exact name, so "A01.ECG" goes from "a01.ecg" to "A01.ECG".
            if (this.usbFile.getLength() == file1.length()) {
                File file = new File(path, this.usbFile.getName());
                if (file.exists()) {
                    file.delete();
                }
                try {
                    file.createNewFile();
                    file1.renameTo(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                showTips("文件复制成功\n请在报告-心电文件中查看", 4, 1000);
            } else {
                // On a size mismatch the partial copy is deleted, using the copy's own name inside
                // path.
                File file = new File(path, file1.getName());
                if (file.exists()) {
                    file.delete();
                }
                new QMUIDialog.MessageDialogBuilder(this)
                        .setMessage(String.format(getString(R.string.file_copy_error), this.usbFile.getName()))
                        .addAction(0, getResources().getString(R.string.sure), 2, (dialog, index) -> {
                            dialog.dismiss();
                        })
                        .create().show();
            }
        }
        // 拷贝出错
        if (864 == event.getAction()) {
            progressDialog.dismiss();
            EventErrorMessage errorMessage = (EventErrorMessage) event.getT();
            File errorFile = errorMessage.file;
            //如果有文件出错了，就清除这个文件，避免文件未完成然后重复读取出问题
            if (errorFile.exists()) {
                errorFile.delete();
            }
            logMap.get(this.usbFile.getName()).add("文件拷贝出错,错误信息：" + errorMessage.errorMsg);
            writeLogFile(this.usbFile);
            new QMUIDialog.MessageDialogBuilder(this).setTitle(getString(R.string.connect_error))
                    .setMessage("文件" + this.usbFile.getName() + "复制过程中连接错误，请检查设备连接情况！")
                    .addAction(0, getResources().getString(R.string.sure), 2, (dialog, index) -> {
                        dialog.dismiss();
                        // After a connection error the page closes instead of letting the user
                        // retry.
                        finish();
                    })
                    .create().show();
        }

        // The page cannot keep working, so it closes once the user confirms.
        if (857 == event.getAction()) {
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage(getString(R.string.detected_external_storage_page_close))
                    .addAction(getResources().getString(R.string.sure), (dialog, index) -> {
                        dialog.dismiss();
                        finish();
                    })
                    .create()
                    .show();
        }

        if (835 == event.getAction()) {
            fileListAdapter.notifyDataSetChanged();
        }

        // 标记文件已上传
        if (823 == event.getAction()) {
            // Setting isUpload on the item in the list switches its row to the uploaded status on
            // the next bind.
            MyUsbFile usbFile = (MyUsbFile) event.getT();
            usbFile.isUpload = true;
            fileListAdapter.notifyDataSetChanged();
        }

        // 拷贝进度
        if (865 == event.getAction()) {
            long mProgress = (long) event.getT();
            progressDialog.setProgress((int) mProgress);
            // The copy thread posts once per 8 KB chunk, and many chunks give the same percent, so
            // only changes are logged. A 1 MB file gives 128 posts but at most about 100 log
            // lines.
            if (this.mProgress != mProgress) {
                this.mProgress = mProgress;
                logMap.get(this.usbFile.getName()).add("拷贝进度：" + this.mProgress);
            }
            // 100 is reached on the last chunk, before the copy thread posts 866.
            if (mProgress == 100) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Last percent written to the log; it is compared with each new progress value.
     */
    private long mProgress = 0;

    @Override
    public void onBackPressed() {
        // The top-bar back arrow also comes here, so both ways out ask for confirmation.
        new QMUIDialog.MessageDialogBuilder(this)
                .setMessage("您确定退出当前页面吗？")
                .addAction(getString(R.string.cancel), (dialog, index) -> {
                    dialog.dismiss();
                })
                .addAction(0, getResources().getString(R.string.sure), 2, (dialog, index) -> {
                    dialog.dismiss();
                    finish();
                })
                .create()
                .show();
    }

    /**
     * 写日志文件
     */
    private void writeLogFile(UsbFile usbFile) {
        // Expects logMap to hold an entry for the file's name; all its lines are appended, then
        // the log is saved once.
        for (String msg : logMap.get(usbFile.getName())) {
            LogManager.getInstance().addLogMessage(msg);
        }
        LogManager.getInstance().saveLogFile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading dialog may still be up if the page closes during device init.
        initLoading.dismiss();
        // shutdownNow interrupts a running copy or check and drops the queued ones.
        executorService.shutdownNow();
        executorService1.shutdownNow();
        if (device != null && deviceInited) {
            device.close();
        }
        // The application no longer holds the device after this page ends.
        BaseApp.getInstance().storageDevice = null;
        EventBus.getDefault().unregister(this);
    }
}
