/*
 * Serializable public-field record of a doctor, with their hospital and department and a long
 * count of unread messages.
 */
package com.norvorix.ecg4gheart.model;

import java.io.Serializable;

public class DoctorInfo implements Serializable {
    public String agentUserUid;
    public String doctorNum;
    public String doctorName;
    public String hospitalNum;
    public String hospitalName;
    public String hospitalDepartments;
    public String competent;
    public String headIon;
    public String goodAtDisease;
    public long unreadMessage;
}
