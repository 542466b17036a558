/*
 * On creation it registers for playlist and cache broadcasts, starts and binds the cache service,
 * and asks the playlist manager to load the saved playlist. A NOT_LOADED reply makes it expand the
 * built-in playlist from resources instead; LOADED or EXPANDED fills the grid. A tap resolves the
 * track through TrackResolver and starts AudioService. A long press reads the cached file's tag
 * with TrackInfoReader, or for an uncached item posts a task; both end in dialog 2. The info
 * fields are shared state: each path sets all of them before buildInfoText joins them.
 */
package com.velnotix.kq1570;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The launcher: shows the tracks of the playlist in a grid, plays a tapped track and shows the tag
 * of a long-pressed one. Its listeners are the nested classes below, which reach it through its
 * fields and static methods.
 */
public class AudioplayerActivity extends Activity {

    /**
     * The same name is given to LOAD and to the expand-and-save, so the playlist saved here is the
     * one loaded on the next launch.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Sent with setCurrentFile each time the cache service connects.
     */
    static final String CACHE_FILE = "audio_cache";

    /**
     * PlayListener sets it for some error codes, and showLastError shows it. It is kept until it
     * is replaced.
     */
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    String infoText;
    boolean trackInfoShown;
    /**
     * Holds the running tag reader until the info is shown.
     */
    TrackInfoReader trackInfoReader;

