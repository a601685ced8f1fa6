/*
 * Pairs a local ECG file with its upload progress, UploadState and notify state.
 */
package com.norvorix.ecg4gheart.model;

import java.io.File;

public class EcgFileModel {
    public int progress;
    public int notifyState = 0;
    public String recordTime = "";
    public UploadState state;
    public File file;
}
