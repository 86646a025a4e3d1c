package com.rendavan.android.phrasebook

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.Fragment
import java.util.LinkedList

class FlashCardExporterFragment : Fragment() {

    /** Status of the flash card export. */
    enum class Status {
        UNKNOWN,
        IN_PROGRESS,
        FAILED,
        COMPLETED
    }

    lateinit private var mAnkiDroid : AnkiDroidHelper
    private var listener: FlashCardExportListener? =null

    /** Interface for receiving updates about the export status. */
    interface FlashCardExportListener {
        /** Called when the export status changes. */
        fun onStatusChanged(status : Status)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement FlashCardExportListener, or this cast throws
        // ClassCastException on attach.
        listener = activity as FlashCardExportListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment survives configuration changes, so onCreate, and with it the export, runs
        // once rather than on every rotation.
        retainInstance = true
        ExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onDetach() {
        // While detached, notifyStatus drops status updates instead of delivering them to an
        // activity that is gone.
        listener = null
        super.onDetach()
    }

    fun notifyStatus(status : Status) {
        listener?.onStatusChanged(status)
    }

    /**
     * Loads the Anki deck id for the phrase book and creates it if it doesn't
     * exist.
     * @return The deck's id, or null if there was an error.
     */
    private fun loadDeckId() : Long? {
        val templates = CardTemplates
        // Returns null when the fragment has no context, for example after it is detached.
        context?.run {
            val deckName = templates.getAppName(this)
            // A stored deck id is reused; only when none is found is a new one obtained and stored
            // under the same name.
            return mAnkiDroid.findDeckId(deckName) ?:
                    mAnkiDroid.api.addNewDeck(deckName).also {
                        mAnkiDroid.storeDeckId(deckName, it!!)
                    }
        }
        return null
    }

    /**
     * Loads the Anki model id for the phrase book model (template) and creates it if it
     * doesn't exist.
     * @return The models's id, or null if there was an error.
     */
    private fun loadModelId() : Long? {
        val templates = CardTemplates
        context?.run {
            val modelName = templates.getPackageName(this)
            return mAnkiDroid.findModelId(modelName, templates.getFieldNames().size) ?:
                    (mAnkiDroid.api.addNewCustomModel(
                            modelName,
                            templates.getFieldNames(),
                            templates.buildDeckPairs(context ?: return null),
                            templates.getQuestionTemplates(),
                            templates.buildCardTemplates(context ?: return null),
                            templates.getCss(),
                            loadDeckId(),
                            null)).also {
                        mAnkiDroid.storeModelId(modelName, it!!)
                    }
        }
        return null
    }

    /**
     * The inner task holds a reference to the fragment for as long as it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class ExportTask : AsyncTask<Void, Int, Status>() {

        /**
         * Runs on the thread pool. It returns FAILED when the context is gone, the entries or
         * either id is null, the field count is unavailable, or the export count is zero.
         */
        @Synchronized override fun doInBackground(vararg params: Void?): FlashCardExporterFragment.Status {
            mAnkiDroid = AnkiDroidHelper(context)

            // Prepare the phrases for export
            val templates = CardTemplates
            context?.applicationContext?.let { templates.buildEntries(it) }?.also { entries ->
                // Retrieve or create an Anki deck and a model(card template)
                val did = loadDeckId()
                // If the model has to be created, loadModelId calls loadDeckId again, after the
                // deck id above has been stored.
                val mid = loadModelId()
                if (did != null && mid != null) {
                    // Get the field count
                    val fieldCount = mAnkiDroid.api.getFieldList(mid)?.run { size }
                            ?: return FlashCardExporterFragment.Status.FAILED

                    // Fill the flash cards list and the tag list
                    val flashCards : MutableList<Array<String>> = LinkedList()
                    // This list runs parallel to flashCards, holding one tag set per card at the
                    // same index.
                    val tags : MutableList<Set<String>> = LinkedList()
                    for (entry in entries) {
                        // A flash card will have the same number of fields the model
                        val card = arrayOfNulls<String>(fieldCount)

                        // Slots are filled by position in templates.getFieldNames(). For example, a
                        // 3-field model with 2 names leaves slot 2 null.
                        for (i in 0 until fieldCount) {
                            // Verify that the phrase has that field
                            if (i < templates.getFieldNames().size) {
                                card[i] = entry[templates.getFieldNames()[i]]
                            }
                        }

                        // Add tags
                        context?.also {
                            // Stops with FAILED partway through if the fragment detaches during
                            // the loop.
                            tags.add(templates.splitAppName(it))
                        } ?: return FlashCardExporterFragment.Status.FAILED

                        // Every slot must hold a value, or requireNoNulls throws
                        // IllegalArgumentException.
                        flashCards.add(card.requireNoNulls())
                    }

                    mAnkiDroid.removeDuplicates(flashCards, tags, mid)

                    // Export the flash cards to Anki
                    val count = mAnkiDroid.api.addNotes(mid, did, flashCards, tags)
                    // A count of zero means no note was exported, and that is reported as a
                    // failure.
                    if (count != 0) {
                        return FlashCardExporterFragment.Status.COMPLETED
                    }
                }
            }

            return FlashCardExporterFragment.Status.FAILED
        }

        override fun onPostExecute(status: FlashCardExporterFragment.Status){
            super.onPostExecute(status)
            notifyStatus(status)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Runs on the main thread before doInBackground, so listeners see IN_PROGRESS first.
            notifyStatus(FlashCardExporterFragment.Status.IN_PROGRESS)
        }
    }

    companion object {

        /**
         * Returns a new instance of this fragment.
         */
        @JvmStatic
        fun newInstance() : FlashCardExporterFragment =
                FlashCardExporterFragment()
    }
}
