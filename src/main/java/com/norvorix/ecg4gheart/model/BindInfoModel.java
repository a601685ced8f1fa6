/*
 * Three int binding flags, each 0 until data sets it.
 */
package com.norvorix.ecg4gheart.model;

public class BindInfoModel {
    public int qqBind = 0;
    public int wechatBind = 0;
    public int password = 0;
}
