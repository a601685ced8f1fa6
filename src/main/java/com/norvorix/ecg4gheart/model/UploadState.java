package com.norvorix.ecg4gheart.model;

/**
 * Upload state of an ECG file in the file list.
 */
public enum UploadState {
    WAITING,
    UPLOADING,
    FINISH,
    FAIL,
    EXIST
}
