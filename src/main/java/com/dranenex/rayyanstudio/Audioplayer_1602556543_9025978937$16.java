package com.dranenex.rayyanstudio;

final class Audioplayer_1602556543_9025978937$16
        implements TrackSearch.PlaylistListener {
    final Audioplayer_1602556543_9025978937 outer;
    final AudioItem audioItem;

    Audioplayer_1602556543_9025978937$16(Audioplayer_1602556543_9025978937 activity, AudioItem audioItem) {
        this.outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(SearchResult result) {
        // Passes the result on together with the item the search was started for.
        Audioplayer_1602556543_9025978937.access$3300(this.outer, this.audioItem, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep their message. Every other error is dropped.
        if ((code == -3) || (code == -1)) {
            this.outer.lastErrorMessage = message;
        }
    }
}
