/*
 * Reads four text tags of a media file into a TrackInfo. read points a MediaMetadataRetriever at
 * the path, fills each field through tag, and releases the retriever on every path.
 */
package com.dranenex.rayyanstudio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags, read with MediaMetadataRetriever. A missing tag reads as "".
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;

    /** Throws a RuntimeException when the file cannot be found or read. */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } finally {
            try {
                // Runs even when setDataSource throws, so the retriever is freed either way; a
                // failing release is only logged so it cannot replace the result or the first
                // exception.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
