package com.dranenex.rayyanstudio;

final class Audioplayer_1602556541_8754ce83a2$17 implements TrackInfoCallback {

    final Audioplayer_1602556541_8754ce83a2 this$0;
    final AudioItem val$item;

    Audioplayer_1602556541_8754ce83a2$17(Audioplayer_1602556541_8754ce83a2 audioplayer_1602556541_8754ce83a2, AudioItem audioitem) {
        this$0 = audioplayer_1602556541_8754ce83a2;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1602556541_8754ce83a2.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // A null result leaves artist, album and genre as empty strings, never null.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        // Notes are always cleared, whether or not track info arrived.
        this$0.trackNotes = "";
        this$0.trackLocation = val$item.location;
        Audioplayer_1602556541_8754ce83a2.access$5100(this$0);
        // trackInfoReady is set only after every field is filled and access$5100 has run, and
        // before dialog 2 is shown.
        this$0.trackInfoReady = true;
        Audioplayer_1602556541_8754ce83a2.access$5500(this$0);
        this$0.showDialog(2);
    }
}
