/*
 * Supplies what is needed to export the phrase list as two-way flash cards: field names, question
 * and answer HTML templates, styling, deck names and one field map per phrase. The templates refer
 * to fields through {{Name}} placeholders that match fieldNames. The question, answer and
 * deck-pair arrays share one order: English-to-target first, then target-to-English. Deck and app
 * names come from the app_name string, whose first word is used as the language name.
 */
package com.rendavan.android.phrasebook

import android.content.Context
import com.rendavan.android.phrasebook.ak.bc.R

object CardTemplates {

    /**
     * The order matters, because buildEntries fills these keys by index and the templates name
     * them in their placeholders.
     */
    private val fieldNames = arrayOf("English", "Transliteration", "TargetLanguage", "Category")

    // Question sides of the English>target and target>English cards
    private val questionTemplates = arrayOf(
        """<div class=big>{{English}}</div><br><br><br><br><div class=small>{{Category}}</div></div>""",
        """<div class=big>{{TargetLanguage}}</div><br>
{{Transliteration}}<br>
<br><br><br><div class=small>{{Category}}</div>"""
    )

    fun buildCardTemplates(context: Context): Array<String> {
        // Each answer side ends with a credit line that links to this package's store page. The
        // app name is inserted into the cross-promotion string.
        val template1Answer = """<div class=small>{{English}}</div><br><div class=big>{{TargetLanguage}}</div><br>
{{Transliteration}}<br>
<br><br>
<div class=tiny>Imported from the <a href="https://play.google.com/store/apps/details?id=""" + context.packageName + "\">" + context.resources.getString(
                R.string.flash_card_cross_promotion_text, context.resources.getString(R.string.app_name)
            ) + """</a> app</div>
"""
        val template2Answer = """<div class=small>{{TargetLanguage}}</div><br>
<div class=small>{{Transliteration}}</div><br>
<br><br>
<div class=big>{{English}}</div><br>
<br><br>
<div class=tiny>Imported from the <a href="https://play.google.com/store/apps/details?id=""" + context.packageName + "\">" + context.resources.getString(
                R.string.flash_card_cross_promotion_text, context.resources.getString(R.string.app_name)
            ) + """</a> app</div>
"""
        val cardTemplates = arrayOf(
            template1Answer,
            template2Answer,
        )
        return cardTemplates
    }

    fun buildDeckPairs(context: Context): Array<String> {
        val fullName = context.resources.getString(R.string.app_name)
        // app_name must contain a space: without one, indexOf returns -1 and substring throws. For
        // "Foo Phrasebook" the decks are "English>Foo" and "Foo>English".
        val split = fullName.indexOf(" ")
        val appName = fullName.substring(0, split)
        val deckPairs = arrayOf(
            "English>" + appName,
            appName + ">English",
        )
        return deckPairs
    }

    fun getCss(): String {
        return """.card {
 font-size: 24px;
 text-align: center;
 color: black;
 background-color: white;
 word-wrap: break-word;
}

.big { font-size: 48px; }
.small { font-size: 18px;}
.tiny { font-size: 14px;}
"""
    }

    fun getAppName(context: Context): String {
            return context.resources.getString(R.string.app_name)
    }

    fun getFieldNames(): Array<String> {
        return fieldNames
    }

    fun buildEntries(context: Context): List<Map<String, String>> {
        val entries = mutableListOf<Map<String, String>>()
        val englishPhrases = context.resources.getStringArray(R.array.english)

        // Row i combines the i-th item of each string array, so translit and targlang must be at
        // least as long as english. Each array is read again from resources for every field.
        for (i in englishPhrases.indices) {
            val f = HashMap<String, String>()
            f[fieldNames[0]] = context.resources.getStringArray(R.array.english)[i]
            f[fieldNames[1]] = context.resources.getStringArray(R.array.translit)[i]
            f[fieldNames[2]] = context.resources.getStringArray(R.array.targlang)[i]
            f[fieldNames[3]] = PhraseData.getGroupName(context, i)
            entries.add(f)
        }
        return entries
    }

    fun getPackageName(context: Context): String {
        return context.packageName
    }

    fun getQuestionTemplates(): Array<String> {
        return questionTemplates
    }

    fun splitAppName(context: Context): Set<String> {
        val fullName = getAppName(context)
        val _split = fullName.indexOf(" ")
        // For "Foo Phrasebook" the result is {"Foo", " Phrasebook"}, and the second part keeps its
        // leading space. Parentheses are stripped only from the first part, and a name without a
        // space throws here as in buildDeckPairs.
        val appName = fullName.substring(0, _split)
        val constructedAppName =
            appName.replace(" ", "_").replace("(", "").replace(")", "")
        val split = fullName.indexOf(" ")
        val description = fullName.substring(split)
        return setOf(constructedAppName, description)
    }
}
