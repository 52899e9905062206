/*
 * Exercises Audio609922, AudioCacheService, AudioService and FileDownloader under Robolectric
 * against a loopback HttpServer. The server chooses its reply by path prefix: a fixed 40000-byte
 * song, a slow stream, a 404 or an HTML page. Each test writes a playlist or cache file, opens
 * screens or sends service intents, drives the app with host.pump and waitFor, and checks cache
 * records, files on disk and player state. tearDown closes screens, resets every cache name used
 * and stops the server, so no state carries into the next test.
 */
package com.ixtelix.khadiii.androapp2020;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixtelix.khadiii.androapp2020.host.AppHost;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Jobs 12 (downloads from the context menu), 14 (cache upkeep at start), 18 (cache intents). */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The prefix for the extra keys the tests put on intents for AudioCacheService and
     * FileDownloader.
     */
    private static final String EXTRA = "com.example.androapp2020.extra.";
    /**
     * The default cache file name, which the tests expect the cache service to end up using.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * setUp fills this with i cast to a byte (0, 1, …, 127, -128, …). An exact array comparison
     * then catches a truncated or stale file.
     */
    private static final byte[] SONG = new byte[40000];

    /**
     * Runs the server's handlers, so a slow response does not block other requests. It is shut
     * down in tearDown.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Every screen opened by open(), kept so closeAll can destroy them.
     */
    private final List<ActivityController<Audio609922>> screens = new ArrayList<>();
    private HttpServer server;
    private AppHost host;
    private Application app;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 lets the system choose a free loopback port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                // Paths starting with "/page" are served as text/html. The download of that path
                // is expected to end in ERROR.
                exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
                if (path.startsWith("/missing")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/slow")) {
                    // A length of 0 means a chunked body. Then 400 writes of 512 bytes with 25 ms
                    // pauses take at least 10 s, which leaves time to cancel mid-download.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 400; i++) {
                        out.write(SONG, 0, 512);
                        out.flush();
                        Thread.sleep(25);
                    }
                } else {
                    // The declared length equals SONG's length, so the client sees a complete
                    // body.
                    exchange.sendResponseHeaders(200, SONG.length);
                    out.write(SONG);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (cancelled download)
            }
        });
        server.start();
        host = AppHost.install();
        app = host.app;
    }

    @After
    public void tearDown() {
        closeAll();
        // Resets, through the static registry, every cache name a test may create, because that
        // registry outlives the test instance.
        for (String name : new String[] {CACHE, "Audio609922_cache.dat", "ext_cache.dat", "loaded.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        server.stop(0);
        pool.shutdownNow();
    }

    @Test
    public void downloadIsRecordedSavedReadBackPlayedAndDeleted() throws Exception {
        String song = url("/song.mp3");
        writePlaylist(song);
        Audio609922 screen = open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Offline, Download does nothing; it must not keep the later download from being saved.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // A null active network is how the shadow reports being offline.
        network.setActiveNetworkInfo(null);
        pick(screen, 0, R.string.audio_context_menu_download);
        host.pump();
        // While offline, no download is recorded and the item stays NONE.
        assertEquals(CacheItem.State.NONE, cache.getItem(song).state);
        network.setActiveNetworkInfo(online);

        pick(screen, 0, R.string.audio_context_menu_download);
        host.pump();
        CacheItem item = cache.getItem(song);
        File file = new File(cache.getCachePath(song));
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The downloaded file must sit directly in the current cache directory.
        assertEquals(new File(cache.currentCache.getDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // Loading from storage proves the record was saved to audio_cache.dat and not only held in
        // memory.
        assertTrue(AudioCacheMap.load(app, CACHE).isCached(song));

        // The app starts again: a new screen reads the record from audio_cache.dat.
        closeAll();
        host.pump();
        // The cached map is dropped so the restarted app has to read the record from the file.
        AudioCacheService.registerCache(CACHE, null);
        host = AppHost.install();
        screen = open();
        AudioCacheService reopened = host.service(AudioCacheService.class);
        assertTrue(reopened.isCached(song));
        row(screen, 0).performClick();
        host.pump();
        AudioService player = host.service(AudioService.class);
        assertEquals(song, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertFalse("plays the cached file, not the URL", player.isStreaming());

        pick(screen, 0, R.string.audio_context_menu_delete_download);
        // Deletion finishes asynchronously. waitFor pumps for up to 10 s until both the file and
        // the record are gone.
        assertTrue(waitFor(() -> !file.exists() && !reopened.isCached(song)));
    }

    @Test
    public void playNowCancelAndFailedDownloads() throws Exception {
        String song = url("/song.mp3"), slow = url("/slow.mp3"), queued = url("/queued.mp3");
        String missing = url("/missing.mp3"), page = url("/page.mp3");
        writePlaylist(song, slow, queued, missing, page);
        Audio609922 screen = open();
        AudioCacheService cache = host.service(AudioCacheService.class);

        // Play now must download the track and then play the local copy, not stream it.
        pick(screen, 0, R.string.audio_context_menu_play_now);
        host.pump();
        AudioService player = host.service(AudioService.class);
        assertTrue(cache.isCached(song));
        assertEquals(song, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());

        // Cancel the running slow download and the one queued behind it (pump would wait for the
        // slow one to end, so only the screen's looper runs meanwhile).
        pick(screen, 1, R.string.audio_context_menu_download);
        pick(screen, 2, R.string.audio_context_menu_download);
        host.deliverStartedServices();
        // Only the main looper is idled, for up to 5 s, until the slow download reports
        // DOWNLOADING.
        long end = System.currentTimeMillis() + 5000;
        while (cache.getItem(slow).state != CacheItem.State.DOWNLOADING && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Downloads run one at a time, so the second waits as QUEUED behind the slow one.
        assertEquals(CacheItem.State.QUEUED, cache.getItem(queued).state);
        pick(screen, 2, R.string.audio_context_menu_cancel_download);
        pick(screen, 1, R.string.audio_context_menu_cancel_download);
        // The result is not asserted here. The loop below checks that both ended CANCELLED with no
        // record and no file.
        waitFor(() -> cache.getItem(queued).state != CacheItem.State.QUEUED);
        for (String uri : new String[] {slow, queued}) {
            assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri) || new File(cache.getCachePath(uri)).exists());
        }

        pick(screen, 3, R.string.audio_context_menu_download);
        pick(screen, 4, R.string.audio_context_menu_download);
        host.pump();
        // A 404 and a text/html reply both end as ERROR.
        assertEquals("404", CacheItem.State.ERROR, cache.getItem(missing).state);
        assertEquals("HTML page", CacheItem.State.ERROR, cache.getItem(page).state);
        assertFalse(cache.isCached(page) || new File(cache.getCachePath(page)).exists());
    }

    @Test
    public void startMergesOldCacheFileAndDropsDownloadsWhoseFileIsGone() throws Exception {
        String kept = url("/kept.mp3"), gone = url("/gone.mp3");
        writePlaylist(kept, gone);
        // Cache maps are built directly rather than through the service. generatePath gives the
        // path each uri is stored under.
        AudioCacheMap old = new AudioCacheMap(null);
        File keptFile = new File(old.generatePath(kept));
        keptFile.getParentFile().mkdirs();
        Files.write(keptFile.toPath(), SONG);
        markDownloaded(old, kept, keptFile.getPath());
        // Saved under the older name Audio609922_cache.dat, which starting the screen must merge
        // into audio_cache.dat and then delete.
        old.save(app, "Audio609922_cache.dat");
        AudioCacheMap current = new AudioCacheMap(null);
        // Recorded as downloaded, but no file is written at that path.
        markDownloaded(current, gone, current.generatePath(gone));
        current.save(app, CACHE);

        open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CACHE, cache.currentFileName);
        assertTrue(waitFor(() -> !app.getFileStreamPath("Audio609922_cache.dat").exists()));
        assertTrue("merged in", cache.isCached(kept));
        assertTrue(cache.hasItem(gone));
        // The record survives, but its downloaded flag must clear once the missing file is
        // noticed.
        assertTrue("CacheSyncTask unmarks it", waitFor(() -> !cache.getItem(gone).downloaded));
    }

    @Test
    public void cacheServiceIntentsAndUpdaterForAnotherCacheFile() throws Exception {
        String song = url("/song.mp3"), loaded = url("/loaded.mp3"), other = url("/other.mp3");
        AudioCacheMap prepared = new AudioCacheMap(null);
        markDownloaded(prepared, loaded, prepared.generatePath(loaded));
        prepared.save(app, "loaded.dat");

        // START, then LOAD_CACHE switching the service to loaded.dat, then a DOWNLOAD recorded in
        // that file.
        cacheAction("START", null, null);
        cacheAction("LOAD_CACHE", null, "loaded.dat");
        cacheAction("DOWNLOAD", song, null);
        host.pump();
        assertTrue(AudioCacheService.getCache("loaded.dat").hasItem(loaded));
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("the loaded file is opened", "loaded.dat", cache.currentFileName);
        assertTrue(cache.isCached(loaded));
        File file = new File(cache.getCachePath(song));
        assertTrue(cache.isCached(song) && file.exists());

        // A forced download replaces the file in place.
        Files.write(file.toPath(), new byte[] {1});
        app.startService(new Intent("com.example.androapp2020.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song).putExtra(EXTRA + "OVERWRITE", true));
        host.pump();
        assertEquals(file.getPath(), cache.getCachePath(song));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

        // SAVE_CACHE writes the current map under another name, and it is read back from storage.
        cacheAction("SAVE_CACHE", null, "ext_cache.dat");
        host.pump();
        assertTrue(AudioCacheMap.load(app, "ext_cache.dat").isCached(song));

        cacheAction("DELETE", song, null);
        assertTrue(waitFor(() -> !file.exists() && !cache.isCached(song)));

        // A download made for another cache file is recorded in that file by AudioCacheUpdater.
        String path = cache.currentCache.generatePath(other);
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", other)
                .putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.pump();
        assertTrue(new File(path).exists());
        assertTrue(AudioCacheMap.load(app, "other_cache.dat").isCached(other));
        assertFalse(cache.hasItem(other));
    }

    private String url(String path) {
        // Uses the literal loopback address and the port the server actually bound.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /** Saves a day-fresh playlist of remote tracks where the screen loads it from. */
    private void writePlaylist(String... uris) throws IOException {
        // The playlist name and file name tie the playlist to Audio609922. Every track is REMOTE,
        // each uri is passed twice, and the third array is all nulls.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistName = "Audio609922/playlist_1050423_886711_609922";
        expander.activityClassName = Audio609922.class.getName();
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "REMOTE");
        expander.setTracks(uris, uris, new String[uris.length], types);
        // Mode 0 is MODE_PRIVATE, which replaces any earlier playlist file.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio609922_playlist.json", 0))) {
            new Playlist.PlaylistFile(expander.build()).write(out);
        }
    }

    /**
     * A path, pinned and DOWNLOADED together are what these tests use as a finished download
     * record.
     */
    private static void markDownloaded(AudioCacheMap map, String uri, String path) {
        map.setPath(uri, path);
        map.setPinned(uri, true);
        map.setStatus(uri, CacheItem.State.DOWNLOADED);
    }

    private void cacheAction(String action, String uri, String filename) {
        Intent intent = new Intent("com.example.androapp2020.AudioCache.action." + action, null, app, AudioCacheService.class);
        if (uri != null) intent.putExtra(EXTRA + "FROM_URI", uri);
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        app.startService(intent);
    }

    private Audio609922 open() {
        // The screen is driven all the way to visible so its rows are laid out and
        // findViewHolderForAdapterPosition finds a holder.
        ActivityController<Audio609922> controller = Robolectric.buildActivity(Audio609922.class).create().start().resume().visible();
        screens.add(controller);
        host.pump();
        return controller.get();
    }

    private static View row(Audio609922 screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Throws a NullPointerException if the row is not laid out, which fails the test.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row (its context menu) and selects the entry with this title. */
    private static void pick(Audio609922 screen, int index, int titleId) {
        // Builds the menu a long press would show, filled through PlaylistAdapter's context-menu
        // listener, then selects an entry by title as a user would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
                // onContextItemSelected must report that it handled the entry.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        fail("no entry " + screen.getString(titleId) + " for row " + index);
    }

    private boolean waitFor(BooleanSupplier condition) {
        // The condition is checked before each host.pump(200). After 10 s this gives up and
        // returns false, so the caller's assertTrue fails.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); host.pump(200)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    /** Closes the screens and the services that listen for broadcasts, as when the app ends. */
    private void closeAll() {
        // Each controller is driven down through pause, stop and destroy, in the order the screens
        // were opened.
        for (ActivityController<Audio609922> controller : screens) controller.pause().stop().destroy();
        screens.clear();
        for (Class<? extends Service> cls : java.util.Arrays.asList(AudioService.class, AudioCacheService.class)) {
            Service service = host.serviceIfCreated(cls);
            // Only services that were actually created get onDestroy. The rest are skipped.
            if (service != null) service.onDestroy();
        }
    }
}
