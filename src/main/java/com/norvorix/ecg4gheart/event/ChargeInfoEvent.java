/*
 * Carries one charging flag that starts false, so an event sent without setting it reads as not
 * charging.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class ChargeInfoEvent {
    public boolean isCharging = false;

    @NonNull
    @Override
    public String toString() {
        return "ChargeInfoEvent{" +
                "isCharging=" + isCharging +
                '}';
    }
}
