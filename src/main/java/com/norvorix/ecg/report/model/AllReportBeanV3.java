/*
 * Report-list response whose resultData holds a total and a list of DatasBean entries. Each entry
 * describes one uploaded record by id, type, upload time, device, file name and status.
 */
package com.norvorix.ecg.report.model;

import java.util.List;

public class AllReportBeanV3 {

    public String resultCode;
    public ResultDataBean resultData;
    public String resultMsg;


    public static class ResultDataBean {

        public String total;
        public List<DatasBean> datas;


        public static class DatasBean {

            public String userId;
            public String ecgType;
            public String id;
            public String uploadTime;
            public String flag;
            public String device;
            public String fileName;
            public String status;
        }
    }
}
