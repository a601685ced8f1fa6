/*
 * Response wrapper holding a code, a message and one data record. The record gathers a user, a
 * doctor and an unscramble doctor, agent location fields, product and order ids, a conclusion and
 * reply text, and a series of timestamps.
 */
package com.norvorix.ecg.doc.model;

public class DocBind4 {

    public String resultCode;
    public ResultDataBean resultData;
    public String resultMsg;

    /**
     * All 36 fields are Strings, including status, remainingTime and every time field, so any
     * comparison or arithmetic needs parsing first. DocBind7 has these same 36 fields plus type
     * and isBuy.
     */
    public static class ResultDataBean {

        public String userId;
        public String userName;
        public String doctorUserId;
        public String doctorUserName;
        public String status;
        public String productName;
        public String remainingTime;
        public String serviceOrderId;
        public String id;
        public String electrocardiogramUnscrambleTime;
        public String doctorName;
        public String doctorReplyTime;
        public String agentName;
        public String conclusion;
        public String productId;
        public String sId;
        /**
         * The record has both an sId and an id field, and they are separate values.
         */
        public String updateTime;
        public String createTime;
        public String equipmentMac;
        public String headIcon;
        public String electrocardiogramLoadTime;
        public String unscrambleDoctorUserId;
        public String unscrambleDoctorPhone;
        public String cancellationTime;
        public String doctorPhone;
        public String verificationTime;
        public String agentId;
        public String unscrambleDoctorName;
        public String electrocardiogramName;
        public String unscrambleDoctorUserName;
        public String unscrambleDoctorTime;
        public String replyContent;
        public String agentProvince;
        public String agentAddress;
        public String agentCity;
        public String agentCounty;
    }
}
