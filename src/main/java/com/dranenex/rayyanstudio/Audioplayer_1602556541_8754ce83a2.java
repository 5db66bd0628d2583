package com.dranenex.rayyanstudio;

import android.content.Intent;

/**
 * An audio player screen whose playlist comes through Audioplayer_1602556541_8754ce83a2_PlaylistManager.
 */
public class Audioplayer_1602556541_8754ce83a2 extends AudioPlayerActivity {
    String searchError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackNotes;
    String trackLocation;
    boolean trackInfoReady;

    public Audioplayer_1602556541_8754ce83a2() {
        super(Audioplayer_1602556541_8754ce83a2_PlaylistManager.class, Audioplayer_1602556541_8754ce83a2_PlaylistManager.getActionPrefix(),
                "Audioplayer_1602556541_8754ce83a2", R.string.Audioplayer_1602556541_8754ce83a2_title, new int[] {
                        R.array.Audioplayer_1602556541_8754ce83a2_files, R.array.Audioplayer_1602556541_8754ce83a2_titles,
                        R.array.Audioplayer_1602556541_8754ce83a2_descriptions, R.array.Audioplayer_1602556541_8754ce83a2_track_types });
    }

    static void access$3300(Audioplayer_1602556541_8754ce83a2 activity, AudioItem item, SearchResult result) {
        activity.readTrackInfo(result, new Audioplayer_1602556541_8754ce83a2$17(activity, item), new Audioplayer_1602556541_8754ce83a2$18(activity, item));
    }

    static void access$5100(Audioplayer_1602556541_8754ce83a2 activity) {
        activity.trackInfoText = activity.infoLine(R.string.label_title, activity.trackTitle)
                + activity.infoLine(R.string.label_artist, activity.trackArtist)
                + activity.infoLine(R.string.label_album, activity.trackAlbum)
                + activity.infoLine(R.string.label_genre, activity.trackGenre)
                + activity.infoLine(R.string.label_notes, activity.trackNotes)
                + activity.infoLine(R.string.label_location, activity.trackLocation);
    }

    @Override
    protected TrackSearch.PlaylistListener createSearchListener(AudioItem item) {
        return new Audioplayer_1602556541_8754ce83a2$16(this, item);
    }

    @Override
    protected Runnable noTrackInfo() {
        return new Audioplayer_1602556541_8754ce83a2$19(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1602556541_8754ce83a2_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1602556541_8754ce83a2_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602556541_8754ce83a2_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
