/*
 * Data holder for a paged report-list response. The top level carries a result code and message,
 * ResultDataBean carries the paging fields and the list, and each DataBean is one record. Every
 * value, including counts and times, is a String, so the shape follows the JSON text rather than
 * typed values.
 */
package com.norvorix.ecg.report.model;

import java.util.List;

public class AllReportBeanV11 {

    public String resultCode;
    public ResultDataBean resultData;
    public String resultMsg;


    /**
     * Paging block. begin, end, currentPage, pageSize, totalPage and rows are strings, so any
     * comparison or arithmetic on them needs parsing first.
     */
    public static class ResultDataBean {

        public String begin;
        public String currentPage;
        public String end;
        public String pageSize;
        public String totalPage;
        public String rows;
        public List<DataBean> data;


        /**
         * One report record. Under Gson's default mapping, as used for the sibling beans, each
         * field name must match its JSON key exactly.
         */
        public static class DataBean {

            public String userId;
            public String userName;
            public String createTime;
            public String id;
            public String status;
            public String cancellationTime;
            public String remainingTime;
            public String headIcon;
            public String equipmentMac;
            public String unscrambleDoctorName;
            public String unscrambleDoctorUserName;
            public String unscrambleDoctorPhone;
            public String serviceOrderId;
            public String productName;
            public String productId;
            public String isBuy;
            public String unscrambleDoctorUserId;
            public String doctorName;
            public String doctorUserId;
            public String electrocardiogramName;
            public String agentAddress;
            public String agentProvince;
            public String agentCity;
            public String agentCounty;
            public String agentName;
            public String agentId;
            public String doctorPhone;
            public String electrocardiogramLoadTime;
            public String replyContent;
            public String doctorUserName;
            public String electrocardiogramUnscrambleTime;
            public String unscrambleDoctorTime;
            public String conclusion;
            public String doctorReplyTime;
            public String verificationTime;
            public String sId;
            public String updateTime;
        }

    }
}
