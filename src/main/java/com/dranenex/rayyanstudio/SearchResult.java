package com.dranenex.rayyanstudio;

/**
 * The track a TrackSearch found: its file.
 */
public class SearchResult {
    public final String file;

    SearchResult(String file) {
        this.file = file;
    }
}
