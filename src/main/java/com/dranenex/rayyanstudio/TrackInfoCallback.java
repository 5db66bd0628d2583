package com.dranenex.rayyanstudio;

/**
 * Answers a TrackInfo lookup.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
