package com.dranenex.rayyanstudio;

final class Audioplayer_1602556543_9025978937$17
        implements TrackInfoCallback {
    final Audioplayer_1602556543_9025978937 outer;
    final AudioItem audioItem;

    Audioplayer_1602556543_9025978937$17(Audioplayer_1602556543_9025978937 activity, AudioItem audioItem) {
        this.outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // When trackInfo is null, title, artist and album are blanked. Name and path always come
        // from the item, and the comment is always cleared.
        this.outer.removeDialog(3);
        Audioplayer_1602556543_9025978937.access$5300(this.outer);
        this.outer.infoName = this.audioItem.title;
        if (trackInfo != null) {
            this.outer.infoTitle = trackInfo.title;
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
        } else {
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        this.outer.infoComment = "";
        this.outer.infoPath = this.audioItem.location;
        // The info fields are all filled before access$5100 and showDialog(2) run.
        Audioplayer_1602556543_9025978937.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audioplayer_1602556543_9025978937.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
