/*
 * Runs as a background task for one file on a USB drive: reads its header, parses it, and reports
 * over EventBus. It posts 835 once the record length is set on the MyUsbFile, then 823 if the
 * server reports the file as already present. A file whose header does not parse, or cannot be
 * read, produces no events.
 */
package com.norvorix.ecg4gheart.oss;

import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.FileHeaderInfo;
import com.norvorix.ecg4gheart.model.MyUsbFile;

import org.greenrobot.eventbus.EventBus;

import me.jahnen.libaums.core.fs.UsbFileInputStream;

/**
 * 读取 U 盘文件的文件头，取得记录时长（835），再查询该文件是否已上传到服务器（823）。
 */
public class OtgFileCheckThread implements Runnable {

    private MyUsbFile usbFile;

    public OtgFileCheckThread(MyUsbFile usbFile) {
        this.usbFile = usbFile;
    }

    @Override
    public void run() {
        String name = usbFile.usbFile.getName();
        byte[] head = new byte[EcgFileHeaderParse.HEAD_SIZE];
        int len = 0;
        try (UsbFileInputStream in = new UsbFileInputStream(usbFile.usbFile)) {
            byte[] buf = new byte[EcgFileHeaderParse.HEAD_SIZE];
            int read;
            // One read may return more bytes than still fit; only the part up to HEAD_SIZE is
            // copied, and a short file just leaves len below it.
            while (len < head.length && (read = in.read(buf)) > 0) {
                int n = Math.min(read, head.length - len);
                System.arraycopy(buf, 0, head, len, n);
                len += n;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A read failure ends the check quietly, with no event posted.
            return;
        }
        FileHeaderInfo fileHeaderInfo;
        // Names ending in .mss, in any letter case, must also carry the MDP-MSS mark; all other
        // names go to the general parser.
        if (name.toLowerCase().endsWith(".mss")) {
            fileHeaderInfo = MssFileHeaderParse.parse(head, len, name, usbFile.usbFile.getLength());
        } else {
            fileHeaderInfo = EcgFileHeaderParse.parse(head, len, name, usbFile.usbFile.getLength());
        }
        if (fileHeaderInfo == null) return;

        // Set on the shared MyUsbFile before posting, so subscribers receiving 835 see the new
        // value.
        usbFile.recordTime = fileHeaderInfo.recordTime;
        EventBus.getDefault().post(new MsgEvent<>(835, usbFile));
        //查询该数据是否已存在于服务器
        ApiRequest.isServerFileExists(fileHeaderInfo.userId, fileHeaderInfo.fileName, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                if ("200".equals(result.resultCode)) {
                    EventBus.getDefault().post(new MsgEvent<>(823, usbFile));
                }
            }
        });
    }
}
