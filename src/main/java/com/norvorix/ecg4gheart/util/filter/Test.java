package com.norvorix.ecg4gheart.util.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ECG filter used when the device sends unfiltered data: per lead a baseline-wander high-pass
 * (first order, about 0.5 Hz) followed by a 50 Hz mains notch, for 250 Hz samples. Each channel
 * keeps its own state between calls, so consecutive packets form one continuous signal.
 */
public class Test {

    private static final double SAMPLE_RATE = 250.0;
    private static final double HIGH_PASS_HZ = 0.5;
    private static final double NOTCH_HZ = 50.0;
    /** Pole radius of the notch; closer to 1 gives a narrower notch. */
    private static final double NOTCH_R = 0.95;

    private final double hpAlpha;
    private final double notchCos;
    private final double notchGain;
    private final Map<Integer, State> states = new HashMap<>();

    private static class State {
        boolean started;
        double hpPrevIn;
        double hpPrevOut;
        double x1, x2, y1, y2;
    }

    public Test() {
        double rc = 1.0 / (2 * Math.PI * HIGH_PASS_HZ);
        double dt = 1.0 / SAMPLE_RATE;
        hpAlpha = rc / (rc + dt);
        notchCos = Math.cos(2 * Math.PI * NOTCH_HZ / SAMPLE_RATE);
        // Scales the notch to unity gain at 0 Hz.
        notchGain = (1 - 2 * NOTCH_R * notchCos + NOTCH_R * NOTCH_R) / (2 - 2 * notchCos);
    }

    /**
     * Filters leads.get(k) with the state of channel channelIds[k], for each k. Returns new lists
     * under the same keys; keys without a channel id are copied unfiltered. The input lists are not
     * changed.
     */
    public synchronized Map<Integer, ArrayList<Short>> filter(Map<Integer, ArrayList<Short>> leads, byte[] channelIds) {
        Map<Integer, ArrayList<Short>> result = new HashMap<>();
        for (Map.Entry<Integer, ArrayList<Short>> entry : leads.entrySet()) {
            int key = entry.getKey();
            ArrayList<Short> in = entry.getValue();
            if (in == null || key < 0 || key >= channelIds.length) {
                result.put(key, in == null ? null : new ArrayList<>(in));
                continue;
            }
            int channel = channelIds[key] & 0xFF;
            State state = states.get(channel);
            if (state == null) {
                state = new State();
                states.put(channel, state);
            }
            ArrayList<Short> out = new ArrayList<>(in.size());
            for (Short sample : in) {
                out.add(clamp(step(state, sample)));
            }
            result.put(key, out);
        }
        return result;
    }

    private double step(State s, double x) {
        if (!s.started) {
            s.started = true;
            s.hpPrevIn = x;
            s.hpPrevOut = 0;
        }
        double hp = hpAlpha * (s.hpPrevOut + x - s.hpPrevIn);
        s.hpPrevIn = x;
        s.hpPrevOut = hp;

        double y = notchGain * (hp - 2 * notchCos * s.x1 + s.x2)
                + 2 * NOTCH_R * notchCos * s.y1 - NOTCH_R * NOTCH_R * s.y2;
        s.x2 = s.x1;
        s.x1 = hp;
        s.y2 = s.y1;
        s.y1 = y;
        return y;
    }

    private static short clamp(double v) {
        long r = Math.round(v);
        if (r > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (r < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) r;
    }
}
