package com.rendavan.android.phrasebook

import android.view.View
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.rendavan.android.phrasebook.ak.bc.R

/**
 * Fills the ads base with AdMob: a banner in the view with id adView and an interstitial loaded on
 * resume.
 */
abstract class AdmobAdsFragmentActivity : AdsBaseActivity() {
    private var interstitialAd: InterstitialAd? = null

    override fun getAdViewResourceId() = R.id.adView

    override fun shouldLoadBanner() = true

    override fun initializeAdsSdk(view: View) {
        MobileAds.initialize(this)
        loadBannerAd(view)
    }

    /** Loads a banner into the AdView while ads are on; the detail screen calls it for its own banner. */
    override fun loadBannerAd(view: View) {
        if (isAdsEnabled) {
            (view as AdView).loadAd(AdRequest.Builder().build())
        }
    }

    override fun onAdsResume() {
        if (interstitialAd?.isLoaded != true) {
            interstitialAd = InterstitialAd(this).apply { loadAd(AdRequest.Builder().build()) }
        }
    }

    override fun canShowAds() = interstitialAd?.isLoaded == true

    override fun showInterstitialAd() {
        interstitialAd?.show()
    }

    /** Ads are off: the banner goes. */
    override fun onAdsFlowFinished() {
        findViewById<View>(adViewResourceId)?.visibility = View.GONE
    }

    override fun onAdsDisabled(disabled: Boolean) {
        super.onAdsDisabled(disabled)
        if (disabled) {
            reloadAdView(this)
        }
    }
}
