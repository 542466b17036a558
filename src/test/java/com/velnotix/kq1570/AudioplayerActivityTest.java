/*
 * Runs the player activity against a loopback HTTP server and checks what the user sees: the
 * shipped playlist, downloads started by a tap, download error messages, the tag dialog on long
 * press and the grid's column count. start() serves the files map, saves a playlist of those URLs
 * where the activity reads it, and builds the activity. Each test then clicks grid cells, lets
 * host.run() process the resulting work, and asserts on views, dialogs, toasts and the audio
 * service.
 */
package com.velnotix.kq1570;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Maps request paths to the bodies served. A path not in the map gets a 404, which the app
     * reports as a failed download.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves {@link #files}, saves a playlist of the named tracks on that server and starts the app. */
    private AudioplayerActivity start(Host host, String... names) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", x -> {
            byte[] body = files.get(x.getRequestURI().getPath());
            // A length of -1 sends the 404 without a body.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                x.getResponseBody().write(body);
            }
            x.close();
        });
        server.start();
        String[] urls = new String[names.length];
        String[] titles = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            urls[i] = url(names[i]);
            // Each title is the file name without .mp3, and it is passed for all three text
            // arguments of addTracks.
            titles[i] = names[i].replace(".mp3", "");
        }
        // Saved under the activity's playlist file before the activity is built, so the activity
        // finds this list when it starts.
        new Playlist.PlaylistStore(new Playlist.PlaylistBuilder("t", "Test list").addTracks(urls, titles, titles, titles).build())
                .save(host.app, AudioplayerActivity.PLAYLIST_FILE);
        AudioplayerActivity a = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.run();
        return a;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static View cell(AudioplayerActivity a, int i) {
        // Returns null past the last cell, which ends the loop in the first test.
        return ((RecyclerView) a.findViewById(R.id.grid)).getChildAt(i);
    }

    private static String longPress(Host host, AudioplayerActivity a, int i) throws Exception {
        cell(a, i).performLongClick();
        host.run();
        // The long press must have opened a dialog; its message is returned for comparison.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startExpandsTheShippedPlaylistAndLoadsItNextTime() throws Exception {
        Host host = new Host();
        List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles));
        // The same Host serves both launches. The first launch expands the shipped playlist and
        // records SAVED; the second finds it and records FRESH. Both must show the same titles.
        for (PlaylistStatus status : new PlaylistStatus[] { PlaylistStatus.SAVED, PlaylistStatus.FRESH }) {
            AudioplayerActivity a = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
            host.run();
            assertEquals(status, AudioplayerPlaylistManager.readStatus(host.app));
            assertEquals(a.getString(R.string.playlist_name), a.statusView.getText().toString());
            List<String> shown = new ArrayList<>();
            for (int i = 0; cell(a, i) != null; i++) {
                shown.add(((TextView) cell(a, i)).getText().toString());
            }
            assertEquals(titles, shown);
        }
    }

    @Test
    public void tapDownloadsTheTrackAndPlaysItForItsLength() throws Exception {
        Host host = new Host();
        // 5000 bytes of ASCII digits.
        files.put("/song.mp3", "0123456789".repeat(500).getBytes());
        AudioplayerActivity a = start(host, "song.mp3");
        cell(a, 0).performClick();
        host.run();
        String path = a.audioCache.getItemPath(url("song.mp3"));
        assertArrayEquals(files.get("/song.mp3"), Files.readAllBytes(new File(path).toPath()));
        AudioService service = (AudioService) host.services.get(AudioService.class);
        // The player must use the downloaded file as its source and be started, with a foreground
        // notification titled by the playlist name.
        assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Test list", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(shadowOf(service).isForegroundStopped());

        // After one second of main-looper time the track has ended: the player is released and the
        // service leaves the foreground.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(service.player);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedAndRefusedDownloadsShowTheirMessage() throws Exception {
        Host host = new Host();
        files.put("/song.mp3", new byte[100]);
        // missing.mp3 is not in the map, so its download fails and the failed-download message
        // names its URL.
        AudioplayerActivity a = start(host, "missing.mp3", "song.mp3");
        cell(a, 0).performClick();
        host.run();
        assertEquals(a.getString(R.string.download_failed, url("missing.mp3")), a.statusView.getText().toString());

        // With the network gone, the cache refuses the second download and the refused message is
        // shown instead.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cell(a, 1).performClick();
        host.run();
        assertEquals(a.getString(R.string.download_refused, url("song.mp3")), a.statusView.getText().toString());
    }

    @Test
    public void longPressShowsTheTagOrTitleAndPath() throws Exception {
        Host host = new Host();
        // 1000 bytes followed by a tag whose widths add up to 3+30+30+30+4+31 = 128, with
        // space-padded fields that TrackInfo trims.
        files.put("/tagged.mp3", ("0123456789".repeat(100) + String.format("%-3s%-30s%-30s%-30s%-4s%-31s",
                "TAG", "Tag title", "Some artist", "Some album", "1999", "A comment")).getBytes());
        // All zero bytes, so there is no TAG marker and only the title and path are shown.
        files.put("/plain.mp3", new byte[1000]);
        files.put("/gone.mp3", new byte[1000]);
        AudioplayerActivity a = start(host, "tagged.mp3", "plain.mp3", "gone.mp3", "away.mp3");
        // Downloads the first three tracks; away.mp3 is never fetched.
        for (int i = 0; i < 3; i++) {
            cell(a, i).performClick();
        }
        host.run();

        // The first line is the playlist title, not the tag's title. Artist, album and year come
        // from the tag, and the URL comes last.
        assertEquals("tagged\nSome artist\nSome album\n1999\n" + url("tagged.mp3"), longPress(host, a, 0));
        assertEquals("plain\n" + url("plain.mp3"), longPress(host, a, 1));
        // A track that was never downloaded still shows its title and URL.
        assertEquals("away\n" + url("away.mp3"), longPress(host, a, 3));

        // With the downloaded file deleted, the tag read fails, so a toast is shown instead of a
        // dialog.
        assertTrue(new File(a.audioCache.getItemPath(url("gone.mp3"))).delete());
        cell(a, 2).performLongClick();
        host.run();
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    public void wideGridGetsMoreColumnsUntilTheSettingsScreenTurnsThatOff() throws Exception {
        Host host = new Host();
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.run();
        AudioplayerActivity a = controller.get();
        // Default column count from resources; the 1200dp-wide configuration must raise the grid
        // above it.
        int columns = a.getResources().getInteger(R.integer.grid_span_count);
        assertTrue(a.layoutManager.getSpanCount() > columns);
        // Attached again, the grid counts its columns from the default once more.
        RecyclerView grid = a.findViewById(R.id.grid);
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        // Idling lets the reattached grid lay out and count its columns again.
        shadowOf(getMainLooper()).idle();
        assertEquals(a.layoutManager.computeSpanCount(columns), a.layoutManager.getSpanCount());

        // Choosing the options menu must start SettingsActivity, which is then built from that
        // same intent.
        assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        TextView title = settings.findViewById(android.R.id.title);
        assertEquals(a.getString(R.string.pref_adaptive_columns_title), title.getText().toString());
        // The title may take more than one line, so a long preference title wraps.
        assertTrue(title.getMaxLines() > 1);
        View row = title;
        // Walks up from the title to the row that is the list's direct child, since that row takes
        // the click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Clicking the row turns the adaptive-columns preference off.
        assertFalse(DisplayUtils.useAdaptiveColumns(a));

        controller.pause().resume();
        // After pause and resume, with the preference off, the grid is back to the default count.
        assertEquals(columns, a.layoutManager.getSpanCount());
    }
}
