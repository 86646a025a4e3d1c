// Stand-in for AnkiDroid's content API (AnkiDroid is the host app and its API library is not served here):
// decks, models (with their field names) and notes are kept in memory for the life of the process, as
// AnkiDroid keeps them in its collection; findDuplicateNotes finds the notes whose first field matches a key.
package com.ichi2.anki.api;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AddContentApi {
    private static final Set<Long> DECKS = new HashSet<>();
    private static final Map<Long, String[]> MODEL_FIELDS = new HashMap<>();
    private static final Map<Long, List<NoteInfo>> MODEL_NOTES = new HashMap<>();
    private static long lastId;

    public AddContentApi(Context context) {
    }

    public Long addNewDeck(String deckName) {
        synchronized (AddContentApi.class) {
            DECKS.add(++lastId);
            return lastId;
        }
    }

    public Long addNewCustomModel(String name, String[] fields, String[] cards, String[] qfmt, String[] afmt, String css, Long did, Integer sortf) {
        synchronized (AddContentApi.class) {
            MODEL_FIELDS.put(++lastId, fields.clone());
            MODEL_NOTES.put(lastId, new ArrayList<>());
            return lastId;
        }
    }

    public String[] getFieldList(long mid) {
        synchronized (AddContentApi.class) {
            String[] fields = MODEL_FIELDS.get(mid);
            return fields == null ? null : fields.clone();
        }
    }

    /** Returns how many notes were added: none for an unknown model or deck. */
    public int addNotes(long mid, long did, List<String[]> fields, List<Set<String>> tags) {
        synchronized (AddContentApi.class) {
            List<NoteInfo> notes = MODEL_NOTES.get(mid);
            if (notes == null || !DECKS.contains(did)) {
                return 0;
            }
            for (int i = 0; i < fields.size(); i++) {
                notes.add(new NoteInfo(fields.get(i).clone(), tags.get(i)));
            }
            return fields.size();
        }
    }

    /** The notes of the model whose first field equals a key, by the key's index; keys without one are absent. */
    public SparseArray<List<NoteInfo>> findDuplicateNotes(long mid, List<String> keys) {
        synchronized (AddContentApi.class) {
            SparseArray<List<NoteInfo>> duplicates = new SparseArray<>();
            List<NoteInfo> notes = MODEL_NOTES.get(mid);
            for (int i = 0; notes != null && i < keys.size(); i++) {
                List<NoteInfo> matches = new ArrayList<>();
                for (NoteInfo note : notes) {
                    if (note.getFields()[0].equals(keys.get(i))) {
                        matches.add(note);
                    }
                }
                if (!matches.isEmpty()) {
                    duplicates.put(i, matches);
                }
            }
            return duplicates;
        }
    }
}
