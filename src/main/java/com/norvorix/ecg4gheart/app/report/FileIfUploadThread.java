/*
 * Reads the header of one local recording and, when parsing succeeds, announces the file and asks
 * the server whether it already holds it. The parser is picked by a case-insensitive ".mss" or
 * ".ecg" extension; other files and failed parses produce no event. Two EventBus events carry the
 * same EcgFileModel: action 835 right after recordTime is filled in, then action 824 only when the
 * server check returns code "200".
 */
package com.norvorix.ecg4gheart.app.report;

import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.EcgFileModel;
import com.norvorix.ecg4gheart.model.FileHeaderInfo;
import com.norvorix.ecg4gheart.oss.EcgFileHeaderParse;
import com.norvorix.ecg4gheart.oss.MssFileHeaderParse;

import org.greenrobot.eventbus.EventBus;

/**
 * @decs: 判断文件是否已经上传
 */
public class FileIfUploadThread implements Runnable {

    /**
     * The same instance is changed here and posted in both events, so subscribers see the
     * recordTime set in run.
     */
    private EcgFileModel dataModel;

    public FileIfUploadThread(EcgFileModel dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public void run() {
        FileHeaderInfo fileHeaderInfo = null;
        if (dataModel.file.getName().toLowerCase().endsWith(".mss")) {
            fileHeaderInfo = MssFileHeaderParse.parseFile(dataModel.file);
        } else if (dataModel.file.getName().toLowerCase().endsWith(".ecg")) {
            fileHeaderInfo = EcgFileHeaderParse.parseFile(dataModel.file);
        }
        if (fileHeaderInfo != null) {
            dataModel.recordTime = fileHeaderInfo.recordTime;
            EventBus.getDefault().post(new MsgEvent<>(835, dataModel));
            //查询该数据是否已存在于服务器
            ApiRequest.isServerFileExists(fileHeaderInfo.userId, fileHeaderInfo.fileName, new HttpSubscriber() {
                @Override
                public void onNext(HttpResult result) {
                    // Only onNext is overridden, so any reply other than code "200" posts nothing.
                    if ("200".equals(result.resultCode)) {
                        EventBus.getDefault().post(new MsgEvent<>(824, dataModel));
                    }
                }
            });
        }
    }
}
