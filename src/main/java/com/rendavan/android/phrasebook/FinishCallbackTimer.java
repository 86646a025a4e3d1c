/*
 * A CountDownTimer that ignores ticks and runs its callback once when the countdown finishes;
 * startCountdown gives it the same value for duration and interval.
 */
package com.rendavan.android.phrasebook;

import android.os.CountDownTimer;

public final class FinishCallbackTimer extends CountDownTimer {
    final kotlin.jvm.functions.Function0 callback;

    FinishCallbackTimer(kotlin.jvm.functions.Function0 callback, long delay, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.callback = callback;
    }

    @Override
    public void onFinish() {
        this.callback.invoke();
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
}
