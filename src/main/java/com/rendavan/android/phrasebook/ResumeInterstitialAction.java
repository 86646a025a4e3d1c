package com.rendavan.android.phrasebook;

/**
 * Countdown action that ends the pause set by pauseInterstitialAdsFor.
 */
final class ResumeInterstitialAction extends c.e.b.e implements c.e.a.a_2<c.b_2> {
    public static final ResumeInterstitialAction INSTANCE = new ResumeInterstitialAction();

    ResumeInterstitialAction() {
        super(0);
    }

    @Override
    public c.b_2 a() {
        resumeInterstitialAds();
        return c.b_2.a;
    }


    public final void resumeInterstitialAds() {
        AdsBaseActivity.Companion.setInterstitialPaused(false);
    }
}
