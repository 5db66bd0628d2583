/*
 * Parameterized Robolectric tests that run once for each of three playlist manager services, each
 * addressed by a per-player prefix. Each test drives one service through SAVE, LOAD, EXPAND or
 * CANCEL intents. It then checks the last recorded broadcast, the manager's static current
 * playlist, which is read and set by reflection, and the STATUS kept in shared preferences. The
 * current playlist is static on each class and outlives a test, so every test sets it before
 * acting rather than relying on test order.
 */
package com.dranenex.rayyanstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the three PlaylistManagers, started with its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this fixed prefix for all three managers, while actions and broadcasts use
     * the per-player prefix built in the constructor.
     */
    private static final String EXTRA = "com.dranenex.rayyanstudio.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                { "Audioplayer_1602556536_cfa278149c", Audioplayer_1602556536_cfa278149c_PlaylistManager.class },
                { "Audioplayer_1602556541_8754ce83a2", Audioplayer_1602556541_8754ce83a2_PlaylistManager.class },
                { "Audioplayer_1602556543_9025978937", Audioplayer_1602556543_9025978937_PlaylistManager.class } });
    }

    private final String prefix;
    private final Class<? extends IntentService> manager;
    private Application app;
    private List<Intent> broadcasts;

    public PlaylistManagerTest(String player, Class<? extends IntentService> manager) {
        // For the second row this gives
        // com.dranenex.rayyanstudio.Audioplayer_1602556541_8754ce83a2.PlaylistManager. with its
        // trailing dot.
        this.prefix = "com.dranenex.rayyanstudio." + player + ".PlaylistManager.";
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        broadcasts = Services.record(prefix + "broadcast.");
    }

    private Intent intent(String action) {
        // The action is the prefix plus action. plus the name, for example ending in action.SAVE.
        // The component is set explicitly, so the chosen manager class receives it.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent run(Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        Services.idle();
        // Returns only the last broadcast; tests that need every action read the whole list
        // instead.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent expand(String filename) {
        // Files, titles and descriptions come from one player's arrays while track types come from
        // another's, and every manager gets these same arrays.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1602556543_9025978937_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1602556543_9025978937_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602556543_9025978937_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1602556541_8754ce83a2_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // Looked up on the concrete class because manager is typed only as IntentService. The null
        // receiver only works if the method is static.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private static Playlist playlist(String id) {
        return new Playlist.PlaylistBuilder(id, "Title of " + id)
                .addTracks(new String[] { "a.mp3", "b.mp3" }, new String[] { "A" }, null, new String[] { "audio/mpeg", "audio/ogg" }).build();
    }

    @Test
    public void saveThenLoadGivesBackThePlaylist() throws Exception {
        setCurrent(playlist("saved"));
        // The reply must be the prefix plus broadcast.PLAYLIST_SAVED.
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.bin")).getAction());
        // Cleared so that the LOAD below can only succeed by reading list.bin.
        setCurrent(null);

        Intent loaded = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.bin"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current();
        assertEquals("Title of saved", playlist.title);
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), playlist.files);
        assertEquals(Arrays.asList("A", ""), playlist.titles);
        assertEquals(Arrays.asList("audio/mpeg", "audio/ogg"), playlist.trackTypes);
        assertEquals(PlaylistStatus.FRESH, status());
        // For this manager the test also reads the preference name it reports, which must hold
        // FRESH as well.
        if (manager == Audioplayer_1602556536_cfa278149c_PlaylistManager.class)
            assertEquals("FRESH", app.getSharedPreferences(Audioplayer_1602556536_cfa278149c_PlaylistManager.getPrefsName(), 0).getString("STATUS", null));
    }

    private PlaylistStatus status() {
        // The preference file name is the prefix without its trailing dot. A missing STATUS reads
        // as UNKNOWN, and valueOf throws if PlaylistStatus has no constant of that name.
        return PlaylistStatus.valueOf(app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", "UNKNOWN"));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        Intent answer = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.bin"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anOldFileIsStale() throws Exception {
        setCurrent(playlist("old"));
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.bin"));
        File file = app.getFileStreamPath("old.bin");
        // The 20 ms sleep makes the file older than the 5 ms limit passed below, so it loads as
        // STALE and the file is kept.
        Thread.sleep(20);
        Intent answer = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.bin").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertTrue(file.exists());
        assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsOneTrackPerFileAndSaves() throws Exception {
        setCurrent(new Playlist.PlaylistBuilder("mine", "Mine").build());
        run(expand("expanded.bin"));
        // EXPANDED comes before SAVED because the save that SAVE_AFTER_EXPANDING asks for follows
        // the expansion in the same run.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Services.actions(broadcasts));
        Playlist playlist = current();
        // Expanding keeps the existing playlist's id and fills its tracks from the arrays.
        assertEquals("mine", playlist.id);
        assertEquals(Arrays.asList("audio/player_two_track_1.mp3", "audio/player_two_track_2.mp3"), playlist.files);
        assertEquals(Arrays.asList("Track A", "Track B"), playlist.titles);
        // AudioService must hold this same object, not an equal one.
        assertSame(playlist, AudioService.expandedPlaylist);
        assertTrue(app.getFileStreamPath("expanded.bin").exists());
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithoutANameAreErrors() throws Exception {
        setCurrent(null);
        // With no current playlist there is nothing to expand, so the status is ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(expand("x.bin")).getStringExtra(EXTRA + "STATUS"));
        setCurrent(playlist("unnamed"));
        // An empty file name is refused, giving an ERROR broadcast with ERROR_SAVING.
        Intent answer = run(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(prefix + "broadcast.ERROR", answer.getAction());
        assertEquals("ERROR_SAVING", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        setCurrent(playlist("cancelled"));
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "c.bin"));
        setCurrent(null);
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent("LOAD").putExtra(EXTRA + "FILENAME", "c.bin")).create();
        // The CANCEL is delivered before handleIntent runs the queued LOAD, so the load starts
        // already cancelled.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();
        Services.idle();
        Intent answer = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast.ERROR", answer.getAction());
        assertEquals("CANCELLED_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
        // A cancelled load must leave the current playlist null.
        assertEquals(null, current());
    }
}
