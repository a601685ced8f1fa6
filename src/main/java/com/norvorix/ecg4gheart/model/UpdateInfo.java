package com.norvorix.ecg4gheart.model;

import java.io.Serializable;

public class UpdateInfo implements Serializable {

    /**
     * update ： 0 需要提示更新， 1 需要强制更新， -1 平安无事
     * downloadUrl：下载地址
     * minVersion：最低版本号
     * remark：版本描述
     */

    public String version;
    public String downloadUrl;
    public String minVersion;
    public String remark;
    /**
     * Both flags default to -1, the no-update case in the notes above, until assigned.
     */
    public int force = -1;//如果是强制更新，则直接安装更新
    public int update = -1;//如果是提示更新，则提示更新，有确定、取消按钮
}
