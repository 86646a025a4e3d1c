/*
 * Robolectric tests of the AnkiDroid export and of AnkiDroidHelper. setUp diverts AsyncTask work
 * into the background list, so export() can read the status shown before the task runs, then run
 * the task by hand, drain the main looper and read the status after it. The tests check which
 * notes reach AnkiDroid, that the deck and model ids are stored and reused across exports, and the
 * helper's duplicate removal and its model-id check.
 */
package com.rendavan.android.phrasebook

import android.content.Context
import android.widget.TextView
import com.ichi2.anki.api.AddContentApi
import com.rendavan.android.phrasebook.ak.bc.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.LinkedList

@RunWith(RobolectricTestRunner::class)
class FlashCardExportTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val background = ArrayList<Runnable>()

    @Before
    fun setUp() {
        freshInstall()
        // Queues each AsyncTask runnable instead of running it, so the test decides when the
        // export's background work happens.
        ShadowPausedAsyncTask.overrideExecutor { background.add(it) }
    }

    /** Taps the export control and returns the statuses the launcher shows, in order. */
    private fun PhraseListActivity.export(): List<String> {
        val status = findViewById<TextView>(R.id.exportStatus)
        click("Export to AnkiDroid")
        val shown = mutableListOf(status.text.toString())
        // Runs the oldest queued task; if the tap queued nothing, removeAt throws.
        background.removeAt(0).run()
        idle()
        shown.add(status.text.toString())
        return shown
    }

    /**
     * Reads the ids the export stored: the deck under the deck name and the model under the app's
     * package name, each -1 when absent.
     */
    private fun ids(): Pair<Long, Long> = Pair(
            context.getSharedPreferences("com.ichi2.anki.api.decks", Context.MODE_PRIVATE).getLong("Russian Phrasebook", -1),
            context.getSharedPreferences("com.ichi2.anki.api.models", Context.MODE_PRIVATE).getLong(context.packageName, -1))

    @Test
    fun exportAddsEveryPhraseOnceAndReusesDeckAndModel() {
        val activity = launch().get()
        assertEquals(listOf("Exporting to AnkiDroid…", "Exported to AnkiDroid"), activity.export())
        val (deck, model) = ids()

        val english = context.resources.getStringArray(R.array.english).toList()
        val notes = AddContentApi(context).findDuplicateNotes(model, english)
        // The result is keyed by the index in english, so eight keys mean that each of the eight
        // phrases has a note; index 3 is Thank you.
        assertEquals(8, notes.size())
        val note = notes[3].single()
        assertArrayEquals(arrayOf("Thank you", "Spasibo", "Спасибо", "Courtesy"), note.fields)
        assertEquals(setOf("Russian", " Phrasebook"), note.tags)

        // With every phrase already held, the second export reports failure, keeps the stored ids
        // and still leaves exactly one note per phrase.
        assertEquals(listOf("Exporting to AnkiDroid…", "Export to AnkiDroid failed"), activity.export())
        assertEquals(Pair(deck, model), ids())
        val again = AddContentApi(context).findDuplicateNotes(model, english)
        assertEquals(List(8) { 1 }, (0 until 8).map { again[it].size })
    }

    @Test
    fun removeDuplicatesDropsTheCardsAnkiDroidHoldsFromBothLists() {
        val helper = AnkiDroidHelper(context)
        val fields = arrayOf("English", "Transliteration", "TargetLanguage", "Category")
        val mid = helper.api.addNewCustomModel("m", fields, arrayOf("c"), arrayOf("q"), arrayOf("a"), "", null, null)!!
        val did = helper.api.addNewDeck("d")!!
        helper.api.addNotes(mid, did, listOf(arrayOf("Please", "", "", "")), listOf(setOf("held")))
        val cards = LinkedList(listOf(arrayOf("Hello", "", "", ""), arrayOf("Please", "", "", ""), arrayOf("Goodbye", "", "", "")))
        val tags = LinkedList(listOf(setOf("a"), setOf("b"), setOf("c")))
        // Please is already a note of model mid, so index 1 drops from both lists, which keeps
        // each card next to its tags.
        helper.removeDuplicates(cards, tags, mid)
        assertEquals(listOf("Hello", "Goodbye"), cards.map { it[0] })
        assertEquals(listOf(setOf("a"), setOf("c")), tags)
    }

    @Test
    fun storedModelCountsOnlyWhileItsFieldCountMatches() {
        val helper = AnkiDroidHelper(context)
        val mid = helper.api.addNewCustomModel("m", arrayOf("English", "Category"), arrayOf("c"), arrayOf("q"), arrayOf("a"), "", null, null)!!
        helper.storeModelId("m", mid)
        assertEquals(mid, helper.findModelId("m", 2))
        // The model has two fields, so asking for four treats the stored id as absent; a name
        // never stored also gives null.
        assertNull(helper.findModelId("m", 4))
        assertNull(helper.findModelId("unknown", 2))
    }
}
