/*
 * Flat record of six public String fields describing a user and an agent user, with no nesting or
 * logic.
 */
package com.norvorix.ecg.doc.model;

public class DocBind {

    public String userUid;
    public String userHeadIcon;
    public String userName;
    public String agentUserUid;
    public String userPhone;
    public String agentUserName;
}
