package com.dranenex.rayyanstudio;

final class Audioplayer_1602556541_8754ce83a2$18 implements Runnable {

    final Audioplayer_1602556541_8754ce83a2 this$0;
    final AudioItem val$item;

    Audioplayer_1602556541_8754ce83a2$18(Audioplayer_1602556541_8754ce83a2 audioplayer_1602556541_8754ce83a2, AudioItem audioitem) {
        this$0 = audioplayer_1602556541_8754ce83a2;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // This is the fallback used when no track info is available.
        this$0.removeDialog(3);
        Audioplayer_1602556541_8754ce83a2.access$5300(this$0);
        // Here access$5500 runs before the fields are filled, unlike the callback path.
        Audioplayer_1602556541_8754ce83a2.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        // Artist, album, genre and notes are set to empty strings so none of them stays null.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackNotes = "";
        this$0.trackLocation = val$item.location;
        Audioplayer_1602556541_8754ce83a2.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
