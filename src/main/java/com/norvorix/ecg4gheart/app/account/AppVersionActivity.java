/*
 * Shows an update prompt for a new app version, passed in as an UpdateInfo extra, then downloads
 * and installs the package. Tapping update creates the target file and hands it to the presenter.
 * Progress and error callbacks are moved onto the UI thread, and downloadFinish launches the
 * system installer and closes the screen. Back and outside touches do not close the prompt, and a
 * forced update hides cancel.
 */
package com.norvorix.ecg4gheart.app.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.model.UpdateInfo;
import com.qmuiteam.qmui.widget.QMUIProgressBar;

import java.io.File;
import java.io.IOException;

public class AppVersionActivity extends MvpBaseActivity<AppVersionContract.Presenter> implements AppVersionContract.View {

    private QMUIProgressBar progressBar;
    private TextView remark;
    private TextView textCancel;
    private TextView textUpdate;
    private UpdateInfo info;

    @Override
    protected AppVersionContract.Presenter getPresenter() {
        return new AppVersionPresenter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        // Set here so that touches outside the window are ignored; together with the empty
        // onBackPressed, only the buttons can close the screen.
        setFinishOnTouchOutside(false);
        return R.layout.activity_app_version;
    }

    @Override
    protected void initView() {
        remark = findView(R.id.remark);
        textCancel = findView(R.id.textCancel);
        textUpdate = findView(R.id.textUpdate);
        progressBar = findView(R.id.progressBar);
    }

    @Override
    protected void initData() {
        // The intent must carry an UpdateInfo under "info". When its remark is empty, the text
        // falls back to the version number.
        info = (UpdateInfo) getIntent().getSerializableExtra("info");
        if(!TextUtils.isEmpty(info.remark)){
            remark.setText(info.remark);
        }else{
            remark.setText("检测到有新版本 v"+info.version);
        }
        progressBar.setVisibility(View.INVISIBLE);
        // With force equal to 1, the cancel button is removed, which leaves update as the only
        // action.
        textCancel.setVisibility(info.force==1?View.GONE:View.VISIBLE);
    }

    @Override
    protected void initListener() {
        textCancel.setOnClickListener(this);
        textUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.textCancel){
            finish();
        }
        if(v.getId()==R.id.textUpdate){
            try {
                // The APK goes to a fixed name under the app's files/download directory, and
                // writing it replaces any earlier download.
                String path = getFilesDir().getAbsolutePath()+"/download/";
                File parentDir = new File(path);
                if(!parentDir.exists()){
                    parentDir.mkdirs();
                }
                File file = new File(path,"heart_nurse.apk");
                if(!file.exists()){
                    file.createNewFile();
                }

                progressBar.setVisibility(View.VISIBLE);
                remark.setText("程序下载中...");
                // Both buttons are hidden during the download; downloadError brings cancel back.
                textCancel.setVisibility(View.GONE);
                textUpdate.setVisibility(View.GONE);

                mPresenter.downloadApk(info.downloadUrl,file);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {}

    @Override
    public void downloadProgress(int progress) {
        // Presenter callbacks arrive on OkHttp's thread, so widget updates are posted to the UI
        // thread.
        runOnUiThread(() -> progressBar.setProgress(progress));
    }

    @Override
    public void downloadError() {
        runOnUiThread(() -> {
        textUpdate.setVisibility(View.GONE);
        // Cancel is shown even for a forced update, so the user can leave after a failed download.
        textCancel.setVisibility(View.VISIBLE);
        Toast.makeText(this,"下载出错！",Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void downloadFinish(String path) {
        System.out.println("apk path is "+path);
        installApk(this,new File(path));
    }

    public void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fileUri = Uri.fromFile(file);
        }
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
        finish();
    }

}
