/*
 * Response holder whose resultData is one raw string, not an object.
 */
package com.norvorix.ecg.report.model;

public class DataDetialBean {

    public String resultCode;
    public String resultData;
    public String resultMsg;
}
