/*
 * Serializable report entry. Both time fields start as a placeholder string instead of null, and
 * isChecked tracks selection in the list screen.
 */
package com.norvorix.ecg4gheart.model;

import java.io.Serializable;

public class ReportModel implements Serializable {
    public String id;
    public String startTime = "0000-00-00 00:00:00";
    public String uploadTime = "0000-00-00 00:00:00";
    public String userId;
    public String fileName;
    public String fullName;
    public String device;
    public String ecgType;
    public String status;
    public long size;
    public boolean isChecked;//列表界面
}
