package com.norvorix.ecg4gheart.model;

public class MessageModel {

    /*"id":35,
   "userId":133,
   "createTime":"2019-11-05 10:47:54",
   "isRead":0,
   "fileName":"file",
   "type":"insufficient_itemType",
   "msgTitle":"购买失败通知",
   "msgContent":"usb2019-11-05_10-47-33.ucb解读余额不足"*/
    public int id;
    /**
     * The sample has userId and isRead as numbers, but both are Strings here; compare isRead with
     * "0" or "1".
     */
    public String userId;
    public String createTime;
    /*0未读，1已读*/
    public String isRead;
    /*文件名*/
    public String fileName;
    /*insufficient_balance官方提示消息
    "新账户绑定"
    "喜报-累计签到"*/
    public String type;
    public String msgTitle;
    public String msgContent;
}
