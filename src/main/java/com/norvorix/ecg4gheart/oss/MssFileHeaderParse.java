package com.norvorix.ecg4gheart.oss;

import com.norvorix.ecg4gheart.model.FileHeaderInfo;

import java.io.File;

/**
 * 定时记录文件（.mss）文件头解析。The layout is the one in {@link EcgFileHeaderParse}, with the
 * declaration (fileMark) "MDP-MSS"; a .mss file with another mark gives null.
 */
public class MssFileHeaderParse {

    public static final String FILE_MARK = "MDP-MSS";

    public static FileHeaderInfo parseFile(File file) {
        return check(EcgFileHeaderParse.parseFile(file));
    }

    public static FileHeaderInfo parse(byte[] head, int len, String fileName, long fileLen) {
        return check(EcgFileHeaderParse.parse(head, len, fileName, fileLen));
    }

    private static FileHeaderInfo check(FileHeaderInfo info) {
        return info != null && FILE_MARK.equals(info.fileMark) ? info : null;
    }
}
