/*
 * Carries no data, so an instance can only signal by its type.
 */
package com.norvorix.ecg4gheart.event;

public class WarnEvent {
}
