/*
 * Public-field record of one screening service with its ids, name, start and end times and channel
 * name. toString prints all six fields, quoting the string ones.
 */
package com.norvorix.ecg4gheart.model;

public class ScreenService {
    public int id;
    public int classificationId;
    public String name;
    public String startTime;
    public String endTime;
    public String channelName;

    @Override
    public String toString() {
        return "ScreenService{" +
                "id=" + id +
                ", classificationId=" + classificationId +
                ", name='" + name + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", channelName='" + channelName + '\'' +
                '}';
    }
}
