package com.rendavan.android.phrasebook

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.rendavan.android.phrasebook.ak.bc.R
import com.vorlonsoft.android.rate.AppRate
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Static state outlives an activity, as in one process: clears what a new process starts without. */
fun restartProcess() {
    for (name in listOf("adsDisabled", "billingAvailable", "billingManager")) {
        setStatic(AdsBaseActivity::class.java, name)
    }
    AdsBaseActivity.setAdsAllowed(false)
    AdsBaseActivity.setInterstitialPaused(false)
    for (name in listOf("billingClient", "adsListener", "mSkuDetailsList")) {
        setStatic(BillingHelper::class.java, name)
    }
    setStatic(AppRate::class.java, "singleton")
}

/** A new process on a new install, with a store account that owns nothing. */
fun freshInstall() {
    restartProcess()
    BillingClient.reset()
}

private fun setStatic(type: Class<*>, name: String) {
    type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
}

fun launch(): ActivityController<PhraseListActivity> = Robolectric.buildActivity(PhraseListActivity::class.java).setup()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Taps a phrase in the launcher's list, as a user does. */
fun PhraseListActivity.tapPhrase(group: Int, child: Int) {
    val list = findViewById<ExpandableListView>(R.id.phraseList)
    list.expandGroup(group)
    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0)
    idle()
}

/** Clicks the control that shows exactly this text, as a user taps it. */
fun Activity.click(text: String) {
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    found.first { (it as TextView).text == text }.performClick()
    idle()
}

fun shownDialogs(title: String): List<AlertDialog> =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { shadowOf(it).title == title }
