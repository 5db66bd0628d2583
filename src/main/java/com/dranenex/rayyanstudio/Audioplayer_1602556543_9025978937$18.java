package com.dranenex.rayyanstudio;

final class Audioplayer_1602556543_9025978937$18
        implements Runnable {
    final Audioplayer_1602556543_9025978937 outer;
    final AudioItem audioItem;

    Audioplayer_1602556543_9025978937$18(Audioplayer_1602556543_9025978937 activity, AudioItem audioItem) {
        this.outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same fields as a null result in $17, but here access$5500 runs before the
        // fields are filled.
        this.outer.removeDialog(3);
        Audioplayer_1602556543_9025978937.access$5300(this.outer);
        Audioplayer_1602556543_9025978937.access$5500(this.outer);
        this.outer.infoName = this.audioItem.title;
        this.outer.infoTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.audioItem.location;
        Audioplayer_1602556543_9025978937.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
