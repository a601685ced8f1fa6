/*
 * Response wrapper whose data is a list of user and agent-user entries. Each entry has the six
 * fields of DocBind plus createTime, updateTime, id, seeStatus and status.
 */
package com.norvorix.ecg.doc.model;

import java.util.List;

public class UserListBean {

    public String resultCode;
    public String resultMsg;
    public List<ResultDataBean> resultData;

    public static class ResultDataBean {

        public String userUid;
        public String userHeadIcon;
        public String userName;
        public String agentUserUid;
        public String userPhone;
        public String agentUserName;
        public String createTime;
        public String updateTime;
        public String id;
        /**
         * seeStatus and status are separate String fields, and nothing here links one to the
         * other.
         */
        public String seeStatus;
        public String status;
    }
}
