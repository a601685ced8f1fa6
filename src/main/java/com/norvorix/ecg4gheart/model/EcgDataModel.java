/*
 * Serializable metadata for one ECG file. status, flag and isBuy are strings, so checks must
 * compare them with text such as "1", not numbers.
 */
package com.norvorix.ecg4gheart.model;

import java.io.Serializable;

public class EcgDataModel implements Serializable {

    public long id;
    public String userId;
    public String fileName;
    public String recordTime;
    public String uploadTime;
    public String device;
    /*1/2/3导以及类型*/
    public String ecgType;
    /*上传状态，0或-2待上传，1已上传*/
    public String status;
    /*1已解读，0未解读*/
    public String flag;
    /*isBuy 1：购买，0: 没有购买*/
    public String isBuy;
}
