/*
 * Response wrapper whose data is a list of person records. They have the same 30 String fields as
 * FaBean's member entries and UserBean's info block.
 */
package com.norvorix.ecg.doc.model;

import java.util.List;

public class FamilyListBean {

    public String resultCode;
    public String resultMsg;
    public List<ResultDataBean> resultData;

    public static class ResultDataBean {

        public String nickname;
        public String abo;
        public String rh;
        public String mobile;
        public String username;
        public String password;
        public String groups;
        /**
         * age, weight and height are Strings, so sorting or comparing them needs numeric parsing
         * first.
         */
        public String age;
        public String city;
        public String name;
        public String login;
        public String id;
        public String birthday;
        public String weight;
        public String userId;
        public String sex;
        public String height;
        public String icon;
        public String records;
        public String createDate;
        public String projectId;
        public String sort;
        public String attr2;
        public String updateTime;
        public String attr1;
        public String address;
        public String auth;
        public String phone;
        public String tel;
        public String qq;
    }
}
