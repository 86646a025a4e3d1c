/*
 * Builds the category and phrase lists for an expandable list from string-array resources. Phrases
 * sit in one flat array ordered group by group, and num_children gives each group's count. The
 * constructor walks groups and children with a running index to pair each English phrase with its
 * target-language phrase. The static helpers convert between a group and child position and that
 * flat index, and read the audio and transliteration entries at it.
 */
package com.rendavan.android.phrasebook;

import android.content.Context;

import com.rendavan.android.phrasebook.ak.bc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhraseData {
    /**
     * One map per group, keyed CATEGORY, at the same index as its list in phrasesByCategory.
     */
    private List<Map<String, String>> categories;
    /**
     * For each group, one map per phrase with ENGLISH and TARGETLANGUAGE keys.
     */
    private List<List<Map<String, String>>> phrasesByCategory = new ArrayList<>();

    public PhraseData(Context context) {
        this.categories = new ArrayList<>();
        String[] groups = context.getResources().getStringArray(R.array.groups);
        // A flat index across all groups that is not reset per group: with num_children {3,2}, the
        // second group reads entries 3 and 4.
        int phrase_index = 0;
        for (int i = 0; i < Integer.parseInt(context.getResources().getString(R.string.num_groups)); i++) {
            Map<String, String> m = new HashMap<>();
            this.categories.add(m);
            m.put("CATEGORY", groups[i]);
            List<Map<String, String>> phrases = new ArrayList<>();
            for (int j = 0; j < Integer.parseInt(context.getResources().getStringArray(R.array.num_children)[i]); j++) {
                Map<String, String> m2 = new HashMap<>();
                phrases.add(m2);
                m2.put("ENGLISH", getEnglishPhrase(context, phrase_index));
                m2.put("TARGETLANGUAGE", getTargetPhrase(context, phrase_index));
                phrase_index++;
            }
            this.phrasesByCategory.add(phrases);
        }
    }

    public List<Map<String, String>> getCategories() {
        return this.categories;
    }

    public static String getEnglishPhrase(Context context, int i) {
        return context.getResources().getStringArray(R.array.english)[i];
    }

    /**
     * Subtracts each group's count until the index goes negative: index 4 with counts {3,2} gives
     * 1, then -1, so group 1. An index at or past the total throws IllegalStateException.
     */
    public static String getGroupName(Context context, int i) {
        String groupName = null;
        int phrase_index = i;
        for (int group = 0; group < Integer.parseInt(context.getResources().getString(R.string.num_groups)) && groupName == null; group++) {
            phrase_index -= Integer.parseInt(context.getResources().getStringArray(R.array.num_children)[group]);
            if (phrase_index < 0) {
                groupName = context.getResources().getStringArray(R.array.groups)[group];
            }
        }
        if (groupName != null) {
            return groupName;
        }
        throw new IllegalStateException();
    }

    public List<List<Map<String, String>>> getPhrasesByCategory() {
        return this.phrasesByCategory;
    }

    /**
     * Adds the counts of all earlier groups: child 1 of group 1 with counts {3,2} gives 1 + 3 = 4.
     */
    public static int getPhraseOffset(Context context, int childPosition, int groupPosition) {
        for (int group = groupPosition - 1; group >= 0; group--) {
            childPosition += Integer.parseInt(context.getResources().getStringArray(R.array.num_children)[group]);
        }
        return childPosition;
    }

    public static String getTargetPhrase(Context context, int i) {
        return context.getResources().getStringArray(R.array.targlang)[i];
    }

    public static String getAudioFile(Context context, int i) {
        return context.getResources().getStringArray(R.array.audio)[i];
    }

    public static String getTransliteration(Context context, int i) {
        // A trailing space is added to every transliteration.
        return context.getResources().getStringArray(R.array.translit)[i] + " ";
    }
}
