/*
 * CountDownTimer with empty tick and finish callbacks; a subclass overrides whichever one it
 * needs.
 */
package com.norvorix.ecg4gheart.listener;

import android.os.CountDownTimer;

public class NorvorixCountDownTimer extends CountDownTimer {
    public NorvorixCountDownTimer(long millisInFuture, long countDownInterval) {
        // Both values are in milliseconds.
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {

    }
}
