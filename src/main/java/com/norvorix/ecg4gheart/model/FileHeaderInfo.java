/*
 * Serializable holder of header values, all public fields. toString leaves out fileMark and
 * recordTime, so its output shows neither.
 */
package com.norvorix.ecg4gheart.model;

import java.io.Serializable;

/**
 * 从USB的文件名获取到的文件头信息
 */
public class FileHeaderInfo implements Serializable {
    public String version;//版本号
    public String userId;
    public String time;//yyyy.MM.dd HH:mm 从文件名中的时间保留到分钟
    public String mac;
    public String fileName;
    public int leadNum;//导联数量
    /**
     * Stored as a long, so values beyond the int range still fit.
     */
    public long fileLen;
    public String fileMark;
    /**
     * Kept apart from time, which holds only minutes, and not printed by toString.
     */
    public String recordTime;

    @Override
    public String toString() {
        return "FileHeaderInfo{" +
                "version='" + version + '\'' +
                ", userId='" + userId + '\'' +
                ", time='" + time + '\'' +
                ", mac='" + mac + '\'' +
                ", fileName='" + fileName + '\'' +
                ", leadNum=" + leadNum +
                ", fileLen=" + fileLen +
                '}';
    }
}