    /**
     * Null until the service connection is made, and again after the connection is lost.
     */
    AudioCacheInterface audioCache;
    TextView statusView;
    ColumnGridLayoutManager layoutManager;
    final TrackAdapter adapter = new TrackAdapter();
    final Handler handler = new Handler();

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be the cache service's ServiceBinder; the unchecked cast
            // depends on that.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Every new connection selects the cache file again.
            audioCache.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                    || AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Both actions leave the playlist in getLastPlaylist, so a single call shows
                // either one.
                showPlaylist(AudioplayerPlaylistManager.getLastPlaylist());
            } else if (AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // Whatever reason EXTRA_STATUS gives, the activity falls back to expanding the
                // built-in playlist.
                expandPlaylist();
            } else if (AudioplayerPlaylistManager.ACTION_ERROR.equals(action)) {
                statusView.setText(R.string.playlist_error);
            } else {
                // The audio cache reported an error, after the resolver of a track heard of it.
                showLastError();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        statusView = findViewById(R.id.status);
        final RecyclerView grid = findViewById(R.id.grid);
        layoutManager = new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_span_count));
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(adapter);

        final IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_ERROR);
        // The cache's error action ends up in the receiver's last branch.
        filter.addAction("com.example.kq1570.AudioCache.broadcast.ERROR");
        // Senders add CATEGORY_DEFAULT, and an intent matches a filter only if the filter lists
        // every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy.
        startService(new Intent("com.example.kq1570.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The reply comes back through the receiver registered above; a local broadcast sent
        // before registration would be lost.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    /**
     * The columns are computed again, as the setting may have changed on the settings screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        layoutManager.setSpanCount(layoutManager.computeSpanCount(getResources().getInteger(R.integer.grid_span_count)));
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before unbinding, so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    /**
     * With no saved playlist, the shipped one is expanded from the resource arrays and saved.
     */
    void expandPlaylist() {
        // EXPAND expands whatever lastPlaylist holds and reports an error when it is null, so an
        // empty playlist with the shipped id and name is set first.
        AudioplayerPlaylistManager.setLastPlaylist(new Playlist.PlaylistBuilder(
                getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
        final Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null,
                this, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Saving writes the expanded playlist to PLAYLIST_FILE, where the next LOAD finds it.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    void showPlaylist(Playlist playlist) {
        statusView.setText(playlist.name);
        // The adapter takes the playlist's own list; no copy is made.
        adapter.tracks = playlist.tracks;
        adapter.notifyDataSetChanged();
    }

    void showLastError() {
        if (lastErrorMessage != null) {
            statusView.setText(lastErrorMessage);
        }
    }

    void play(AudioItem item) {
        // The listener keeps the item, so onResolved can give the notification the track's title.
        new TrackResolver(this, audioCache).resolve(item, new PlayListener(this, item));
        // If resolve reports an error before it returns, that error shows here; otherwise this
        // shows the message kept earlier, if there is one.
        showLastError();
    }

    /**
     * Dialog 3 shows while the tag of a cached track is read; dialog 2 then shows what is known.
     */
    void showTrackInfo(AudioItem item) {
        // The progress dialog shows first; each path below removes it.
        showDialog(3);
        // item.path is the cache key. Only a cached item has a local file whose tag can be read.
        if (audioCache.isItemCached(item.path)) {
            trackInfoReader = new TrackInfoReader(new TagInfoListener(this, item), new InfoFailureTask(this));
            trackInfoReader.execute(audioCache.getItemPath(item.path));
        } else {
            // Posted to the main thread's queue, so it runs after this method has returned.
            handler.post(new UncachedInfoTask(this, item));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs only when an id is shown with no dialog built for it, which is why
        // the message is read from infoText at that moment.
        if (id == 2) {
            return new AlertDialog.Builder(this).setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            return new ProgressDialog(this);
        }
        return super.onCreateDialog(id);
    }

    /**
     * AudioService plays track.path; the item supplies only the title for its notification.
     */
    static void playTrack(AudioplayerActivity activity, AudioItem item, ResolvedTrack track) {
        final Intent intent = new Intent(activity, AudioService.class);
        intent.putExtra(AudioService.EXTRA_PATH, track.path);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        activity.startService(intent);
    }

    /**
     * The info text: a line for each field that is known.
     */
    static void buildInfoText(AudioplayerActivity activity) {
        // Example: title "Song", artist "", album "Alb" and every other field null give
        // "Song\nAlb".
        final StringBuilder text = new StringBuilder();
        for (String field : new String[] { activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoYear, activity.infoComment, activity.infoPath }) {
            if (field != null && field.length() > 0) {
                // A newline goes only between fields, never before the first one.
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        activity.infoText = text.toString();
    }

    /**
     * Drops the info dialog built for an earlier track, so that dialog 2 is built with the new text.
     */
    static void removeInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    static void forgetTrackInfoReader(AudioplayerActivity activity) {
        activity.trackInfoReader = null;
    }

    /**
     * A static nested class, so it holds the activity only through the field it is given.
     */
    static final class PlayListener implements TrackResolver.Listener {
        final AudioplayerActivity activity;
        final AudioItem audioItem;

        PlayListener(AudioplayerActivity activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResolved(ResolvedTrack track) {
            // Hands the resolved track back together with the item it was requested for.
            AudioplayerActivity.playTrack(this.activity, this.audioItem, track);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 keep the message; any other error code is dropped.
            if (code == -3 || code == -1) {
                this.activity.lastErrorMessage = message;
            }
        }
    }

    static final class TagInfoListener implements TrackInfoListener {
        final AudioplayerActivity activity;
        final AudioItem audioItem;

        TagInfoListener(AudioplayerActivity activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown at the end.
            this.activity.removeDialog(3);
            AudioplayerActivity.removeInfoDialog(this.activity);
            this.activity.infoTitle = this.audioItem.title;
            // A null trackInfo leaves artist, album and year as empty strings, never null.
            if (trackInfo != null) {
                // These may be null; buildInfoText skips null fields as well as empty ones.
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoYear = trackInfo.year;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoYear = "";
            }
            // The comment is always cleared; title and path always come from the item.
            this.activity.infoComment = "";
            this.activity.infoPath = this.audioItem.path;
            AudioplayerActivity.buildInfoText(this.activity);
            // Every info field is set before showDialog(2) is called.
            this.activity.trackInfoShown = true;
            // The reader is dropped before the dialog is shown.
            AudioplayerActivity.forgetTrackInfoReader(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Runs on the main thread through handler.post, and fills in the info fields for a track that
     * has no cached file.
     */
    static final class UncachedInfoTask implements Runnable {
        final AudioplayerActivity activity;
        final AudioItem audioItem;

        UncachedInfoTask(AudioplayerActivity activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // This runs the same steps as the track-info listener, but without track info: only the
            // title and path are filled and the other fields are blanked.
            this.activity.removeDialog(3);
            AudioplayerActivity.removeInfoDialog(this.activity);
            // The reader is cleared earlier here than in the listener; in both paths it happens
            // before showDialog(2).
            AudioplayerActivity.forgetTrackInfoReader(this.activity);
            this.activity.infoTitle = this.audioItem.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.audioItem.path;
            AudioplayerActivity.buildInfoText(this.activity);
            this.activity.trackInfoShown = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * TrackInfoReader's failure callback. It removes the progress dialog and shows a toast; the
     * info fields and trackInfoReader stay as they were.
     */
    static final class InfoFailureTask implements Runnable {
        final AudioplayerActivity activity;

        InfoFailureTask(AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One title a cell: a tap plays the track, a long press shows its tag.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        /**
         * Empty until showPlaylist replaces it, so the grid starts with no cells.
         */
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The holder keeps its bound item, so its click handlers act on that track; rebinding
            // during a scroll replaces it.
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        AudioItem item;

        TrackHolder(View view) {
            super(view);
            // Set once for each holder and reused whenever the holder is bound again.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            play(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
