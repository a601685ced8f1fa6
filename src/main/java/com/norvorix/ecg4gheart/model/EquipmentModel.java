/*
 * One device option: type, resource id, name and description. The constructor does not set status,
 * so it starts at 0.
 */
package com.norvorix.ecg4gheart.model;

public class EquipmentModel {
    public String deviceType;
    public int resId;
    public String name;
    public String desc;
    public int status = 0;

    public EquipmentModel(String deviceType, int resId, String name, String desc) {
        this.deviceType = deviceType;
        this.resId = resId;
        this.name = name;
        this.desc = desc;
    }
}
