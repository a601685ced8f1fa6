/*
 * News response whose resultData is a plain list of entries with type, description and timestamps,
 * without paging.
 */
package com.norvorix.ecg.user;

import java.util.List;

public class NewsBean {

    public String resultCode;
    public String resultMsg;
    public List<ResultDataBean> resultData;


    public static class ResultDataBean {

        public String agentUserId;
        public String createTime;
        public String id;
        public String describes;
        public String newsType;
        public String updateTime;
    }
}
