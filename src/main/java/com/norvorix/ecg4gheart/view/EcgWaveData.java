package com.norvorix.ecg4gheart.view;

/**
 * One ECG sample for Ecg12View: type is the lead index (0-11), value the sample.
 */
public class EcgWaveData {
    public int type;
    public float value;

    public EcgWaveData(int type, float value) {
        this.type = type;
        this.value = value;
    }
}
