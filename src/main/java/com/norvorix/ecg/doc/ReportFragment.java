/*
 * Shows a PDF report for the file id found in the host activity's intent. Once both storage
 * permissions are granted, it looks for a local copy under the external storage download folder,
 * named from User.access_id1 and the id. If that copy exists, it is shown at once and a fresh copy
 * is downloaded in the background. Otherwise a blocking spinner stays up while the file downloads,
 * and the PDF is shown after the download is renamed into that same path. onDestroyView cancels
 * requests tagged with this fragment and dismisses the spinner.
 */
package com.norvorix.ecg.doc;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norvorix.ecg.MyApplication;
import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessFragment;
import com.norvorix.ecg.report.model.User;
import com.github.barteksc.pdfviewer.PDFView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.request.GetRequest;
import com.namexzh.baselibrary.permissions.ActivityPermissionsListener;
import com.namexzh.baselibrary.permissions.PermissionsManager;
import com.namexzh.baselibrary.util.ACache;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

public class ReportFragment extends BaseBusinessFragment{
    public static final String TYPE = "TYPE";

    private String url;

    private PDFView pdfView;

    String pdfFileName;

    /**
     * Page the viewer opens on. Nothing here changes it from 0, so both load paths start at the
     * first page.
     */
    Integer pageNumber = 0;
    /**
     * Spinner shared by every download callback. Only the no-local-copy path shows it, but each
     * success and error callback dismisses it, and so does onDestroyView.
     */
    private KProgressHUD kProgressHUD;
    private WebView webView;
    private ProgressBar progressbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets hardware acceleration on the whole host window before the PDF view is inflated, so
        // it affects every view in that activity, not just this fragment.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        View view = inflater.inflate(R.layout.activity_holter_report_detail3,null);
        // The id comes from the host activity's intent, not from fragment arguments. If the extra
        // is missing, the null is concatenated as the text "null" into both the URL and the cache
        // file name.
        String id= getActivity().getIntent().getStringExtra("id");
        // Reloads the access id from the app's ACache into the static User field each time the
        // view is created.
        User.access_id = ACache.get(MyApplication.getInstance()).getAsString("access_id");
        // The query uses the same two values, User.access_id1 and the id, that name the local
        // cache file below.
        final String url = "https://api.ecgcloud.example/bmholter/data/ecg/bq/reportByFile?userId="+ User.access_id1+"&fileId="+id;
        Log.d("pdf", "initView: "+url);
        pdfView = (PDFView)view.findViewById(R.id.pdf);
        // Built here but not shown yet. It cannot be cancelled by the user, so each path that
        // shows it must dismiss it.
        kProgressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(null)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setWindowColor(Color.parseColor("#5BA2D6"))
                .setDimAmount(0.5f);
        // All storage work waits for both permissions. On denial the host activity is closed
        // instead.
        PermissionsManager.requestPermissions(getActivity(),
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
                new ActivityPermissionsListener() {
                    @Override
                    public void onGranted(Activity activity) {
                        // Cache path is the external storage root, then
                        // FileConvert.DM_TARGET_FOLDER, then "<access_id1>_<id>.pdf". For example,
                        // access id 42 and file id 7 give "42_7.pdf" in that folder.
                        final File file=new  File(Environment.getExternalStorageDirectory() + FileConvert.DM_TARGET_FOLDER + User.access_id1 + "_"+id+".pdf");
                        Log.d("pdf", "file: "+file.getAbsolutePath());
                        if(file.exists()){
                            // A cached copy exists, so it is rendered straight away: annotations
                            // on, no scroll handle, 10 dp between pages.
                            pdfView.fromFile(file)
                                    .defaultPage(pageNumber)
                                    .enableAnnotationRendering(true)
                                    .scrollHandle(null)
                                    .spacing(10) // in dp
                                    .load();
                            Log.d("pdf", "load: "+file.getAbsolutePath());
                            // refresh the cached copy in the background
                            ((GetRequest) OkGo.get(url)
                                    .cacheMode(CacheMode.NO_CACHE)).execute(new FileCallback() {
                                // This refresh request carries no tag, so onDestroyView's
                                // cancelTag does not reach it. The view is not reloaded here, so
                                // the renamed file is only used the next time the screen opens.
                                @Override
                                public void onSuccess(File file, Call call, Response response) {
                                    Log.d("pdf", "file: "+file.getAbsolutePath());
                                    kProgressHUD.dismiss();
                                    File file1 = new File(Environment.getExternalStorageDirectory() + FileConvert.DM_TARGET_FOLDER + User.access_id1 + "_"+id+".pdf");

                                    // If renameTo fails, only the log line is skipped, and the
                                    // download stays where OkGo saved it.
                                    if (file.renameTo(file1)) {
                                        Log.d("pdf", "file1: "+file1.getAbsolutePath());
                                    }
                                }

                                @Override
                                public void onError(Call call, Response response, Exception e) {
                                    super.onError(call, response, e);
                                    kProgressHUD.dismiss();
                                }

                                @Override
                                public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                                    Log.d("pdf", currentSize + "initView: " + progress + ":" + totalSize + ":" + progress / totalSize);
                                }
                            });
                        }else{
                            // No cached copy: block the screen until the download ends. The
                            // request is tagged with this fragment so onDestroyView can cancel it.
                            kProgressHUD.show();
                            ((GetRequest) OkGo.get(url).tag(ReportFragment.this)
                                    .cacheMode(CacheMode.NO_CACHE)).execute(new FileCallback() {
                                @Override
                                public void onSuccess(File file, Call call, Response response) {
                                    Log.d("pdf", "file: "+file.getAbsolutePath());

                                    File file1 = new File(Environment.getExternalStorageDirectory() + FileConvert.DM_TARGET_FOLDER + User.access_id1 + "_"+id+".pdf");

                                    // The PDF is loaded only from the renamed cache path. If the
                                    // rename fails, nothing is shown and the spinner is just
                                    // dismissed.
                                    if (file.renameTo(file1)) {
                                        Log.d("pdf", "file1: "+file1.getAbsolutePath());
                                        pdfView.fromFile(file1)
                                                .defaultPage(pageNumber)
                                                .enableAnnotationRendering(true)
                                                .scrollHandle(null)
                                                .spacing(10) // in dp
                                                .load();
                                    }
                                    kProgressHUD.dismiss();
                                }

                                @Override
                                public void onError(Call call, Response response, Exception e) {
                                    super.onError(call, response, e);
                                    kProgressHUD.dismiss();
                                }

                                @Override
                                public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                                    Log.d("pdf", currentSize + "initView: " + progress + ":" + totalSize + ":" + progress / totalSize);
                                }
                            });
                        }
                    }

                    @Override
                    public void onDenied(Activity activity) {
                        // Denial closes the host activity and shows the ss145 string as a short
                        // toast.
                        getActivity().finish();
                        Toast.makeText(getActivity(), getActivity().getString(R.string.ss145), Toast.LENGTH_SHORT).show();
                    }
                });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops the tagged first-time download. The spinner is then dismissed so it does not
        // outlive the view.
        OkGo.getInstance().cancelTag(this);
        if (kProgressHUD != null) {
            kProgressHUD.dismiss();
        }
        super.onDestroyView();
    }
}
