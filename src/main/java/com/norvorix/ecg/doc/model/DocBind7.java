/*
 * Response wrapper holding a code, a message and one data record, with the same 36 String fields
 * as DocBind4 plus type and isBuy.
 */
package com.norvorix.ecg.doc.model;

public class DocBind7 {

    public String resultCode;
    public ResultDataBean resultData;
    public String resultMsg;

    /**
     * Shares no base type with DocBind4, so a field added to one of the two classes is not seen by
     * the other.
     */
    public static class ResultDataBean {

        public String serviceOrderId;
        public String userId;
        public String type;
        public String userName;
        public String sId;
        public String doctorUserId;
        public String doctorUserName;
        public String status;
        public String productName;
        public String remainingTime;
        public String electrocardiogramUnscrambleTime;
        public String productId;
        public String agentName;
        public String conclusion;
        public String createTime;
        public String equipmentMac;
        public String updateTime;
        public String electrocardiogramLoadTime;
        public String unscrambleDoctorUserId;
        public String unscrambleDoctorPhone;
        public String agentId;
        public String cancellationTime;
        public String doctorPhone;
        /**
         * isBuy is a String, not a boolean, so its value must be compared as text.
         */
        public String isBuy;
        public String verificationTime;
        public String unscrambleDoctorName;
        public String id;
        public String electrocardiogramName;
        public String unscrambleDoctorUserName;
        public String unscrambleDoctorTime;
        public String replyContent;
        public String doctorName;
        public String doctorReplyTime;
        public String headIcon;
        public String agentProvince;
        public String agentAddress;
        public String agentCity;
        public String agentCounty;
    }
}
