/*
 * Response wrapper for one account. The top level has login, name, phone, email, id, createDate,
 * openid and username, and an info block holds the person's profile fields, all Strings.
 */
package com.norvorix.ecg.doc.model;

public class UserBean {

    public String resultCode;
    public ResultDataBean resultData;
    public String resultMsg;

    public static class ResultDataBean {

        public String login;
        public String name;
        public String phone;
        public String email;
        public String id;
        public String createDate;
        public String openid;
        public String username;
        /**
         * info repeats several top-level names (login, name, phone, id, username, createDate), and
         * this class does nothing to keep the two levels in step.
         */
        public InfoBean info;

        /**
         * Same 30 fields as FamilyListBean.ResultDataBean, declared in a different order.
         */
        public static class InfoBean {

            public String login;
            public String username;
            public String nickname;
            public String name;
            public String groups;
            public String id;
            public String sex;
            public String qq;
            public String abo;
            public String address;
            public String icon;
            public String phone;
            public String height;
            public String weight;
            public String rh;
            public String mobile;
            public String age;
            public String tel;
            public String birthday;
            public String createDate;
            public String projectId;
            public String sort;
            public String city;
            public String attr1;
            public String password;
            public String userId;
            public String records;
            public String attr2;
            public String updateTime;
            public String auth;
        }
    }
}
