package com.rendavan.android.phrasebook;

import android.os.CountDownTimer;

/**
 * Calls the callback once when the countdown finishes. onTick does nothing, so only millisInFuture
 * matters.
 */
public final class FinishCallbackTimer extends CountDownTimer {
    final c.e.a.a_2 callback;

    FinishCallbackTimer(c.e.a.a_2 callback, long delay, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.callback = callback;
    }

    @Override
    public void onFinish() {
        this.callback.a();
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
}
