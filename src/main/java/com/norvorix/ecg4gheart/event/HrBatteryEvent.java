/*
 * Heart rate and battery pair, built either empty with both zero or with both values; toString
 * labels it HrBatteryModel, so search logs for that label instead of the class name.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class HrBatteryEvent {
    public int hr;
    public int battery;

    public HrBatteryEvent() {

    }

    public HrBatteryEvent(int hr, int battery) {
        this.hr = hr;
        this.battery = battery;
    }

    @NonNull
    @Override
    public String toString() {
        return "HrBatteryModel{" +
                "hr=" + hr +
                ", battery=" + battery +
                '}';
    }
}
