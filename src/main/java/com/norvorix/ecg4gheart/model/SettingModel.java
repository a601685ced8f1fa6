/*
 * One settings row: an icon resource id and the item's name, both set by the constructor.
 */
package com.norvorix.ecg4gheart.model;

public class SettingModel {
    public int resId;//图标资源id
    public String settingName;//设置项名称

    public SettingModel(int resId, String settingName) {
        this.resId = resId;
        this.settingName = settingName;
    }
}
