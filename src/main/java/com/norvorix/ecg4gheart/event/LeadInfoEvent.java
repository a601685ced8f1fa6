/*
 * Ten int values, one per named lead, plus two bytes high and low; toString prints the ints in
 * bare braces with no class name and leaves high and low out.
 */
package com.norvorix.ecg4gheart.event;

import androidx.annotation.NonNull;

public class LeadInfoEvent {
    public int raV;
    public int laV;
    public int llV;
    public int rlV;
    public int v1V;
    public int v2V;
    public int v3V;
    public int v4V;
    public int v5V;
    public int v6V;
    /**
     * These bytes are signed, so mask with 0xFF when an unsigned value is needed.
     */
    public byte high;
    public byte low;

    @NonNull
    @Override
    public String toString() {
        return "{" +
                "raV=" + raV +
                ", laV=" + laV +
                ", llV=" + llV +
                ", rlV=" + rlV +
                ", v1V=" + v1V +
                ", v2V=" + v2V +
                ", v3V=" + v3V +
                ", v4V=" + v4V +
                ", v5V=" + v5V +
                ", v6V=" + v6V +
                '}';
    }
}
