/*
 * Lists the .ecg and .mss files kept in the app's internal ecg_external_storage folder and checks
 * each one against the server in the background. It lets the user upload a file to OSS and then
 * report it to the server. getFileList rebuilds fileList from disk and queues one
 * FileIfUploadThread per file on a single-thread executor. Tapping a row either resends a failed
 * server notification or, after confirmation, parses the file header, asks the server whether the
 * file exists and starts an OSS upload. Progress and results arrive as EventBus MsgEvents on the
 * main thread. These update each row's state, the isUploading guard and a per-file log list in
 * logMap, which is written out through LogManager when an upload or notification fails.
 */
package com.norvorix.ecg4gheart.app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.LogManager;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseFragment;
import com.norvorix.ecg4gheart.event.EventErrorMessage;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.EcgFileModel;
import com.norvorix.ecg4gheart.model.FileHeaderInfo;
import com.norvorix.ecg4gheart.model.UploadState;
import com.norvorix.ecg4gheart.oss.EcgFileHeaderParse;
import com.norvorix.ecg4gheart.oss.FileListAdapter;
import com.norvorix.ecg4gheart.oss.MssFileHeaderParse;
import com.norvorix.ecg4gheart.oss.OssManager;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EcgFileFragment extends BaseFragment {

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private List<OSSAsyncTask> taskList;
    private FileListAdapter listAdapter;
    private List<EcgFileModel> fileList;
    private String path;

    /**
     * Set true by the 900 and 901 events and false by 902 and 903; while true, row taps are
     * refused with a wait message instead of starting another upload.
     */
    private boolean isUploading = false;

    //创建一个单线程执行任务
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Log lines keyed by file name. An entry is created when the user confirms an upload, and the
     * query, progress, upload and notification steps append to that entry by name.
     */
    private Map<String, List<String>> logMap = new HashMap<>();
    /**
     * Last progress value logged for the current upload; reset to 0 when a new upload is
     * confirmed.
     */
    private int mProgress = 0;
    private File mFile;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onMsgEvent keeps receiving upload
        // events for the fragment's whole lifetime, not only while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_with_refresh;
    }

    @Override
    protected void initView() {
        path = requireActivity().getFilesDir().getAbsolutePath() + "/ecg_external_storage/";

        refreshLayout = (SmartRefreshLayout) findView(R.id.refreshLayout);
        refreshLayout.setEnableLoadMore(false);
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
    }

    @Override
    protected void initData() {
        taskList = new ArrayList<>();
        fileList = new ArrayList<>();
        listAdapter = new FileListAdapter(requireActivity(), fileList);
        recyclerView.setAdapter(listAdapter);
        // The adapter shows this view whenever fileList is empty, for example when the folder has
        // no matching files.
        View emptyView = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_empty_view, null);
        TextView textTips = emptyView.findViewById(R.id.textTips);
        textTips.setText(R.string.no_ecg_file);
        listAdapter.setEmptyView(emptyView);

        getFileList();

        // Fetched after the list is filled; it is fetched again after every 904 upload-error
        // event.
        OssManager.getInstance().getOssToken();
    }


    /**
     * Public entry point for other screens; it does the same work as pull-to-refresh.
     */
    public void refresh() {
        getFileList();
    }

    /**
     * If the folder is missing or cannot be listed, fileList keeps its previous contents, but the
     * refresh spinner is still stopped and those old entries are checked again.
     */
    private void getFileList() {
        File dir = new File(path);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                fileList.clear();
                for (File file : files) {
                    String name = file.getName();

                    // Hidden files are skipped even when they have a matching extension, for
                    // example ".a.ecg".
                    if (name.startsWith(".")) continue;

                    // The extension test is case-insensitive, so "A.ECG" is listed but "a.ecg.bak"
                    // is not.
                    if (name.toLowerCase().endsWith(".ecg") || name.toLowerCase().endsWith(".mss")) {
                        EcgFileModel e = new EcgFileModel();
                        e.file = file;
                        // Every listed file starts as WAITING; the background check can later mark
                        // it EXIST through event 824.
                        e.state = UploadState.WAITING;
                        fileList.add(e);
                    }
                }
                listAdapter.notifyDataSetChanged();
            }
        }

        refreshLayout.finishRefresh();

        //查询服务器文件是否上传
        List<EcgFileModel> models = new ArrayList<>(fileList);
        // Works on a snapshot copy so that a later refresh clearing fileList does not disturb this
        // loop. The loop submits one check every 200 ms, so 10 files take about 2 s to queue, and
        // the single-thread executor runs the checks one after another. Once onDestroy has shut
        // the executor down, submissions throw RejectedExecutionException, which is only printed
        // before the loop moves on.
        Thread thread = new Thread(() -> {
            for (EcgFileModel fileModel : models) {
                try {
                    Thread.sleep(200);
                    executorService.submit(new FileIfUploadThread(fileModel));
                } catch (InterruptedException | RejectedExecutionException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    protected void initListener() {
        //下拉刷新
        refreshLayout.setOnRefreshListener(refreshLayout -> getFileList());

        listAdapter.setOnItemClickListener((adapter, view, position) -> {

            if (isUploading) {
                ToastUtil.showToast(requireActivity(), getString(R.string.please_wait_until_the_file_is_uploaded));
                return;
            }

            EcgFileModel fileModel = listAdapter.getItem(position);
            // A finished file whose notification failed (notifyState 1) skips the dialog and only
            // retries notifyServer. Any other state, including FAIL and EXIST, asks to upload
            // again.
            if (fileModel.state == UploadState.FINISH && fileModel.notifyState == 1) {
                //通知服务器
                notifyServer(fileModel);
            } else {
                new QMUIDialog.MessageDialogBuilder(requireActivity())
                        .setMessage(getResources().getString(R.string.are_you_sure_to_upload_this_file))
                        .addAction(getResources().getString(R.string.cancel), (dialog, index) -> {
                            dialog.dismiss();

                            // Cancel still parses the header, and the result is discarded.
                            if (fileModel.file.getName().toLowerCase().endsWith(".ecg")) {
                                EcgFileHeaderParse.parseFile(fileModel.file);
                            } else {
                                MssFileHeaderParse.parseFile(fileModel.file);
                            }

                        })
                        .addAction(getResources().getString(R.string.sure), (dialog, index) -> {
                            dialog.dismiss();

                            //记录日志
                            mProgress = 0;
                            mFile = fileModel.file;
                            // A new empty list replaces any earlier one for the same name, so each
                            // upload attempt is logged from scratch.
                            List<String> logList = new ArrayList<>();
                            logMap.put(fileModel.file.getName(), logList);

                            //上传文件
                            uploadFile(fileModel);
                        })
                        .create()
                        .show();
            }
        });
    }

    /**
     * Rows are matched by file name rather than by object, because most events carry a File or a
     * separate EcgFileModel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // Upload started: mark the matching row UPLOADING.
        if (900 == event.getAction()) {
            isUploading = true;

            File file = (File) event.getT();
            for (EcgFileModel fileModel : fileList) {
                if (fileModel.file.getName().equals(file.getName())) {
                    fileModel.state = UploadState.UPLOADING;
                    break;
                }
            }
            listAdapter.notifyDataSetChanged();
        }

        if (901 == event.getAction()) {
            isUploading = true;

            EcgFileModel model = (EcgFileModel) event.getT();

            // Only changed values are logged; progress 10, 10, 25 adds two lines.
            if (mProgress != model.progress) {
                mProgress = model.progress;
                logMap.get(model.file.getName()).add("上传进度：" + mProgress);
            }

            for (EcgFileModel fileModel : fileList) {
                if (fileModel.file.getName().equals(model.file.getName())) {
                    fileModel.state = UploadState.UPLOADING;
                    fileModel.progress = model.progress;
                    break;
                }
            }
            // Skips redrawing while the host activity is finishing.
            if (!requireActivity().isFinishing()) {
                listAdapter.notifyDataSetChanged();
            }
        }

        // Upload succeeded: mark the row FINISH, then report the file to the server straight away.
        if (902 == event.getAction()) {
            isUploading = false;

            File file = (File) event.getT();
            EcgFileModel model = null;
            for (EcgFileModel fileModel : fileList) {
                if (fileModel.file.getName().equals(file.getName())) {
                    fileModel.state = UploadState.FINISH;
                    model = fileModel;
                    break;
                }
            }
            listAdapter.notifyDataSetChanged();

            //通知服务器
            logMap.get(model.file.getName()).add("文件上传成功，调用通知服务器接口----");
            notifyServer(model);
        }

        // Upload failed: mark the row FAIL. The error text arrives separately in event 904.
        if (903 == event.getAction()) {
            isUploading = false;

            File file = (File) event.getT();
            for (EcgFileModel fileModel : fileList) {
                if (fileModel.file.getName().equals(file.getName())) {
                    fileModel.state = UploadState.FAIL;
                    break;
                }
            }
            listAdapter.notifyDataSetChanged();
        }

        // Appends the error to the file's log, flushes the log and requests a new OSS token.
        if (904 == event.getAction()) {
            EventErrorMessage eventMessage = (EventErrorMessage) event.getT();
            logMap.get(eventMessage.file.getName()).add("文件上传失败，失败信息：" + eventMessage.errorMsg);
            writeLogFile(eventMessage.file);

            OssManager.getInstance().getOssToken();
        }

        // The event's model is updated directly without a name lookup. The change shows only if
        // that object is held in fileList, as the objects queued by getFileList are until the next
        // refresh clears the list.
        if (824 == event.getAction()) {
            EcgFileModel fileModel = (EcgFileModel) event.getT();
            fileModel.state = UploadState.EXIST; //文件已存在
            listAdapter.notifyDataSetChanged();
        }

        //通知接口返回状态
        if (835 == event.getAction()) {
            listAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Picks a header parser by extension and builds the OSS object key. It asks the server whether
     * the file already exists and starts the OSS upload only when the reply code is not "200". The
     * upload then reports back through events 900 to 903, which onMsgEvent handles.
     */
    private void uploadFile(EcgFileModel fileModel) {
        String fName = fileModel.file.getName();

        FileHeaderInfo finalInfo = null;
        if (fName.toLowerCase().endsWith(".mss")) {
            finalInfo = MssFileHeaderParse.parseFile(fileModel.file);
        } else if (fName.toLowerCase().endsWith(".ecg")) {
            finalInfo = EcgFileHeaderParse.parseFile(fileModel.file);
        }

        // An unparsable header stops here with a toast and leaves the row's state unchanged.
        if (finalInfo == null) {
            Toast.makeText(requireActivity(), R.string.file_parsing_error, Toast.LENGTH_LONG).show();
            return;
        }

        String name = "";
        // The key folder depends on the header mark, not the extension: userId "u1" and file
        // "a.mss" give "timer/u1/a.mss" when the mark is MDP-MSS, and "holter/u1/a.mss" for any
        // other mark.
        if ("MDP-MSS".equals(finalInfo.fileMark)) {
            name = "timer/" + finalInfo.userId + "/" + fName;
        } else {
            name = "holter/" + finalInfo.userId + "/" + fName;
        }

        //判断服务器文件是否存在
        logMap.get(fileModel.file.getName()).add("调用后端接口查询文件 " + fName + " 是否存在oss中");
        // Effectively final copies so the anonymous subscriber can capture them.
        String fileName = fName;
        String objectName = name;
        FileHeaderInfo headerInfo = finalInfo;
        ApiRequest.isServerFileExists(finalInfo.userId, fName, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                logMap.get(fileModel.file.getName()).add("查询接口响应信息：code=" + result.resultCode + ",message=" + result.resultMsg);
                // Code "200" means the server already has the file, so it is not uploaded again.
                if ("200".equals(result.resultCode)) {

                    Toast.makeText(requireActivity(), String.format(getString(R.string.file_name_exist), fileName), Toast.LENGTH_SHORT).show();
                    listAdapter.notifyDataSetChanged();
                } else {
                    //开始上传文件到oss
                    OSSAsyncTask asyncTask = OssManager.getInstance().asyncUploadEcgFile(objectName, fileModel.file, 900, 901, 902, 903);
                    // Kept so that onDestroy can cancel uploads still running.
                    taskList.add(asyncTask);

                    logMap.get(fileModel.file.getName()).add("开始上传文件" + fName + " 到oss" +
                            ", fileSize=" + fileModel.file.length() +
                            " ,userId=" + headerInfo.userId);
                }
            }
        });
    }


    /**
     * Sends the header fields, plus the cached user_id as auditId, to the server. The outcome is
     * recorded in notifyState, which decides whether a later tap on a finished row retries only
     * this call.
     */
    private void notifyServer(EcgFileModel fileModel) {

        File file = fileModel.file;

        FileHeaderInfo finalInfo = null;
        if (file.getName().toLowerCase().endsWith(".mss")) {
            finalInfo = MssFileHeaderParse.parseFile(file);
        } else if (file.getName().toLowerCase().endsWith(".ecg")) {
            finalInfo = EcgFileHeaderParse.parseFile(file);
        }

        if (finalInfo == null) {
            Toast.makeText(requireActivity(), R.string.file_parsing_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Read from the app-wide ACache under the key "user_id".
        String id = ACache.get(BaseApp.getInstance()).getAsString("user_id");

        HashMap<String, String> map = new HashMap<>();
        map.put("auditId", id);
        map.put("userId", finalInfo.userId);
        map.put("fileName", file.getName());
        map.put("device", finalInfo.mac);
        map.put("fileLength", String.valueOf(finalInfo.fileLen));
        map.put("leadNum", String.valueOf(finalInfo.leadNum));
        map.put("startTime", finalInfo.time);

        ApiRequest.notifyServer(map, new HttpSubscriber() {
            @Override
            public void onError(Throwable e) {
                // A transport error marks the notification as pending and flushes the file's log.
                fileModel.notifyState = 1;  //未成功给服务器发送通知
                listAdapter.notifyDataSetChanged();

                logMap.get(fileModel.file.getName()).add("通知失败：" + e.getMessage());
                writeLogFile(fileModel.file);
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);

                //notifyState:0 ——> 通知成功，1 ——> 通知失败（上传成功但没有通知服务器）
                if ("200".equals(result.resultCode) || result.resultMsg.contains("文件已存在")) {
                    if (fileModel.notifyState == 1) {
                        fileModel.notifyState = 0; //通知服务器成功

                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Any other reply keeps or sets notifyState 1, so tapping the row retries the
                    // notification.
                    fileModel.notifyState = 1;
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Copies every line collected for the file into LogManager and saves it. The list is not
     * cleared, so a second call for the same file passes its earlier lines again.
     */
    private void writeLogFile(File file) {
        List<String> itemList = logMap.get(file.getName());

        for (String item : itemList) {
            LogManager.getInstance().addLogMessage(item);
        }
        LogManager.getInstance().saveLogFile();
    }


    /**
     * Stops event delivery, stops the executor from accepting new checks, releases OssManager and
     * cancels every upload task that is not already cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        executorService.shutdown();

        OssManager.getInstance().destroy();

        for (OSSAsyncTask task : taskList) {
            if (!task.isCanceled()) {
                task.cancel();
            }
        }
    }
}
