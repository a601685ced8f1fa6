/*
 * Shows one report PDF from the ReportModel in the "data" argument. When only fileName is known,
 * it first finds the matching record in the paged report list to get the id, type and time. It
 * then reuses the copy in files/report_data/ or downloads one, rejects anything without a %PDF
 * header, and renders each page as a full-width bitmap. The cache name joins userId, id, ecgType,
 * uploadTime and fileName with '&', so each user and record gets its own file. shareReport hands
 * that same file to other apps through the FileProvider.
 */
package com.norvorix.ecg4gheart.app.report.detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.norvorix.ecg4gheart.AppConfig;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseFragment;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.listener.DownloadListener;
import com.norvorix.ecg4gheart.model.ReportModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.DownloadUtil;
import com.norvorix.ecg4gheart.util.FileUtils;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * 报告详情：从服务器下载报告 PDF（api/reportFile?userId=&fileName=）到 files/report_data/，
 * 文件名为 userId&id&ecgType&time&fileName（缓存页按此列出），逐页显示，可分享。
 */
public class ReportDetailFragment extends BaseFragment {

    private TextView textTips;
    private LinearLayout layoutContent;
    /**
     * findReport replaces this with the matching list entry, so the cache name then uses the
     * server's id, type and time.
     */
    private ReportModel model;
    /**
     * Set by loadReport before any download and used by showReport and shareReport; it stays null
     * while findReport is still searching.
     */
    private File reportFile;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_report_detail;
    }

    @Override
    protected void initView() {
        textTips = findView(R.id.textTips);
        layoutContent = findView(R.id.layoutContent);
    }

    @Override
    protected void initData() {
        model = getArguments() == null ? null : (ReportModel) getArguments().getSerializable("data");
        if (model == null) {
            textTips.setText(R.string.no_data);
            return;
        }
        // The argument's userId wins; the cached user_id is used only when it is empty.
        String userId = TextUtils.isEmpty(model.userId) ? ACache.get(requireActivity()).getAsString("user_id") : model.userId;
        textTips.setText(R.string.loading);
        if (TextUtils.isEmpty(model.id)) {
            // 消息页只带 fileName 和 userId：先从报告列表取这份报告的记录，缓存名才有它的 id、类型和时间
            findReport(userId, 1);
        } else {
            loadReport(userId);
        }
    }

    private void findReport(String userId, int page) {
        ApiRequest.reportList(requireActivity(), page, 1, userId, "", "", new HttpSubscriber() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (isAdded()) textTips.setText(R.string.sc_report_download_error);
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                // Results that arrive after the fragment has left its activity are ignored.
                if (!isAdded()) return;
                if (!"200".equals(result.resultCode)) {
                    textTips.setText(R.string.sc_report_download_error);
                    return;
                }
                // resultData is converted to a JsonObject to read its "datas" list and "total"
                // count.
                JsonObject data = new Gson().toJsonTree(result.resultData).getAsJsonObject();
                List<ReportModel> reports = new Gson().fromJson(data.get("datas"), new TypeToken<List<ReportModel>>() {
                }.getType());
                for (ReportModel report : reports) {
                    // Matching is by fileName only. The first match replaces model, so id, ecgType
                    // and uploadTime then come from the server record.
                    if (model.fileName.equals(report.fileName)) {
                        model = report;
                        loadReport(userId);
                        return;
                    }
                }
                // The next page is requested while page × 10 is below total. With total 25, pages
                // 1, 2 and 3 are tried, and after page 3 (30 ≥ 25) the error text is shown.
                if (page * 10 < data.get("total").getAsInt()) findReport(userId, page + 1);
                else textTips.setText(R.string.sc_report_download_error);
            }
        });
    }

    private void loadReport(String userId) {
        String dir = requireActivity().getFilesDir().getAbsolutePath() + "/report_data/";
        String name = userId + "&" + model.id + "&" + model.ecgType + "&" + model.uploadTime + "&" + model.fileName;
        reportFile = new File(dir, name);
        // An existing cache file is shown without contacting the server; only freshly downloaded
        // files get the PDF header check.
        if (reportFile.exists()) {
            showReport();
            return;
        }
        // Both query values are URI-encoded, so a file name containing '&' or spaces stays a
        // single parameter.
        String url = AppConfig.apiBase() + "api/reportFile?userId=" + Uri.encode(userId) + "&fileName=" + Uri.encode(model.fileName);
        DownloadUtil.get().download(url, dir, name, new DownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                // A response that does not start with %PDF, such as an error page, is deleted and
                // handled as a failure, so it is never cached under the report name.
                if (!isPdf(file)) {
                    file.delete();
                    onDownloadFailed(null);
                    return;
                }
                // Views are only touched through runOnUiThread, and only while the fragment is
                // still attached.
                if (isAdded()) requireActivity().runOnUiThread(() -> showReport());
            }

            @Override
            public void onDownloadFailed(Exception e) {
                // Deletes any partial file so the next visit downloads again instead of showing a
                // broken cache entry.
                reportFile.delete();
                if (isAdded()) requireActivity().runOnUiThread(() -> textTips.setText(R.string.sc_report_download_error));
            }
        });
    }

    @Override
    protected void initListener() {

    }

    /**
     * Reads the first 4 bytes. A shorter or unreadable file counts as not a PDF.
     */
    private static boolean isPdf(File file) {
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read(head) == 4 && "%PDF".equals(new String(head, "US-ASCII"));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 文件名和大小，再把每一页画成图片
     */
    private void showReport() {
        textTips.setText(model.fileName + "  " + FileUtils.formatFileSize(reportFile.length()));
        // Removes pages from any earlier render before adding the new ones.
        layoutContent.removeAllViews();
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(reportFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Each page is scaled to the screen width with its aspect ratio kept, e.g. a
                    // 595×842 page on a 1080-pixel screen gives 1080×1528 after integer division.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // Painted white first so transparent page areas render on white.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView imageView = new ImageView(requireActivity());
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(bitmap);
                    layoutContent.addView(imageView);
                }
            }
        } catch (Throwable e) {
            // 无法渲染时仍可通过分享用其他应用打开
            textTips.append("\n" + getString(R.string.sc_report_preview_fail));
        }
    }

    /**
     * 用其他应用分享报告文件
     */
    public void shareReport() {
        if (!isAdded()) return;
        // Sharing needs the file on disk. Before the download finishes, or after it fails, a tip
        // is shown instead.
        if (reportFile == null || !reportFile.exists()) {
            ToastUtil.showToast(getString(R.string.sc_report_not_ready));
            return;
        }
        // The authority string must match the app's declared FileProvider. The read grant lets the
        // receiving app open the content URI.
        Uri uri = FileProvider.getUriForFile(requireActivity(), "com.norvorix.ecg4gheart.fileProvider", reportFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.sc_report_share)));
    }
}
