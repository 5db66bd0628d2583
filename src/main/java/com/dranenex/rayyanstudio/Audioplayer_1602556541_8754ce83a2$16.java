package com.dranenex.rayyanstudio;

/**
 * Receives search results for one item and passes them on through access$3300.
 */
final class Audioplayer_1602556541_8754ce83a2$16 implements TrackSearch.PlaylistListener {

    final Audioplayer_1602556541_8754ce83a2 this$0;
    final AudioItem val$item;

    Audioplayer_1602556541_8754ce83a2$16(Audioplayer_1602556541_8754ce83a2 audioplayer_1602556541_8754ce83a2, AudioItem audioitem) {
        this$0 = audioplayer_1602556541_8754ce83a2;
        val$item = audioitem;
    }

    @Override
    public final void onResult(SearchResult searchresult) {
        Audioplayer_1602556541_8754ce83a2.access$3300(this$0, val$item, searchresult);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 store the message in searchError. All other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.searchError = errorMessage;
        }
    }
}
