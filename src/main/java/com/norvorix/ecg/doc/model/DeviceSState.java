/*
 * Response wrapper holding a result code, a message and one data record. Every field is kept as a
 * raw String, including times, the MAC list and package values, so callers must parse any number
 * or date themselves.
 */
package com.norvorix.ecg.doc.model;

public class DeviceSState {

    public String resultCode;
    public ResultDataBean resultData;
    public String resultMsg;

    public static class ResultDataBean {

        /**
         * macList is a single String, not a List, unlike the list-typed fields in the sibling
         * models.
         */
        public String macList;
        public String buyerPhone;
        public String buyerType;
        public String equipmentMac;
        public String equipmentType;
        public String updateTime;
        public String id;
        public String equipmentNum;
        public String monthlyPackage;
        public String cardBoardProperties;
        public String equipmentSn;
        public String agentName;
        public String unbundStatus;
        public String agentId;
        public String nickName;
        public String agentNum;
        public String createTime;
        public String boundEquipmentType;
        public String equipmentName;
        public String salesModelType;
        public String simNo;
    }
}
