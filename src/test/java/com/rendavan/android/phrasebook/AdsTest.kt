/*
 * Robolectric tests of the ads flow on the launcher: the consent form on first start and from Ad
 * settings, the banners that come with a choice, the timing of interstitials, how the ads and
 * billing flags survive recreation and a process restart, and the texts shown for consent codes
 * and form errors. Dialogs are found by their titles and their buttons clicked as a user would,
 * and main-looper time is advanced by hand to step through the interstitial delay. Each test
 * starts from freshInstall.
 */
package com.rendavan.android.phrasebook

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.ump.FormError
import com.rendavan.android.phrasebook.ak.bc.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Bundle keys under which the activity saves the billing flag and the ads-disabled flag.
     */
    private val BILLING = "is_billing_available_tag"
    private val ADS_DISABLED = "is_advertising_disabled_tag"

    @Before
    fun setUp() = freshInstall()

    @Test
    fun freshStartAsksConsentThenShowsTheBanners() {
        val activity = launch().get()
        assertEquals(false, AdsBaseActivity.getAdsDisabled())
        val banner = activity.findViewById<TextView>(R.id.adView)
        // Until a consent choice is made, the banner stays hidden.
        assertEquals(View.GONE, banner.visibility)
        val form = shownDialogs("Ad consent").single()
        assertTrue(form.isShowing)

        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(form.isShowing)
        assertEquals(1, shownDialogs("Ad consent").size)
        // Accepting gives consent type 2, which consentTypeText maps to personalized; the negative
        // button gives 1, non-personalized.
        assertEquals(2, activity.consentInformation.consentType)

        // The banner comes with the choice, not only with a later resume.
        assertEquals(View.VISIBLE, banner.visibility)
        // The banner is read as a TextView here, and the text Ad is what it shows once an ad has
        // loaded.
        assertEquals("Ad", banner.text)

        activity.tapPhrase(0, 0)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.phraseDetail)!!
        assertEquals("Ad", fragment.requireView().findViewById<TextView>(R.id.adView).text)
    }

    @Test
    fun adSettingsShowTheConsentForm() {
        val activity = launch().get()
        shownDialogs("Ad consent").single().dismiss()
        activity.click("Ad settings")
        assertTrue(shownDialogs("Ad consent").last().isShowing)
        assertEquals(2, shownDialogs("Ad consent").size)

        // Once a choice is stored, the settings still show the form, and a new choice replaces it.
        shownDialogs("Ad consent").last().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        activity.click("Ad settings")
        assertEquals(3, shownDialogs("Ad consent").size)
        shownDialogs("Ad consent").last().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(1, activity.consentInformation.consentType)
        // Still three dialogs: the negative choice only closes the form and opens no other.
        assertEquals(3, shownDialogs("Ad consent").size)
    }

    @Test
    fun interstitialWaitsForTheDelayAndThenPauses() {
        val controller = launch()
        /** Waits, resumes the launcher and counts the interstitials shown so far. */
        fun interstitialsAfterResumeIn(millis: Long): Int {
            ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
            controller.pause().resume()
            return shownDialogs("Interstitial ad").size
        }
        assertEquals(0, interstitialsAfterResumeIn(0))
        assertEquals(0, interstitialsAfterResumeIn(4999))
        // Time adds up across calls: a resume at 4999 ms after launch shows nothing and one at
        // 5000 ms shows the first interstitial; 14000 ms after that there is still one, and at
        // 15000 ms the second appears.
        assertEquals(1, interstitialsAfterResumeIn(1))
        assertEquals(1, interstitialsAfterResumeIn(14000))
        assertEquals(2, interstitialsAfterResumeIn(1000))
    }

    @Test
    fun recreationSavesKnownFlagsAndRestoresOnlyUnknownOnes() {
        // Saving state right after a full launch writes billing as true and the ads flag as
        // present and false.
        val saved = Bundle().also { launch().saveInstanceState(it) }
        assertTrue(saved.getBoolean(BILLING))
        assertTrue(saved.containsKey(ADS_DISABLED))
        assertFalse(saved.getBoolean(ADS_DISABLED))

        // Values still held in the static fields win over the bundle.
        recreate(Bundle().apply { putBoolean(ADS_DISABLED, true) })
        assertEquals(false, AdsBaseActivity.getAdsDisabled())

        restartProcess()
        // Once restartProcess has cleared the statics, both bundle values are taken over.
        recreate(Bundle().apply { putBoolean(BILLING, true); putBoolean(ADS_DISABLED, true) })
        assertEquals(true, AdsBaseActivity.getBillingAvailable())
        assertEquals(true, AdsBaseActivity.getAdsDisabled())

        // Unknown values are not saved, and a missing key restores as false.
        restartProcess()
        val unknown = Bundle().also { recreate(null).saveInstanceState(it) }
        assertFalse(unknown.containsKey(BILLING) || unknown.containsKey(ADS_DISABLED))
        restartProcess()
        recreate(unknown)
        assertEquals(false, AdsBaseActivity.getBillingAvailable())
        assertEquals(false, AdsBaseActivity.getAdsDisabled())
    }

    /**
     * Runs only onCreate with the given saved state, unlike launch, which runs the full setup.
     */
    private fun recreate(bundle: Bundle?) = Robolectric.buildActivity(PhraseListActivity::class.java).create(bundle)

    @Test
    fun consentTextsKeepTheirMappings() {
        val activity = launch().get()
        // Each list is indexed by the code passed: consent status 4 and consent type 3 lie past
        // the known codes and read undefined, while form errors 0 and 5 both read unknown.
        assertEquals(listOf("unknown", "not required", "required", "obtained", "undefined"),
                (0..4).map { AdsBaseActivity.consentStatusText(activity, it) })
        assertEquals(listOf("unknown as to personalized/non-personalized", "non-personalized", "personalized", "undefined"),
                (0..3).map { AdsBaseActivity.consentTypeText(activity, it) })
        assertEquals(listOf("unknown", "internal error", "internet error", "invalid operation", "timeout", "unknown"),
                (0..5).map { AdsBaseActivity.formErrorText(activity, FormError(it)) })
    }
}
