/*
 * Serializable record of one emergency contact of a user, with name, phone and creation time.
 */
package com.norvorix.ecg4gheart.model;

import java.io.Serializable;

public class EmergencyContacts implements Serializable {

    public String userId;
    public int id;
    public String contactName;
    public String contactPhone;
    public String createTime;
}
