/*
 * Response wrapper whose data is a list of records. Each record has an orderNo and transactionId,
 * payment fields, product and usage counts, user and unscramble-doctor details, and pay, close and
 * end times.
 */
package com.norvorix.ecg.doc.model;

import java.util.List;

public class DocBind6 {

    public String resultCode;
    public String resultMsg;
    /**
     * A List here, unlike DocBind4 and DocBind7, which each hold a single data object.
     */
    public List<ResultDataBean> resultData;

    public static class ResultDataBean {

        public String payReason;
        public String userId;
        public String userName;
        public String headIcon;
        /**
         * The only numeric field. As a primitive double it reads 0.0 when never set, so a zero fee
         * and an unset one look the same.
         */
        public double totalFee;
        public String status;
        public String phoneModel;
        /**
         * usageCount, useNum and purchaseTimes are Strings and need parsing before any arithmetic.
         */
        public String usageCount;
        public String unscrambleDoctorUserName;
        public String unscrambleDoctorPhone;
        public String payType;
        public String unscrambleDoctorName;
        public String productName;
        public String electrocardiogramUnscrambleTime;
        public String productId;
        public String createTime;
        public String equipmentMac;
        public String useNum;
        public String payTime;
        public String purchaseTimes;
        public String closeTime;
        public String endTime;
        public String electrocardiogramLoadTime;
        public String electrocardiogramName;
        public String unscrambleDoctorTime;
        public String transactionId;
        public String productNo;
        public String id;
        public String nickName;
        public String appSourceType;
        public String orderNo;
        public String opt;
        public String updateTime;
        public String userPhone;
        public String messageBoard;
    }
}
