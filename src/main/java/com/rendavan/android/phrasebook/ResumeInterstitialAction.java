/*
 * A timer action that clears the shared interstitial pause flag. pauseInterstitialAdsFor schedules
 * it after each interstitial, 15000 ms later by default, so another can show.
 */
package com.rendavan.android.phrasebook;

final class ResumeInterstitialAction extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public static final ResumeInterstitialAction INSTANCE = new ResumeInterstitialAction();

    ResumeInterstitialAction() {
        super(0);
    }

    @Override
    public kotlin.Unit invoke() {
        resumeInterstitialAds();
        return kotlin.Unit.INSTANCE;
    }


    public final void resumeInterstitialAds() {
        AdsBaseActivity.Companion.setInterstitialPaused(false);
    }
}
