/*
 * Carries a user id as a String with a raw byte array; both start null.
 */
package com.norvorix.ecg4gheart.event;

public class UserIdEvent {
    public String userId;
    public byte[] data;
}
