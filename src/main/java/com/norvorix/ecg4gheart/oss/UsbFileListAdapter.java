/*
 * Binds each MyUsbFile to an item_file_list1 row showing its name, formatted size, modification
 * time and recordTime. A status text and color come from the item's isUpload flag. The activity
 * sets that flag and calls notifyDataSetChanged, which rebinds every row through convert.
 */
package com.norvorix.ecg4gheart.oss;

import android.content.Context;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.MyUsbFile;
import com.norvorix.ecg4gheart.util.FileUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * description file list adapter
 */

public class UsbFileListAdapter extends BaseQuickAdapter<MyUsbFile, BaseViewHolder> {

    /**
     * One formatter shared by every row, giving year/month/day and 24-hour hour:minute.
     */
    public static final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * Used to look up the status strings and colors.
     */
    private Context context;

    public UsbFileListAdapter(Context context, List<MyUsbFile> data) {
        super(R.layout.item_file_list1, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, MyUsbFile item) {
        helper.setText(R.id.fileName, item.usbFile.getName());
        helper.setText(R.id.fileSize, FileUtils.formatFileSize(item.usbFile.getLength()));
        // lastModified is in milliseconds since the epoch, which is what the Date constructor
        // takes.
        helper.setText(R.id.updateTime, format.format(new Date(item.usbFile.lastModified())));

        helper.setText(R.id.recordTime,item.recordTime);

        // Uploaded rows show cyan text and the rest show the normal text color, so the status can
        // be told apart at a glance.
        if (item.isUpload) {
            helper.setText(R.id.textStatus, context.getString(R.string.uploaded));
            helper.setTextColor(R.id.textStatus, context.getResources().getColor(R.color.cyan));
        } else {
            helper.setText(R.id.textStatus, context.getString(R.string.not_uploaded));
            helper.setTextColor(R.id.textStatus, context.getResources().getColor(R.color.colorText));
        }
    }
}
