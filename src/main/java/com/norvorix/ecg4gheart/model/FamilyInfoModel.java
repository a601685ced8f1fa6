/*
 * Public-field record of a family link to another account; toString lists every field.
 */
package com.norvorix.ecg4gheart.model;

public class FamilyInfoModel {
    public int state;//0表示完全没有关系，1表示已发送申请，2表示已同意OK
    public String fid;
    public String account;
    public String familyName;
    public String familyIcon;
    public String createTime;

    /**
     * String fields print inside quotes, so a null field appears as 'null', while state prints as
     * a bare number.
     */
    @Override
    public String toString() {
        return "FamilyInfoModel{" +
                "state=" + state +
                ", fid='" + fid + '\'' +
                ", account='" + account + '\'' +
                ", familyName='" + familyName + '\'' +
                ", familyIcon='" + familyIcon + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }
}
