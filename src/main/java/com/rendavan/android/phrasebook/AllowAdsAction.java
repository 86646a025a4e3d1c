/*
 * A timer action that sets the shared adsAllowed flag to true; onResume schedules it 5000 ms
 * ahead, so interstitials wait after ads are first enabled.
 */
package com.rendavan.android.phrasebook;

final class AllowAdsAction extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public static final AllowAdsAction INSTANCE = new AllowAdsAction();

    AllowAdsAction() {
        super(0);
    }

    @Override
    public kotlin.Unit invoke() {
        allowAds();
        return kotlin.Unit.INSTANCE;
    }


    public final void allowAds() {
        AdsBaseActivity.Companion.setAdsAllowed(true);
    }
}
