/*
 * Response wrapper whose data holds three counters, total months, total used and remaining, all as
 * Strings. It also carries resParam beside the usual code and message.
 */
package com.norvorix.ecg.doc.model;

public class DocBind2 {

    public String resParam;
    public String resultCode;
    public ResultDataBean resultData;
    public String resultMsg;

    public static class ResultDataBean {

        public String totalMonthNum;
        public String totalUseNum;
        public String remainingNum;
    }
}
