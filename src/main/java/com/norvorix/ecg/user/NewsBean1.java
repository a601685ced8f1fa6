/*
 * Paged message response that NewsListActivity parses with Gson. resultData holds a total and
 * datas, and NewListAdapter shows each entry's messageContent and createTime.
 */
package com.norvorix.ecg.user;

import java.util.List;

public class NewsBean1 {

    public String resultCode;
    public ResultDataBean resultData;
    public String resultMsg;

    public static class ResultDataBean {

        public String total;
        public List<DatasBean> datas;

        /**
         * One message; only messageContent and createTime reach the list rows.
         */
        public static class DatasBean {

            public String topicId;
            public String recvUserId;
            public String messageNo;
            public String id;
            public String redirectPath;
            public String updateTime;
            public String recvGroupId;
            public String recvStatus;
            public String messageContent;
            public String createTime;
        }
    }
}
