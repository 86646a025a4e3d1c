/*
 * Robolectric tests of the launcher's purchase and about controls, which tap them by their visible
 * labels and read the results from toasts, started intents, dialogs and the billing stub. Each
 * test begins with freshInstall, so the static ads and billing state and the stub's products start
 * empty. The purchase tests add a disable_ads product, tap Remove ads, complete a purchase in a
 * chosen state and check the acknowledgement, the ads flag, the banner and the stored preference.
 * The about tests check sharing, the store link with and without a store app, licenses, the
 * privacy policy and when the review dialog appears.
 */
package com.rendavan.android.phrasebook

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.rendavan.android.phrasebook.ak.bc.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutAndPurchaseTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storePage = "https://play.google.com/store/apps/details?id=com.rendavan.android.phrasebook.ak.bc"
    private val referrer = "&referrer=utm_source%3Dapp%26utm_medium%3Dabout-app-link%26anid%3Dadmob"

    @Before
    fun setUp() = freshInstall()

    @Test
    fun removeAdsWithoutProductDetailsShowsTheError() {
        // No product was added to the billing stub, so the tap can only end in the flow-launch
        // error toast.
        launch().get().click("Remove ads")
        assertEquals(app.getString(R.string.error_billing_flow_launch_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun completedPurchaseIsAcknowledgedAndTurnsAdsOffForGood() {
        BillingClient.addProduct("disable_ads", "1.99")
        val controller = launch()
        val activity = controller.get()
        // The consent form is declined and the activity cycled through pause and resume, so the
        // banner is checked only after a consent choice exists.
        shownDialogs("Ad consent").single().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        controller.pause().resume()
        idle()
        val banner = activity.findViewById<View>(R.id.adView)
        assertEquals(View.VISIBLE, banner.visibility)

        activity.click("Remove ads")
        // No toast at all means the purchase flow launched without an error.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        val purchase = BillingClient.completePurchase(Purchase.PurchaseState.PURCHASED)
        idle()
        assertTrue(purchase.isAcknowledged)
        assertEquals(true, AdsBaseActivity.getAdsDisabled())
        assertEquals(View.GONE, banner.visibility)
        // restartProcess clears only static fields, so the checks after it show that the off state
        // comes back from stored data, such as this preference, rather than from memory.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_ads_preference_key", true))

        restartProcess()
        val again = launch().get()
        assertEquals(true, AdsBaseActivity.getAdsDisabled())
        assertEquals(View.GONE, again.findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun pendingPurchaseIsNotAcknowledged() {
        BillingClient.addProduct("disable_ads", "1.99")
        launch().get().click("Remove ads")
        val purchase = BillingClient.completePurchase(Purchase.PurchaseState.PENDING)
        idle()
        assertFalse(purchase.isAcknowledged)
    }

    @Test
    fun aboutControlsOpenShareStoreLicensesAndPrivacyPolicy() {
        val activity = launch().get()
        activity.click("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("Russian Phrasebook", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(storePage, share.getStringExtra(Intent.EXTRA_TEXT))

        activity.click("Rate")
        // The Rate link uses the market scheme with the same package id, followed by the referrer
        // query.
        assertEquals(Uri.parse("market://details?id=com.rendavan.android.phrasebook.ak.bc$referrer"), shadowOf(activity).nextStartedActivity.data)
        activity.click("Licenses")
        assertEquals(OssLicensesMenuActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.click("Privacy policy")
        assertEquals(Uri.parse(app.getString(R.string.privacy_policy_url)), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun storeLinkFallsBackToTheWebPageWithoutAStoreApp() {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse(storePage + referrer))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // market link fails and only the web page, registered above, can open.
        shadowOf(app).checkActivities(true)
        val activity = launch().get()
        activity.click("Rate")
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun reviewFlowLaunchesOnlyWhenTheRequestSucceeds() {
        // Backdates the install by five days and records three launches in the rate library's
        // preferences, so that the two launches below differ only in whether a store package is
        // installed.
        app.getSharedPreferences("androidrate_pref_file", 0).edit()
                .putLong("androidrate_install_date", System.currentTimeMillis() - 5 * 24 * 3600 * 1000L)
                .putInt("androidrate_launch_times", 3).apply()
        launch()
        assertEquals(0, shownDialogs("Rate this app").size)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        launch()
        assertEquals(1, shownDialogs("Rate this app").size)
    }
}
