/*
 * Device entry whose constructor sets name to "unknown" and online to false; mac stays null.
 */
package com.norvorix.ecg4gheart.model;

public class NorvorixDevice{
    public String name;
    public String mac;
    public boolean online;

    public NorvorixDevice() {
        name = "unknown";
        online = false;
    }
}
