/*
 * Binds each EcgFileModel to one row of item_ecg_file. The file name, formatted size and
 * modification time come from the file itself and recordTime from the model. The status text and
 * its colour come from the upload state, progress and notifyState, which other code sets on the
 * model before the list is refreshed.
 */
package com.norvorix.ecg4gheart.oss;

import android.content.Context;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.EcgFileModel;
import com.norvorix.ecg4gheart.util.FileUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 手机中的心电文件列表：文件名、大小、修改时间、记录时长和上传状态。
 */
public class FileListAdapter extends BaseQuickAdapter<EcgFileModel, BaseViewHolder> {

    /**
     * Formats the file's lastModified milliseconds in the device's default locale and time zone.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
    private Context context;

    public FileListAdapter(Context context, List<EcgFileModel> data) {
        super(R.layout.item_ecg_file, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, EcgFileModel item) {
        helper.setText(R.id.fileName, item.file.getName());
        helper.setText(R.id.fileSize, FileUtils.formatFileSize(item.file.length()));
        helper.setText(R.id.updateTime, format.format(new Date(item.file.lastModified())));
        helper.setText(R.id.recordTime, item.recordTime);

        // A null state counts as not uploaded, and the colour stays colorText unless a state below
        // changes it.
        String status;
        int color = R.color.colorText;
        if (item.state == null) {
            status = context.getString(R.string.not_uploaded);
        } else {
            switch (item.state) {
                case UPLOADING:
                    // progress is the 0-100 percent placed into the string's placeholder.
                    status = context.getString(R.string.sc_file_uploading, item.progress);
                    color = R.color.cyan;
                    break;
                case FINISH:
                    // notifyState 1 marks a finished upload whose follow-up notify step failed; it
                    // is shown in red instead of the cyan "uploaded".
                    if (item.notifyState == 1) {
                        status = context.getString(R.string.sc_file_notify_fail);
                        color = R.color.redText;
                    } else {
                        status = context.getString(R.string.uploaded);
                        color = R.color.cyan;
                    }
                    break;
                case FAIL:
                    status = context.getString(R.string.sc_file_upload_fail);
                    color = R.color.redText;
                    break;
                case EXIST:
                    status = context.getString(R.string.sc_file_exist);
                    color = R.color.cyan;
                    break;
                default:
                    status = context.getString(R.string.not_uploaded);
                    break;
            }
        }
        helper.setText(R.id.textStatus, status);
        // color holds a resource id, so it is resolved to an actual colour value here before being
        // applied.
        helper.setTextColor(R.id.textStatus, context.getResources().getColor(color));
    }
}
