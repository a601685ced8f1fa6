/*
 * Public-field holder of the user details shown in an aid message.
 */
package com.norvorix.ecg4gheart.model;

public class AidMessageModel {
    public String userName;
    public String abo;
    public String phone;
    public String icon;
    public String anaphylaxis;
}
