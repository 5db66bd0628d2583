/*
 * Robolectric tests that run FileDownloader against a local AudioServer and check the broadcast
 * actions it sends and the files it leaves. Each test gets a fresh server and a fresh recording of
 * broadcasts under the downloader's prefix. tearDown stops the server, which also releases any
 * held /slow.mp3 reply. Most tests push one intent through handleIntent. The cancel tests instead
 * call onStartCommand twice on one service, so the cancel arrives while the download waits on the
 * server.
 */
package com.dranenex.rayyanstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AudioServer server;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer();
        // Every assertion below reads this list, so it is created before any download runs.
        // Services.actions turns it into the short names compared below, such as DOWNLOADING.
        broadcasts = Services.record("com.dranenex.sampledev.FileDownloader.broadcast.");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent download(String from, String to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        // A null argument leaves the extra out entirely, which is how the invalid-parameter cases
        // are built.
        if (from != null) intent.putExtra(FileDownloader.EXTRA_FROM_URI, from);
        if (to != null) intent.putExtra(FileDownloader.EXTRA_TO_PATH, to);
        return intent;
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void run(Intent intent) {
        // handleIntent runs the work on the test thread, so the download has ended before idle()
        // and the checks that follow.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        Services.idle();
    }

    @Test
    public void downloadsToAFileAndIntoAFolder() throws Exception {
        File file = new File(folder.getRoot(), "named.mp3");
        run(download(server.url("/song.mp3"), file.getPath()));
        // A single PROGRESS broadcast is expected for the 64 KiB body. broadcasts.get(1) is that
        // one, carrying the total from the declared content length.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), Services.actions(broadcasts));
        assertEquals(file.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(AudioServer.AUDIO.length, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(AudioServer.AUDIO, Files.readAllBytes(file.toPath()));

        // When the target is a folder, the file name comes from the URL's last segment, song.mp3.
        run(download(server.url("/song.mp3"), folder.getRoot().getPath()));
        File guessed = new File(folder.getRoot(), "song.mp3");
        assertEquals(guessed.getAbsolutePath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(AudioServer.AUDIO, Files.readAllBytes(guessed.toPath()));
    }

    @Test
    public void anExistingFileIsKeptWithoutOverwrite() throws Exception {
        File file = folder.newFile("kept.mp3");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // With overwrite off and the file present, only DOWNLOADED is sent and the three bytes
        // stay as they were.
        run(download(server.url("/song.mp3"), file.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        assertEquals(Arrays.asList("DOWNLOADED"), Services.actions(broadcasts));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusedDownloadsAreErrors() throws Exception {
        File page = new File(folder.getRoot(), "page.mp3");
        // The server answers /page.html as text/html, which this list refuses. The error therefore
        // names that type, and no file is created.
        run(download(server.url("/page.html"), page.getPath())
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));
        assertTrue(last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(page.exists());

        // /missing has neither an .mp3 nor an .html suffix, so AudioServer answers 404.
        run(download(server.url("/missing"), new File(folder.getRoot(), "missing.mp3").getPath()));
        assertTrue(last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

        run(download(server.url("/song.mp3"), null));
        assertEquals("Invalid parameters.", last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        run(download(null, null));
        assertEquals("Invalid parameters.", last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        // The first two runs reach the server and broadcast DOWNLOADING before they fail. The two
        // with missing extras fail before that, so each gives a lone ERROR.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR", "ERROR"), Services.actions(broadcasts));
    }

    /** Starts a download of /slow.mp3 as Android would and sends the cancel while half of it has arrived. */
    private File cancelMidway(long cancelAge) throws Exception {
        File file = new File(folder.getRoot(), "slow.mp3");
        long started = System.currentTimeMillis();
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The timestamp lets the later cancel be compared with this download's start. Start id 1
        // marks it as the first request.
        service.onStartCommand(download(server.url("/slow.mp3"), file.getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, started), 0, 1);
        // Blocks until the server has sent half, so the cancel lands mid-download rather than
        // before or after it.
        assertTrue(server.halfSent.await(10, TimeUnit.SECONDS));
        // The cancel's timestamp is started minus cancelAge. With -1 the cancel is 1 ms newer than
        // the download, and with 1000 it is a second older.
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/slow.mp3"))
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, started - cancelAge), 0, 2);
        // Lets the server finish writing, so the download thread is not left waiting for bytes
        // that would never come.
        server.release.countDown();
        Services.drain(service);
        return file;
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File file = cancelMidway(-1);
        // After DOWNLOADING come two CANCELLED broadcasts and no PROGRESS, and the partial file is
        // removed.
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED"), Services.actions(broadcasts));
        assertFalse(file.exists());
    }

    @Test
    public void aCancelWithNoExtrasCancelsAll() {
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // An ACTION_CANCEL with neither URI nor timestamp still broadcasts CANCELLED, even though
        // nothing was downloading.
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        Services.idle();
        assertEquals(Arrays.asList("CANCELLED"), Services.actions(broadcasts));
    }

    @Test
    public void anOlderCancelIsIgnored() throws Exception {
        File file = cancelMidway(1000);
        // A cancel older than the download's own timestamp is ignored, so the transfer completes
        // and the file stays.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), Services.actions(broadcasts));
        assertTrue(file.exists());
    }
}
