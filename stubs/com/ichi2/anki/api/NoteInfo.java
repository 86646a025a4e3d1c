// Stand-in for AnkiDroid's NoteInfo (see AddContentApi): a note's fields and tags.
package com.ichi2.anki.api;

import java.util.Set;

public final class NoteInfo {
    private final String[] fields;
    private final Set<String> tags;

    NoteInfo(String[] fields, Set<String> tags) {
        this.fields = fields;
        this.tags = tags;
    }

    public String[] getFields() {
        return fields;
    }

    public Set<String> getTags() {
        return tags;
    }
}
