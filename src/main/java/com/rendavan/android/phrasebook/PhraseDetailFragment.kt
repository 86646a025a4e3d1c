/*
 * Shows one phrase whose English, transliterated and target-language texts and audio asset path
 * arrive as fragment arguments, read once in onCreate and shown in onCreateView. Tapping the
 * target-language text opens it in PhraseTLBigActivity, and the play button toggles playback of
 * the audio through a single MediaPlayer field that the click handler, its listeners and onDestroy
 * all share. The activity's indeterminate progress indicator is turned on while a sound starts and
 * turned off when it stops, ends, fails or the fragment is destroyed. After the view exists, a
 * banner ad is loaded through the host activity.
 */
package com.rendavan.android.phrasebook

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.rendavan.android.phrasebook.ak.bc.R
import java.io.IOException

/**
 * A fragment representing a single Phrase detail screen.
 */
class PhraseDetailFragment : Fragment() {

    /**
     * Public getters expose the private argument keys, so callers can build the arguments Bundle
     * with the same keys this fragment reads.
     */
    companion object {
        val argEnglish: String
            get() = ARG_TEXT_ENGLISH

        val argTranslit: String
            get() = ARG_TEXT_TRANSLIT

        val argTargetLanguage: String
            get() = ARG_TEXT_TARGET_LANGUAGE

        val argAudio: String
            get() = ARG_AUDIO

        private val ARG_TEXT_ENGLISH = "com.example.phrasebook.english"

        private val ARG_TEXT_TRANSLIT = "com.example.phrasebook.translit"

        private val ARG_TEXT_TARGET_LANGUAGE = "com.example.phrasebook.target_language"

        private val ARG_AUDIO = "com.example.phrasebook.audio"
    }

    private var mediaPlayer: MediaPlayer? = null

    private lateinit var rootView: View

    private lateinit var mEnglish: String
    private lateinit var mTranslit: String
    private lateinit var mTargetLanguage: String
    private lateinit var mAudio: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The volume keys then adjust the music stream, which is the same stream whose volume the
        // play button checks before playing.
        activity?.volumeControlStream = AudioManager.STREAM_MUSIC

        // The four strings are read only when the target-language key is present, and each one
        // that is missing or null throws a RuntimeException.
        if (arguments!!.containsKey(ARG_TEXT_TARGET_LANGUAGE)) {
            mEnglish = arguments!!.getString(ARG_TEXT_ENGLISH) ?: throw RuntimeException("ARG_TEXT_ENGLISH unavailable")
            mTranslit = arguments!!.getString(ARG_TEXT_TRANSLIT) ?: throw RuntimeException("ARG_TEXT_TRANSLIT unavailable")
            mTargetLanguage = arguments!!.getString(ARG_TEXT_TARGET_LANGUAGE) ?: throw RuntimeException("ARG_TEXT_TARGET_LANGUAGE unavailable")
            mAudio = arguments!!.getString(ARG_AUDIO) ?: throw RuntimeException("ARG_AUDIO unavailable")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_phrase_detail, container, false)
        val english = rootView.findViewById<TextView>(R.id.TextView02)
        english.text = this.mEnglish

        val translit = rootView.findViewById<TextView>(R.id.TextView03)
        translit.text = this.mTranslit

        val tarLang = rootView.findViewById<TextView>(R.id.TextView01)
        tarLang.text = this.mTargetLanguage
        // Set listener to display the target language phrase in a dedicated activity
        tarLang.setOnClickListener {
            // The target-language text is passed to the larger view under the extra key
            // "text-targlang".
            val tarLangBigIntent = Intent(activity, PhraseTLBigActivity::class.java)
            tarLangBigIntent.putExtra("text-targlang", mTargetLanguage)
            startActivity(tarLangBigIntent)
        }

        val playButton = rootView.findViewById<Button>(R.id.playButton)
        playButton.setOnClickListener {
            // Check for available sound
            val manager: AudioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // With the music stream at zero, a toast is shown and the handler returns without
            // touching the player.
            if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                Toast.makeText(activity,
                        "Volume is off",
                        Toast.LENGTH_LONG).also {
                    // The toast is centred, then moved 150 pixels down from the centre.
                    it.setGravity(Gravity.CENTER, 0, 150)
                }.show()
                return@setOnClickListener
            }

            // Play sound
            if (this.mediaPlayer != null && this.mediaPlayer!!.isPlaying) {
                // A tap while sound is playing stops and resets the current player, but that
                // player is not released until the next start.
                activity?.setProgressBarIndeterminateVisibility(false)
                this.mediaPlayer?.stop()
                this.mediaPlayer?.reset()
            } else {
                // Start new sound
                activity?.setProgressBarIndeterminateVisibility(true)
                // The player of the last sound, stopped or finished, is freed before a new one.
                releaseMediaPlayer()
                // Each start uses a fresh player, so a player left in any earlier state is never
                // reused.
                this.mediaPlayer = MediaPlayer()
                try {
                    // mAudio is a path inside the app's assets, and openFd needs that asset stored
                    // uncompressed.
                    // The player keeps its own copy of the descriptor, so it is closed at once.
                    activity!!.assets.openFd(mAudio).use { afd ->
                        this.mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    }
                    // prepare() loads the audio synchronously on the UI thread before start(); if
                    // any caught exception occurs, the player stays unstarted and no message is
                    // shown.
                    this.mediaPlayer?.prepare()
                    this.mediaPlayer?.start()
                } catch (e: IllegalArgumentException) {
                    // Playback could not be started
                } catch (e: IllegalStateException) {
                    // Playback could not be started
                } catch (e: IOException) {
                    // Playback could not be started
                } catch (e: NullPointerException) {
                    // Playback could not be started
                }

                // Register end of sound listener
                this.mediaPlayer!!.setOnCompletionListener {
                    // When playback ends, the player is reset rather than released, so the next
                    // tap takes the start branch and frees it there.
                    activity?.setProgressBarIndeterminateVisibility(false)
                    if (this.mediaPlayer != null) {
                        this.mediaPlayer!!.reset()
                    }
                }

                // Register error listener
                this.mediaPlayer!!.setOnErrorListener { _, _, _ ->
                    activity?.setProgressBarIndeterminateVisibility(false)
                    // Returning true marks the error as handled, so the completion listener is not
                    // called as well.
                    releaseMediaPlayer()
                    true
                }
            }
        }

        return rootView
    }

    override fun onDestroy() {
        activity?.setProgressBarIndeterminateVisibility(false)
        // Releasing here stops any sound that is still playing once the fragment goes away.
        releaseMediaPlayer()
        super.onDestroy()
    }

    private fun releaseMediaPlayer() {
        try {
            mediaPlayer?.release()
            // Setting the field to null lets the play handler and the listeners see that no player
            // exists.
            mediaPlayer = null
        } catch (e: IllegalStateException) {
            // Ignore errors while releasing
        }
    }

    /**
     * rootView has already been set in onCreateView, and the host activity must be an
     * AdmobAdsFragmentActivity or the cast throws.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Load ad.
        (activity as AdmobAdsFragmentActivity).loadBannerAd(rootView.findViewById(R.id.adView))
    }
}
