/*
 * Pairs a mode with a status, both plain ints that start at zero.
 */
package com.norvorix.ecg4gheart.event;

public class HolterSetEvent {
    public int mode;
    public int status;
}
