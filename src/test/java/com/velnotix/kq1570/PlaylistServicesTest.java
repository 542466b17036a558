/*
 * Runs the same scenarios against both playlist services, which differ only in their action and
 * extra names and their helper methods. Each test builds a fresh Host and listens on local
 * broadcasts for the five result actions. It records each broadcast as its last name segment plus
 * its STATUS extra, then compares that record with the expected order.
 */
package com.velnotix.kq1570;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** LOAD, EXPAND, SAVE and CANCEL through each of the two playlist services, and their status readers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServicesTest {
    /**
     * Each field bundles one service's type, names or helper, so a test body never mentions which
     * service it drives.
     */
    record Service(Class<?> type, String prefix, String extra, BiFunction<Context, String, Intent> load,
            Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
            Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> saving,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist) {}

    @Parameters(name = "{0}")
    public static List<Object[]> services() {
        return List.of(
                new Object[] {"twin", new Service(AudioplayerPlaylistManager.class,
                        AudioplayerPlaylistManager.getPrefix(),
                        AudioplayerPlaylistManager.EXTRA_PREFIX + "extra.",
                        AudioplayerPlaylistManager::createLoadIntent,
                        AudioplayerPlaylistManager::readStatus,
                        AudioplayerPlaylistManager::isLoading,
                        AudioplayerPlaylistManager::isExpanding,
                        AudioplayerPlaylistManager::isSaving,
                        AudioplayerPlaylistManager::setLastPlaylist,
                        AudioplayerPlaylistManager::getLastPlaylist)},
                new Object[] {"PlaylistManager", new Service(PlaylistManager.class, PlaylistManager.getActionPrefix(),
                        "com.sampleuser.kq1570.PlaylistManager.extra.", PlaylistManager::newLoadIntent,
                        PlaylistManager::getStatus, PlaylistManager::isLoadingOrExpanding, PlaylistManager::isExpanding,
                        PlaylistManager::isSavingOrExpanding, PlaylistManager::setCurrentPlaylist,
                        PlaylistManager::getCurrentPlaylist)});
    }

    private final Service s;
    private Host host;
    /**
     * Entries such as "PLAYLIST_SAVED null": the action's text after its last dot, then the STATUS
     * extra, or null when it is absent.
     */
    private final List<String> got = new ArrayList<>();

    public PlaylistServicesTest(String name, Service service) {
        s = service;
    }

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(s.prefix + "broadcast." + b);
        }
        // An intent carrying CATEGORY_DEFAULT matches only if the filter lists it, while a
        // filter's extra categories never reject an intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                got.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(s.extra + "STATUS"));
            }
        }, filter);
        Playlist.PlaylistBuilder header = new Playlist.PlaylistBuilder("id", "Name");
        header.author = "me";
        // Gives SAVE a current playlist to write, and gives the loaded playlist known values to
        // compare.
        s.setPlaylist.accept(header.build());
    }

    private Intent intent(String action, String filename) {
        // Explicit intent to the service class under test; CANCEL passes a null filename.
        return new Intent(s.prefix + "action." + action, null, host.app, s.type).putExtra(s.extra + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // SAVE_AFTER_EXPANDING set to true is why one expand yields both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED.
        return intent("EXPAND", filename).putExtra(s.extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(s.extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(s.extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(s.extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(s.extra + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        host.start(expand("expanded"));
        host.run();
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), got);
        host.start(intent("SAVE", "saved"));
        host.run();
        // Cleared so that the name, author and titles checked below can only come from the saved
        // file.
        s.setPlaylist.accept(null);
        host.start(intent("LOAD", "saved"));
        host.run();
        // Indices 2 and 3 are the broadcasts of the SAVE and the LOAD, after the expand's two.
        assertEquals(List.of("PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), got.subList(2, 4));
        assertEquals(PlaylistStatus.FRESH, s.status.apply(host.app));
        Playlist loaded = s.playlist.get();
        assertEquals(List.of("Name", "me"), List.of(loaded.name, loaded.author));
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles)),
                loaded.tracks.stream().map(track -> track.title).toList());
    }

    @Test
    public void reportsMissingStaleAndUnnamedFiles() throws Exception {
        // Timestamp 1 makes this file the stale case. The "bad" file is not JSON, and an empty
        // filename gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        try (FileOutputStream out = host.app.openFileOutput("old", 0)) {
            out.write("{\"timestamp\":1,\"tracks\":[]}".getBytes());
        }
        try (FileOutputStream out = host.app.openFileOutput("bad", 0)) {
            out.write("no playlist".getBytes());
        }
        host.start(s.load.apply(host.app, "missing"));
        host.start(intent("LOAD", "old"));
        host.start(s.load.apply(host.app, "bad"));
        host.start(s.load.apply(host.app, ""));
        host.run();
        // With no current playlist, the SAVE and the expand that follow are expected to fail with
        // ERROR_SAVING and then ERROR_EXPANDING, in that order.
        s.setPlaylist.accept(null);
        host.start(intent("SAVE", "saved"));
        host.start(expand("expanded"));
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING",
                "ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING"), got);
        assertFalse(s.saving.test(host.app));
    }

    @Test
    public void cancelStopsTheRunningLoadAndTheWaitingExpand() throws Exception {
        File fifo = new File(host.app.getFilesDir(), "fifo");
        // Opening a named pipe for reading blocks until a writer opens it, so the load stays in
        // LOADING until the write below; this needs the mkfifo command on the machine.
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        host.start(s.load.apply(host.app, "fifo"));
        host.start(expand("expanded"));
        // Polls because start() does not wait for the service's worker, which handles the load on
        // its own thread.
        while (s.status.apply(host.app) != PlaylistStatus.LOADING) {
            Thread.sleep(10);
        }
        assertTrue(s.loading.test(host.app));
        // The expand waits behind the blocked load, so neither expanding nor saving has begun.
        assertFalse(s.expanding.test(host.app) || s.saving.test(host.app));
        host.start(intent("CANCEL", null));
        // Written after CANCEL so that the blocked read returns and the worker can finish.
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            out.write("{}".getBytes());
        }
        host.run();
        // Only the first two broadcasts are checked: the cancelled load, then the expand that was
        // waiting behind it.
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), got.subList(0, 2));
        assertFalse(s.loading.test(host.app));
    }
}
