/*
 * Public-field record of a critical finding: its times, star level with explanation, suggestion,
 * keywords and related file name.
 */
package com.norvorix.ecg4gheart.model;

public class CriticalInfo {
    public String startTime;
    public String endTime;
    public String collectTime;
    public int starLevel;
    public String starExplain;
    public String suggestion;
    public String keywords;
    public String fileName;
    public String heartCheckTime;
}
