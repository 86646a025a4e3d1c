/*
 * Robolectric tests of browsing: the launcher's category list, a phrase tap opening its detail,
 * the large-text screen, audio playback and the muted-volume case, and PhraseData's mapping
 * between flat indices and group positions. The detail fragment's private mediaPlayer field is
 * read by reflection to check the player's state. Each test starts from freshInstall.
 */
package com.rendavan.android.phrasebook

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.widget.ExpandableListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.rendavan.android.phrasebook.ak.bc.R
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhraseBrowsingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshInstall()

    /**
     * Reads the private player by reflection; null means that no player has been created.
     */
    private fun Fragment.player() =
            PhraseDetailFragment::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(this) as MediaPlayer?

    private fun PhraseListActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun launcherListsCategoriesAndExpandedPhrases() {
        val list = launch().get().findViewById<ExpandableListView>(R.id.phraseList)
        val adapter = list.expandableListAdapter
        val groups = (0 until adapter.groupCount).map {
            adapter.getGroupView(it, false, null, list).findViewById<TextView>(android.R.id.text1).text.toString()
        }
        assertEquals(listOf("Greetings", "Courtesy", "Questions"), groups)
        // Group 2, child 1 is the second phrase under Questions.
        val phrase = adapter.getChildView(2, 1, false, null, list)
        assertEquals("How much is it?", phrase.findViewById<TextView>(android.R.id.text1).text)
        assertEquals("Сколько это стоит?", phrase.findViewById<TextView>(android.R.id.text2).text)
    }

    @Test
    fun tappingAPhraseOfTheSecondGroupShowsItsDetail() {
        val activity = launch().get()
        activity.tapPhrase(1, 1)
        assertEquals("Please", activity.text(R.id.TextView02))
        // The expected transliteration keeps its trailing space.
        assertEquals("Pozhaluysta ", activity.text(R.id.TextView03))
        assertEquals("Пожалуйста", activity.text(R.id.TextView01))
    }

    @Test
    fun tappingTheTargetTextShowsItLarge() {
        val activity = launch().get()
        activity.tapPhrase(2, 0)
        activity.findViewById<TextView>(R.id.TextView01).performClick()
        val intent: Intent = shadowOf(activity).nextStartedActivity
        // The started intent goes to a new PhraseTLBigActivity, so the text-targlang extra is read
        // as it would be on a device.
        val big = Robolectric.buildActivity(PhraseTLBigActivity::class.java, intent).setup().get()
        val text = big.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals("Где вокзал?", text.text)
        // textSize reads back in pixels, so dividing by scaledDensity recovers the 64 sp that was
        // set.
        assertEquals(64f, text.textSize / big.resources.displayMetrics.scaledDensity, 0.01f)
    }

    private fun setMediaVolume(volume: Int) =
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)

    @Test
    fun playButtonPlaysThePhraseAssetAndASecondTapStops() {
        setMediaVolume(5)
        // Every media source reports a 1000 ms duration and a 0 ms preparation delay, so playback
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val activity = launch().get()
        activity.tapPhrase(0, 1)
        val play = activity.findViewById<TextView>(R.id.playButton)
        play.performClick()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.phraseDetail)!!
        val player = shadowOf(fragment.player()!!)
        assertEquals("audio/good_morning.wav", fragment.requireArguments().getString(PhraseDetailFragment.argAudio))
        // The first tap starts the player; the second resets it to IDLE; the third releases it to
        // END and starts a new one.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        play.performClick()
        assertEquals(ShadowMediaPlayer.State.IDLE, player.state)
        // Playing again frees the stopped player.
        play.performClick()
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(fragment.player()!!).state)
    }

    @Test
    fun mutedMediaVolumeShowsToastAndPlaysNothing() {
        setMediaVolume(0)
        val activity = launch().get()
        activity.tapPhrase(0, 0)
        activity.findViewById<TextView>(R.id.playButton).performClick()
        assertEquals("Volume is off", ShadowToast.getTextOfLatestToast())
        // At media volume 0 the tap only shows the toast and creates no player.
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.phraseDetail)!!.player())
    }

    @Test
    fun groupNameAndOffsetFollowTheGroupSizes() {
        // With groups of 3, 2 and 3 phrases, flat indices 0 to 2 are Greetings, 3 and 4 Courtesy,
        // and 5 to 7 Questions. So child 1 of group 1 is 3 + 1 = 4, child 2 of group 2 is 5 + 2 =
        // 7, and 8 lies past the end and throws IllegalStateException.
        assertEquals("Greetings", PhraseData.getGroupName(context, 2))
        assertEquals("Courtesy", PhraseData.getGroupName(context, 3))
        assertEquals("Questions", PhraseData.getGroupName(context, 7))
        assertEquals(0, PhraseData.getPhraseOffset(context, 0, 0))
        assertEquals(4, PhraseData.getPhraseOffset(context, 1, 1))
        assertEquals(7, PhraseData.getPhraseOffset(context, 2, 2))
        val pastTheEnd = runCatching { PhraseData.getGroupName(context, 8) }.exceptionOrNull()
        assertEquals(IllegalStateException::class.java, pastTheEnd?.javaClass)
    }
}
