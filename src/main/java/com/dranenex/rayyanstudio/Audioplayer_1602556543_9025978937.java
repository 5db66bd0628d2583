package com.dranenex.rayyanstudio;

import android.content.Intent;

/**
 * An audio player screen whose playlist comes through Audioplayer_1602556543_9025978937_PlaylistManager.
 */
public class Audioplayer_1602556543_9025978937 extends AudioPlayerActivity {
    String lastErrorMessage;
    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;

    public Audioplayer_1602556543_9025978937() {
        super(Audioplayer_1602556543_9025978937_PlaylistManager.class, Audioplayer_1602556543_9025978937_PlaylistManager.getActionPrefix(),
                "Audioplayer_1602556543_9025978937", R.string.Audioplayer_1602556543_9025978937_title, new int[] {
                        R.array.Audioplayer_1602556543_9025978937_files, R.array.Audioplayer_1602556543_9025978937_titles,
                        R.array.Audioplayer_1602556543_9025978937_descriptions, R.array.Audioplayer_1602556543_9025978937_track_types });
    }

    static void access$3300(Audioplayer_1602556543_9025978937 activity, AudioItem item, SearchResult result) {
        activity.readTrackInfo(result, new Audioplayer_1602556543_9025978937$17(activity, item), new Audioplayer_1602556543_9025978937$18(activity, item));
    }

    static void access$5100(Audioplayer_1602556543_9025978937 activity) {
        activity.trackInfoText = activity.infoLine(R.string.label_name, activity.infoName)
                + activity.infoLine(R.string.label_title, activity.infoTitle)
                + activity.infoLine(R.string.label_artist, activity.infoArtist)
                + activity.infoLine(R.string.label_album, activity.infoAlbum)
                + activity.infoLine(R.string.label_comment, activity.infoComment)
                + activity.infoLine(R.string.label_location, activity.infoPath);
    }

    @Override
    protected TrackSearch.PlaylistListener createSearchListener(AudioItem item) {
        return new Audioplayer_1602556543_9025978937$16(this, item);
    }

    @Override
    protected Runnable noTrackInfo() {
        return new Audioplayer_1602556543_9025978937$19(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1602556543_9025978937_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1602556543_9025978937_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602556543_9025978937_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
