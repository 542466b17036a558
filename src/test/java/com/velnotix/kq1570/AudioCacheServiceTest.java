/*
 * Drives the audio cache service against a loopback HTTP server and checks cached files, item
 * statuses, saved cache files and the broadcasts the service sends. setUp builds the service, a
 * receiver that records the cache and download broadcasts, and a server whose reply depends on the
 * request path. Each test calls the service, lets host.run() process the started work, and then
 * asserts on the recorded intents and files. A semaphore lets a test hold a download in the middle
 * of its transfer.
 */
package com.velnotix.kq1570;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio cache as the app starts and binds it, with its files served over HTTP. Each broadcast
 * heard is kept with the download notification shown once the service, registered first, has
 * handled it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra keys read from the recorded broadcasts.
     */
    private static final String X = "com.example.kq1570.extra.";
    /**
     * Broadcasts in arrival order. got(action) returns the first match, so a test that needs a
     * later match clears the list first.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Starts with no permits, so a request for a /slow path blocks until a test or tearDown
     * releases one.
     */
    private final Semaphore gate = new Semaphore(0);
    private Host host;
    private Application app;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = host.app;
        cache = host.service(AudioCacheService.class);
        // One filter covers the download progress action and each cache action, so a single
        // receiver records all of them.
        IntentFilter filter = new IntentFilter("com.example.kq1570.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : "STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR".split(" ")) {
            filter.addAction("com.example.kq1570.AudioCache.broadcast." + action);
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Copies the intent before adding the extra, so the broadcast that other receivers
                // get is left unchanged. The notification is read at delivery time, so it captures
                // what was shown right after that event.
                got.add(new Intent(intent).putExtra("shown",
                        shadowOf(notifications).getNotification(R.id.audio_download_notification)));
            }
        }, filter);
        // Port 0 lets the system pick a free loopback port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                gate.acquireUninterruptibly();
            }
            // Paths ending in .html are answered as an HTML page, and the error test expects that
            // reply to fail the download.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body(path).length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body(path));
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees a handler still blocked on the gate, so it can finish before the server stops.
        gate.release();
        server.stop(0);
    }

    private static byte[] body(String path) {
        // Each body is its path repeated, so every file is distinct and large: "/a.mp3" gives 6 ×
        // 10000 = 60000 bytes.
        return path.repeat(10000).getBytes();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent got(String action) {
        for (Intent intent : got) {
            // Matches on the final action segment, so "ERROR" finds the cache's error broadcast.
            if (intent.getAction().endsWith("." + action)) {
                return intent;
            }
        }
        return null;
    }

    private Intent action(String name) {
        // Explicit intent for the named cache action, addressed to the service class.
        return new Intent("com.example.kq1570.AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    @Test
    public void downloadCachesFilesThenFindsAndDeletesThem() throws Exception {
        String a = url("/a.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Two entry points, download with a callback intent and plain downloadFile; both must
        // report true before any work has run.
        assertTrue(cache.download(a, false, true, play));
        assertTrue(cache.downloadFile(url("/b.mp3")));
        host.run();
        for (String path : new String[] {"/a.mp3", "/b.mp3"}) {
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(url(path)).status);
            assertTrue(cache.isItemCached(url(path)));
            assertArrayEquals(body(path), Files.readAllBytes(Paths.get(cache.getItemPath(url(path)))));
        }
        // Once the work is done, the service must have left the foreground, and the play intent
        // must have been broadcast exactly once, for a.mp3.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
        // The first progress broadcast belongs to a.mp3, and the notification shown at that moment
        // names that file.
        Notification progress = got("PROGRESS").getParcelableExtra("shown");
        assertEquals("a.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second request for the cached file is answered with ALREADY_IN_CACHE. Deleting the
        // item must then remove both its file and its cached mark.
        assertTrue(cache.download(a, false, false, null));
        assertTrue(cache.deleteItem(a));
        host.run();
        assertEquals(cache.getItemPath(a), got("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(cache.getItemPath(a), got("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(cache.getItemPath(a)).exists());
        assertFalse(cache.isItemCached(a));
    }

    @Test
    public void htmlAnswerEndsInErrorAndNoNetworkRefuses() throws Exception {
        String page = url("/page.html");
        assertTrue(cache.downloadFile(page));
        host.run();
        // The HTML reply leaves the item in ERROR with no file behind it.
        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(page).status);
        assertFalse(cache.isItemCached(page));
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertNotNull(got("ERROR"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With no active network, downloadFile refuses at once and starts no service;
        // TrackResolver reports this case as -3.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(url("/a.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadEndsCancelled() throws Exception {
        String slow = url("/slow.mp3");
        assertTrue(cache.downloadFile(slow));
        // Delivers the start intent. The transfer then blocks at the gate, so the cancel arrives
        // while it is in flight.
        host.start(shadowOf(app).getNextStartedService());
        cache.cancelDownload(slow);
        host.start(shadowOf(app).getNextStartedService());
        // Only now does the server answer, which lets the cancelled transfer end.
        gate.release();
        host.run();
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(slow).status);
        assertFalse(cache.isItemCached(slow));
        assertFalse(new File(cache.getItemPath(slow)).exists());
        // Neither the final file nor the temporary one may remain.
        assertFalse(new File(cache.getItemTempPath(slow)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        // Names the file the cache saves to and loads from.
        cache.setCurrentFile("saved");
        host.run();
        cache.setItemValueAndStatus("u1", 3, CacheItem.ItemStatus.QUEUED);
        cache.setItemFlag("u2", true);
        host.start(action("SAVE_CACHE"));
        host.run();
        // The first status broadcast carries u1's key and the name of its status.
        assertEquals("u1", got("STATUS_CHANGE").getStringExtra(X + "FILE"));
        assertEquals("QUEUED", got("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertEquals("saved", got("SAVED").getStringExtra(X + "FILENAME"));
        // Nothing has changed since that save, so the conditional save leads to no further service
        // start.
        host.start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).peekNextStartedService());
        // A change made while a save runs is saved by the next one.
        host.start(action("SAVE_CACHE"));
        // The pause lets the save begin before u3 changes, so the change lands while the save is
        // running.
        Thread.sleep(5);
        cache.setItemStatus("u3", CacheItem.ItemStatus.QUEUED);
        host.run();
        // u3 is still unsaved, so this conditional save does go ahead.
        host.start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        assertNotNull(shadowOf(app).peekNextStartedService());
        host.run();

        // These changes come after the save, and loading must undo them: u1 returns to 3 and
        // QUEUED, and u2's flag returns to true.
        cache.setItemValue("u1", 4);
        cache.setItemStatus("u1", CacheItem.ItemStatus.ERROR);
        cache.setItemFlag("u2", false);
        host.start(action("LOAD_CACHE"));
        host.run();
        assertEquals("saved", got("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(3, cache.getItem("u1").value);
        assertEquals(CacheItem.ItemStatus.QUEUED, cache.getItem("u1").status);
        assertTrue(cache.isItemCached("u2"));

        // Clearing the list means got("ERROR") can only match a broadcast from the failed load.
        got.clear();
        host.start(action("LOAD_CACHE").putExtra(X + "FILENAME", "missing"));
        host.run();
        assertNotNull(got("ERROR"));
    }

    @Test
    public void switchingFilesSavesTheFirstWhichMergesIntoTheSecond() throws Exception {
        // u0 is set before any file is named and must carry over into "first".
        cache.setItemValue("u0", 5);
        cache.setCurrentFile("first");
        host.run();
        assertEquals(5, cache.getItem("u0").value);
        cache.setItemValue("u1", 1);
        // Switching files writes "first" to app storage and starts "second" without the items of
        // "first".
        cache.setCurrentFile("second");
        host.run();
        assertTrue(app.getFileStreamPath("first").exists());
        assertFalse(cache.hasItem("u1"));

        cache.setItemValue("u2", 2);
        // Merging loads the items of "first" into the current set, keeps u2, and then deletes the
        // file.
        cache.mergeAndDeleteCache("first");
        host.run();
        assertEquals("first", got("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(1, cache.getItem("u1").value);
        assertEquals(2, cache.getItem("u2").value);
        assertFalse(app.getFileStreamPath("first").exists());
    }

    @Test
    public void downloadForAnotherFileIsRecordedInIt() throws Exception {
        String a = url("/a.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        cache.setCurrentFile("earlier");
        host.run();
        assertTrue(cache.download(a, false, true, play));
        // The download began under "earlier", but the switch to "later" comes before it completes,
        // so the result must be recorded in "earlier" and not in the current file.
        cache.setCurrentFile("later");
        host.run();
        assertFalse(cache.hasItem(a));
        assertEquals(a, got("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Reads the saved file directly to check the item's cached mark and its bytes.
        AudioCacheMap earlier = AudioCacheMap.readFile(app, "earlier");
        assertTrue(earlier.isItemCached(a));
        assertArrayEquals(body("/a.mp3"), Files.readAllBytes(Paths.get(earlier.getItemPath(a))));
    }
}
