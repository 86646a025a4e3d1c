/*
 * Builds the launcher screen from PhraseData: the category maps feed the groups and the
 * per-category phrase maps feed the children of a two-level list. A tap on a child turns its group
 * and child positions into one flat phrase index through getPhraseOffset. showPhrase reads that
 * phrase's English, transliteration, target text and audio file by index and passes them as
 * arguments to a new detail fragment, which replaces the one in the detail container. The export
 * control adds an exporter fragment, which reports its progress back through onStatusChanged.
 */
package com.rendavan.android.phrasebook

import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import android.widget.SimpleExpandableListAdapter
import android.widget.TextView
import com.rendavan.android.phrasebook.ak.bc.R

/**
 * The launcher: the phrases by category, each opening its detail, and controls for the flash-card export
 * and the ads base's actions.
 */
class PhraseListActivity : AdmobAdsFragmentActivity(), FlashCardExporterFragment.FlashCardExportListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phrase_list)
        val data = PhraseData(this)
        val list = findViewById<ExpandableListView>(R.id.phraseList)
        // Group rows take text1 from each map's CATEGORY value, and child rows take text1 and
        // text2 from ENGLISH and TARGETLANGUAGE, so these keys must be the ones PhraseData puts in
        // its maps.
        list.setAdapter(SimpleExpandableListAdapter(this,
                data.categories, android.R.layout.simple_expandable_list_item_1,
                arrayOf("CATEGORY"), intArrayOf(android.R.id.text1),
                data.phrasesByCategory, android.R.layout.simple_expandable_list_item_2,
                arrayOf("ENGLISH", "TARGETLANGUAGE"), intArrayOf(android.R.id.text1, android.R.id.text2)))
        list.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            showPhrase(PhraseData.getPhraseOffset(this, childPosition, groupPosition))
            true
        }
    }

    private fun showPhrase(i: Int) {
        val fragment = PhraseDetailFragment()
        fragment.arguments = Bundle().apply {
            putString(PhraseDetailFragment.argEnglish, PhraseData.getEnglishPhrase(this@PhraseListActivity, i))
            putString(PhraseDetailFragment.argTranslit, PhraseData.getTransliteration(this@PhraseListActivity, i))
            putString(PhraseDetailFragment.argTargetLanguage, PhraseData.getTargetPhrase(this@PhraseListActivity, i))
            putString(PhraseDetailFragment.argAudio, PhraseData.getAudioFile(this@PhraseListActivity, i))
        }
        // Adding the transaction to the back stack lets Back return to the previously shown detail
        // rather than leave the screen.
        supportFragmentManager.beginTransaction().replace(R.id.phraseDetail, fragment).addToBackStack(null).commit()
    }

    /** The export control: each export runs in a fresh exporter fragment. */
    fun exportFlashCards(view: View) {
        supportFragmentManager.beginTransaction().add(FlashCardExporterFragment.newInstance(), null).commit()
    }

    override fun onStatusChanged(status: FlashCardExporterFragment.Status) {
        // The status's ordinal indexes the export_status array, so that array needs one string per
        // Status constant, in enum order.
        findViewById<TextView>(R.id.exportStatus).text = resources.getStringArray(R.array.export_status)[status.ordinal]
    }
}
