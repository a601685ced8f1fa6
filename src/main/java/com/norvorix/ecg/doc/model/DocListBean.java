/*
 * Response wrapper whose data holds one current doctor plus a list of history doctors. Each doctor
 * has name, hospital, department, speciality and status fields, all Strings.
 */
package com.norvorix.ecg.doc.model;

import java.util.List;

public class DocListBean {

    public String resultCode;
    public ResultDataBean resultData;
    public String resultMsg;


    public static class ResultDataBean {

        /**
         * historyDoctorList entries and doctor use two separate classes with identical fields, so
         * one cannot be assigned to the other without copying each field.
         */
        public List<HistoryDoctorListBean> historyDoctorList;
        public DoctorBean doctor;

        public static class HistoryDoctorListBean {

            public String competent;
            public String hospitalDepartments;
            public String seeStatus;
            public String id;
            public String goodAtDisease;
            /**
             * Both nested classes name the picture field headIon, not headIcon as in the other
             * models, so code reading it must use this exact name.
             */
            public String headIon;
            public String doctorName;
            public String updateTime;
            public String hospitalNum;
            public String createTime;
            public String doctorNum;
            public String status;
            public String hospitalName;
        }

        public static class DoctorBean {

            public String competent;
            public String hospitalDepartments;
            public String seeStatus;
            public String id;
            public String goodAtDisease;
            public String headIon;
            public String doctorName;
            public String updateTime;
            public String hospitalNum;
            public String createTime;
            public String doctorNum;
            public String status;
            public String hospitalName;
        }
    }
}
