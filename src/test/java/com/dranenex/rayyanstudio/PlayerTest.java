/*
 * Parameterized Robolectric tests that run once per player screen, each reached by tapping its
 * dashboard entry and starting the activity that click asked for. One check is that a first start
 * lists that player's placeholder titles and writes <player>.playlist. Another is that a playlist
 * saved beforehand is listed instead. The rest cover what tapping a track shows: dialog 2 with its
 * tags and location, or a toast when the tags cannot be read or the track is missing from the
 * current playlist. tap() polls, sleeping and idling, until a dialog or toast appears.
 */
package com.dranenex.rayyanstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each player screen, opened from the dashboard as the app joins them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][] {
                { "Audioplayer_1602556541_8754ce83a2", 0, Arrays.asList("Track One", "Track Two", "Track Three"), "Genre: Jazz" },
                { "Audioplayer_1602556543_9025978937", 1, Arrays.asList("Track A", "Track B"), "Title: Tagged title" } });
    }

    private final String player;
    private final int entry;
    private final List<String> placeholders;
    private final String fourthTag;

    public PlayerTest(String player, int entry, List<String> placeholders, String fourthTag) {
        this.player = player;
        this.entry = entry;
        this.placeholders = placeholders;
        this.fourthTag = fourthTag;
    }

    private AudioPlayerActivity open() throws Exception {
        Services.record("");
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        RecyclerView entries = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        // Laid out so the RecyclerView creates the child that gets clicked.
        entries.layout(0, 0, 320, 480);
        entries.getChildAt(entry).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // The dashboard's intent only names the class. Building the activity with that same intent
        // runs the full lifecycle with its extras.
        AudioPlayerActivity activity = (AudioPlayerActivity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(AudioPlayerActivity.class), intent).setup().get();
        Services.runStarted();
        return activity;
    }

    private static List<String> listed(AudioPlayerActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        // Items are read through toString, so a title matches whatever the item type prints.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(list.getAdapter().getItem(i).toString());
        return titles;
    }

    /** Taps the track and waits for its lookup to end in dialog 2 or a toast. */
    private static String tap(AudioPlayerActivity activity, int position) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.track_list);
        list.performItemClick(null, position, position);
        // At most 500 rounds of 10 ms, about five seconds, before reading whatever is shown.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null && info() == null; i++) {
            Thread.sleep(10);
            Services.idle();
        }
        // dialog 3, the progress, is removed (Robolectric's removeDialog does not dismiss it)
        assertNull(shadowOf(activity).getDialogById(3));
        return info() != null ? shadowOf(info()).getMessage().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Dialog 2, the track info, when it shows. */
    private static AlertDialog info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it is excluded explicitly, and only a dialog
        // still showing counts.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void firstStartListsThePlaceholdersAndSavesThem() throws Exception {
        AudioPlayerActivity activity = open();
        assertEquals(placeholders, listed(activity));
        // getFileStreamPath resolves inside the app's files directory, where the first start saves
        // the list.
        assertTrue(activity.getFileStreamPath(player + ".playlist").exists());
    }

    @Test
    public void aSavedPlaylistIsListed() throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder(player, "Saved").addTracks(new String[] { "/music/saved.mp3" }, new String[] { "Saved track" }, null, null).build();
        // Saved before open(), so the activity finds it on its first start and lists it instead of
        // the placeholders.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), player + ".playlist");
        assertEquals(Arrays.asList("Saved track"), listed(open()));
    }

    @Test
    public void tappingATaggedTrackShowsItsTags() throws Exception {
        AudioPlayerActivity activity = open();
        String path = activity.items.get(0).location;
        // The shadow returns these tags only for this exact path as its data source.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        String info = tap(activity, 0);
        // The tag lines must appear in order, Artist then Album, with the Location line last.
        assertTrue(info, info.contains("Artist: Someone\nAlbum: An album\n"));
        assertTrue(info, info.contains(fourthTag));
        assertTrue(info, info.contains(placeholders.get(0)) && info.endsWith("Location: " + path + "\n"));
    }

    @Test
    public void anUntaggedTrackShowsItsTitleAndLocation() throws Exception {
        AudioPlayerActivity activity = open();
        String info = tap(activity, 1);
        // Without tags, the title line falls back to the playlist's own title for that row.
        assertTrue(info, info.contains(": " + placeholders.get(1) + "\n"));
        // A missing artist and album print as empty values rather than being left out.
        assertTrue(info, info.contains("Artist: \nAlbum: \n"));
        assertTrue(info, info.endsWith("Location: " + activity.items.get(1).location + "\n"));
    }

    @Test
    public void anUnreadableTrackShowsTheToast() throws Exception {
        AudioPlayerActivity activity = open();
        // Any read from this path now throws, and the activity must turn that into the toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity.items.get(0).location), new IllegalArgumentException("unreadable"));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), tap(activity, 0));
    }

    @Test
    public void aTrackNotInThePlaylistShowsTheToast() throws Exception {
        AudioPlayerActivity activity = open();
        // Replacing the playlist with an empty one leaves the tapped row with no matching track.
        activity.setCurrentPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), tap(activity, 0));
        assertNull(info());
    }
}
