/*
 * Drives the audio cache service under Robolectric against an AudioServer, checking downloads,
 * cancels, deletes, saving, loading and merging of cache files, and the cache map's dropping of
 * its least recently used item. Each test makes its own service through service(), which names its
 * cache file and runs the started work. send delivers an action intent and runs the work again,
 * and await idles the main looper until a broadcast arrives. broadcasts holds the intents
 * Services.record captures for the broadcast prefix, and tests compare their action names.
 */
package com.dranenex.rayyanstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are these prefixes plus a suffix, as send builds them: ACTION +
     * "DOWNLOAD" with extra EXTRA + "FROM_URI".
     */
    private static final String ACTION = "com.dranenex.sampledev.AudioCache.action.";
    private static final String EXTRA = "com.dranenex.sampledev.extra.";
    private Application app;
    private AudioServer server;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AudioServer();
        broadcasts = Services.record("com.dranenex.sampledev.AudioCache.broadcast.");
        // A file that an earlier run left under the same name would be taken as downloaded
        File[] left = new File(AudioCacheMap.EMPTY.getCacheDirectory()).listFiles();
        // listFiles returns null when the directory does not exist yet, hence the check.
        if (left != null) for (File file : left) file.delete();
    }

    @After
    public void tearDown() {
        // Stops the server setUp made for this test.
        server.stop();
    }

    /** A new service using the cache file of the given name, as a caller starts it. */
    private AudioCacheService service(String cacheFile) throws Exception {
        // Only created here; the started work runs through Services.runStarted after the cache
        // file is set, so the file is chosen before that work runs.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.useCacheFile(cacheFile);
        Services.runStarted();
        return service;
    }

    private static void send(AudioCacheService service, String action, String extra, String value) throws Exception {
        // Flags 0 and start id 1 each time; the tests call onStartCommand directly rather than
        // starting the service through the app.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
        Services.runStarted();
    }

    /** Idles the main looper until the broadcast arrives, as results of background work do. */
    private void await(String action) throws Exception {
        // At most 1000 rounds of a 10 ms sleep and an idle, about ten seconds, before the assert
        // below fails and lists the actions seen.
        for (int i = 0; i < 1000 && !Services.actions(broadcasts).contains(action); i++) {
            Thread.sleep(10);
            Services.idle();
        }
        assertTrue(Services.actions(broadcasts) + " lacks " + action, Services.actions(broadcasts).contains(action));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadCachesTheFileAndTellsABoundCaller() throws Exception {
        AudioCacheService service = service("download.cache");
        final List<CacheItem.CacheStatus> heard = new ArrayList<>();
        ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService().setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String url, CacheItem.CacheStatus status) {
                heard.add(status);
            }
        });
        String key = server.url("/first.mp3");
        send(service, "DOWNLOAD", "FROM_URI", key);
        // These pass right after send, so the download has finished within send's runStarted.
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(key).status);
        assertArrayEquals(AudioServer.AUDIO, Files.readAllBytes(new File(service.getPath(key)).toPath()));
        assertEquals(Arrays.asList(CacheItem.CacheStatus.QUEUED, CacheItem.CacheStatus.DOWNLOADING, CacheItem.CacheStatus.DOWNLOADED), heard);
        // the finished download saved the cache file
        assertTrue(AudioCacheMap.load(app, "download.cache").isCached(key));

        // A second DOWNLOAD of a cached key must make ALREADY_IN_CACHE the latest broadcast.
        send(service, "DOWNLOAD", "FROM_URI", key);
        assertEquals("ALREADY_IN_CACHE", Services.actions(broadcasts).get(broadcasts.size() - 1));
        // no download runs, so no download notification stays
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancellingAQueuedDownload() throws Exception {
        AudioCacheService service = service("cancel.cache");
        String key = server.url("/slow.mp3");
        // download queues the key; the FileDownloader below is run by hand so the test decides
        // when its work happens.
        service.download(key);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(key).status);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Gives the downloader the start intent the service issued; getNextStartedService returns
        // started intents in order.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits up to ten seconds for halfSent, so the cancel comes while the file is only partly
        // sent.
        assertTrue(server.halfSent.await(10, TimeUnit.SECONDS));
        service.cancelDownload(key);
        // The cancel's own intent reaches the downloader as start id 2; then release is counted
        // down and the downloader drained, so both intents are handled before the checks.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        server.release.countDown();
        Services.drain(downloader);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(key).status);
        assertFalse(service.isCached(key));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = service("delete.cache");
        String key = server.url("/deleted.mp3");
        send(service, "DOWNLOAD", "FROM_URI", key);
        File file = new File(service.getPath(key));
        assertTrue(file.exists());
        send(service, "DELETE", "FROM_URI", key);
        // The delete finishes in the background, so the test idles until DELETED before checking
        // the file.
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        // an uncached key is no delete
        assertFalse(service.deleteCached(key));
    }

    @Test
    public void aSavedCacheLoadsInAFreshService() throws Exception {
        AudioCacheService first = service("saved.cache");
        String key = server.url("/saved.mp3");
        first.download(key);
        Services.runStarted();
        send(first, "SAVE_CACHE", "FILENAME", "saved.cache");
        assertTrue(Services.actions(broadcasts).contains("SAVED"));

        AudioCacheService.registerCache("saved.cache", null);
        AudioCacheService fresh = service("saved.cache");
        assertTrue(fresh.isCached(key));
        // Equal paths show the saved file brings back each item's path along with its cached flag.
        assertEquals(first.getPath(key), fresh.getPath(key));
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() throws Exception {
        AudioCacheService service = service("present.cache");
        // Cleared so the one ERROR is the only broadcast left and the list compare is exact.
        broadcasts.clear();
        send(service, "LOAD_CACHE", "FILENAME", "missing.cache");
        assertEquals(Arrays.asList("ERROR"), Services.actions(broadcasts));
    }

    @Test
    public void mergingBringsAnotherFilesItemsInAndDeletesIt() throws Exception {
        // The first argument bounds the item count, as the last test shows; 10 leaves room for the
        // one item.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://elsewhere/old.mp3", "/cache/old.mp3");
        other.setCached("http://elsewhere/old.mp3", true);
        other.save(app, "other.cache");
        AudioCacheService service = service("merged.cache");
        service.mergeCacheFile("other.cache");
        Services.runStarted();
        assertTrue(service.isCached("http://elsewhere/old.mp3"));
        // The merged item is cached right after runStarted, but LOADED and the other file's
        // removal come later, so the test waits for both.
        await("LOADED");
        // Polls up to 1000 times at 10 ms for the merged file to be gone.
        for (int i = 0; i < 1000 && app.getFileStreamPath("other.cache").exists(); i++) Thread.sleep(10);
        assertFalse(app.getFileStreamPath("other.cache").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = service("before.cache");
        String key = server.url("/elsewhere.mp3");
        service.download(key);
        // the caller moves on to another cache file before the download ends
        service.useCacheFile("after.cache");
        Services.runStarted();
        assertTrue(AudioCacheMap.load(app, "before.cache").isCached(key));
        assertFalse(service.isCached(key));
        assertTrue(Services.actions(broadcasts).contains("DOWNLOADED"));
    }

    @Test
    public void aFailedDownloadIsAnError() throws Exception {
        AudioCacheService service = service("failed.cache");
        // A path the server does not serve; the checks below expect a 404 in the error message.
        String key = server.url("/missing");
        send(service, "DOWNLOAD", "FROM_URI", key);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(key).status);
        assertFalse(service.isCached(key));
        // lastIndexOf picks the last ERROR broadcast, whose extras name the key and carry the
        // status.
        Intent error = broadcasts.get(Services.actions(broadcasts).lastIndexOf("ERROR"));
        assertEquals(key, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNext() throws Exception {
        AudioCacheService service = service("dirty.cache");
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        // the saver writes the cache, and the change comes before its answer does
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        service.setStatus("http://later/change.mp3", CacheItem.CacheStatus.QUEUED);
        Services.idle();
        assertTrue(Services.actions(broadcasts).contains("SAVED"));
        // ONLY_IF_CHANGED must still start the saver, because the change came after the saved
        // state was written.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theLeastRecentlyUsedItemIsDroppedWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2 with three keys, so setting the third drops one item.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.CacheListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean wasDeleted) {
                if (wasDeleted) deleted.add(key);
            }
        });
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("item", ".mp3");
            // Touching k0 before k2 is set makes the use order k1, k0, k2, so k1 is the least
            // recently used when k2 arrives.
            if (i == 2) map.getItem("k0");
            map.setPath("k" + i, files[i].getPath());
        }
        // k0 was used after k1, so k1 goes
        assertEquals(Arrays.asList("k1"), deleted);
        // The dropped item's file is gone from disk, and the listener heard wasDeleted true only
        // for k1.
        assertFalse(files[1].exists());
        assertTrue(map.containsKey("k0") && files[0].exists());
    }
}
