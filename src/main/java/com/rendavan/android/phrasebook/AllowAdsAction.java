package com.rendavan.android.phrasebook;

/**
 * Countdown action from onResume that lets interstitials show after 5000 ms.
 */
final class AllowAdsAction extends c.e.b.e implements c.e.a.a_2<c.b_2> {
    public static final AllowAdsAction INSTANCE = new AllowAdsAction();

    AllowAdsAction() {
        super(0);
    }

    @Override
    public c.b_2 a() {
        allowAds();
        return c.b_2.a;
    }


    public final void allowAds() {
        AdsBaseActivity.Companion.setAdsAllowed(true);
    }
}
