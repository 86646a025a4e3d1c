package com.rendavan.android.phrasebook

import android.content.Context
import android.content.SharedPreferences
import com.ichi2.anki.api.AddContentApi

/**
 * Reaches AnkiDroid through its content API and keeps the ids of the deck and the model that an export
 * created in SharedPreferences, so that later exports reuse them.
 */
class AnkiDroidHelper(context: Context?) {
    private val appContext = context?.applicationContext

    val api = AddContentApi(appContext)

    fun findDeckId(deckName: String): Long? =
            prefs(DECK_REF_DB)?.getLong(deckName, -1L)?.takeIf { it != -1L }

    fun storeDeckId(deckName: String, deckId: Long) {
        prefs(DECK_REF_DB)?.edit()?.putLong(deckName, deckId)?.apply()
    }

    /** A stored model id counts only while AnkiDroid's field list for it has fieldCount names. */
    fun findModelId(modelName: String, fieldCount: Int): Long? =
            prefs(MODEL_REF_DB)?.getLong(modelName, -1L)?.takeIf { it != -1L && api.getFieldList(it)?.size == fieldCount }

    fun storeModelId(modelName: String, modelId: Long) {
        prefs(MODEL_REF_DB)?.edit()?.putLong(modelName, modelId)?.apply()
    }

    /**
     * Runs before the export: drops from both parallel lists the cards whose first field AnkiDroid already
     * holds in a note of the model, so that no note is added twice.
     */
    fun removeDuplicates(flashCards: MutableList<Array<String>>, tags: MutableList<Set<String>>, mid: Long) {
        val duplicates = api.findDuplicateNotes(mid, flashCards.map { it[0] })
        for (i in flashCards.indices.reversed()) {
            if (duplicates.indexOfKey(i) >= 0) {
                flashCards.removeAt(i)
                tags.removeAt(i)
            }
        }
    }

    private fun prefs(name: String): SharedPreferences? = appContext?.getSharedPreferences(name, Context.MODE_PRIVATE)

    companion object {
        private const val DECK_REF_DB = "com.ichi2.anki.api.decks"
        private const val MODEL_REF_DB = "com.ichi2.anki.api.models"
    }
}
