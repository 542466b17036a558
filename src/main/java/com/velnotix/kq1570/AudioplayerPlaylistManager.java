/*
 * LOAD reads a saved playlist through a PlaylistStore and checks its age. EXPAND rebuilds the last
 * playlist's tracks from four resource string arrays and can go on to save them. SAVE writes
 * lastPlaylist to a file. Each outcome goes out as a local broadcast, and lastPlaylist is updated
 * before a success broadcast so receivers can fetch it. CANCEL acts in onStartCommand on the main
 * thread by flagging the store, the builder and the cancelled field, which the worker checks after
 * its long steps. AudioService is told of every playlist loaded or expanded.
 */
package com.velnotix.kq1570;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread. The current status is
 * mirrored to SharedPreferences so that other components can read it through readStatus without
 * binding to the service.
 */
public class AudioplayerPlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.velnotix.kq1570.Audioplayer_1605506410_739f69c35a.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.velnotix.kq1570.Audioplayer_1605506410_739f69c35a.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.velnotix.kq1570.Audioplayer_1605506410_739f69c35a.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.velnotix.kq1570.Audioplayer_1605506410_739f69c35a.PlaylistManager.action.CANCEL";

    /**
     * The extras use this prefix, which differs from the prefix of the actions, so senders must
     * use the constants below.
     */
    public static final String EXTRA_PREFIX = "com.velnotix.kq1570.PlaylistManager.";
    /**
     * 86,400,000 ms. This is the LOAD max age when the intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Must be a long. getLongExtra returns the default when the extra holds another type, such as
     * an int.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String ACTION_PLAYLIST_LOADED =
            "com.velnotix.kq1570.Audioplayer_1605506410_739f69c35a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.velnotix.kq1570.Audioplayer_1605506410_739f69c35a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_SAVED =
            "com.velnotix.kq1570.Audioplayer_1605506410_739f69c35a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.velnotix.kq1570.Audioplayer_1605506410_739f69c35a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_ERROR =
            "com.velnotix.kq1570.Audioplayer_1605506410_739f69c35a.PlaylistManager.broadcast.ERROR";

    /**
     * The SharedPreferences file name. Both getPref methods open it, so the service and outside
     * callers share one store.
     */
    public static final String PREFERENCE = "com.velnotix.kq1570.Audioplayer_1605506410_739f69c35a.PlaylistManager";

    /**
     * The key under which setStatus stores the status name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance. It is shared by LOAD, EXPAND, SAVE and
     * getLastPlaylist.
     */
    private static Playlist lastPlaylist = null;

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load and every save, and kept after the work ends.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Set only by EXPAND.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set in onCreate, before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Nothing in this class resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled = false;

    public AudioplayerPlaylistManager() {
        // The name given to the worker thread.
        super(AudioplayerPlaylistManager.class.getSimpleName());
    }

    /**
     * broadcastError reads the field, so set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus result) {
        // The field is set first, then the status is stored for readStatus.
        status = result;
        putStatus(PREF_STATUS, result);
    }

    private void putStatus(String prefName, PlaylistStatus result) {
        SharedPreferences pref = getPref();
        // Without preferences or an editor the status is still held in the field; only the stored
        // copy is skipped.
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(prefName, result.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows goes out.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish, any other store work is cancelled
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // A builder still running or pending is cancelled whatever the status is.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        // IntentService's onDestroy ends the worker's looper.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, which lets a
            // cancel reach a load or build already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first, so the worker sees the cancel even when no store or
                // builder exists yet.
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // stopSelf without a start id asks the system to stop the service, which leads to
                // onDestroy.
                this.stopSelf();
            }
        }

        // CANCEL is still queued here; onHandleIntent ignores it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any file work, so isLoading reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which disables the staleness check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);

                // A null or empty filename gives ERROR_LOADING; a null name is left out of the
                // error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns because a cancel can arrive from the main
                    // thread while it runs.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        // A cancel outranks the load's result: even a playlist that was read is
                        // dropped here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null playlist may mean NOT_FOUND, STALE or ERROR_LOADING; receivers get
                    // the reason in EXTRA_STATUS.
                    if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers calling getLastPlaylist already
                            // see it.
                            lastPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get the id; the playlist itself comes from
                            // getLastPlaylist.
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // isLoading, isExpanding and isSaving all report true while the status is
                // EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Stays null unless the build finishes, and null leads to ERROR_EXPANDING below.
                Playlist expandedPlaylist = null;

                // Expands whatever LOAD or setLastPlaylist left. With nothing loaded, the result
                // is ERROR_EXPANDING and the error carries no playlist id.
                final Playlist pl = lastPlaylist;

                if (pl != null) {
                    // All four ids are expected. A missing one defaults to 0, which getStringArray
                    // cannot resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This check comes before the build. Because the flag is never cleared, every
                    // later EXPAND handled by this instance stops here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                // Kept in a field so that a cancel or onDestroy can stop it
                                // mid-build.
                                this.builder = new Playlist.PlaylistBuilder(pl.id, pl.name);

                                if (this.builder != null) {
                                    String[] trackFiles = res.getStringArray(filesResId);
                                    String[] trackTitles = res.getStringArray(titlesResId);
                                    String[] trackDescrs = res.getStringArray(descrsResId);
                                    String[] trackTypes = res.getStringArray(typesResId);

                                    // The builder receives only id and name, so the album
                                    // metadata is copied over from the loaded playlist.
                                    this.builder.mediaId = pl.mediaId;
                                    this.builder.albumTitle = pl.albumTitle;
                                    this.builder.author = pl.author;
                                    this.builder.artwork = pl.artwork;

                                    expandedPlaylist = this.builder.addTracks(trackFiles, trackTitles,
                                            trackDescrs, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after the build because a cancel from the main thread may have
                    // interrupted it.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before the broadcast, so its
                            // notification title matches what the grid shows.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting so receivers and a later SAVE use
                                // the expanded playlist.
                                lastPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // Runs in the same worker call, so the status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            if (savePlaylist) {
                                // This runs after the EXPANDED broadcast, so receivers see the
                                // expansion before the save result.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // Reached when the build produced nothing, for example when
                            // getResources returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, pl.id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no playlist there is no id to send.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Stored here even though savePlaylist sets SAVING again, so the status changes
                // before the filename is checked.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever lastPlaylist holds. A null playlist or a missing filename gives
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        // A fresh store for each load, published in the field so that cancel and onDestroy can
        // reach it.
        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                // The start time is taken before loading, so the age is measured from when this
                // request began.
                final long startTime = System.currentTimeMillis();
                // A FileNotFoundException from load gives NOT_FOUND; any other IOException gives
                // ERROR_LOADING.
                store.load(this, filename);

                // A cancelled store leaves pl null and the status unchanged; a failed one gives
                // ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: maxAge 86,400,000 and elapsed 90,000,000 gives STALE. A store
                    // timestamp later than startTime also gives STALE.
                    final long elapsed = startTime - store.timestamp;
                    // a non-positive maxAge disables the staleness check
                    if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only when it is fresh; a STALE store leaves pl
                        // null.
                        pl = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told at once, so its notification title comes from this
                        // playlist.
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    static Intent createLoadIntent(Context c, String filename) {
        // Names this class explicitly, so the intent reaches this service and no other.
        Intent intent = new Intent(ACTION_LOAD, null, c, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means this load never reports STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Requires a playlist and a non-empty filename; otherwise it sets ERROR_SAVING and sends an
     * error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store while the status is SAVING keeps onDestroy from cancelling this
            // save.
            store = new Playlist.PlaylistStore(pl);

            if (store != null) {
                try {
                    store.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver calling readStatus sees
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here, and in that case the error broadcast leaves it out.
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Filename and playlist id are added only when non-null. EXTRA_STATUS comes from the current
     * status field.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();

        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);

    }

    /**
     * For callers outside the service. It uses the same preference file, so readStatus sees what
     * setStatus wrote.
     */
    static private SharedPreferences getPref(ContextWrapper context) {
        // Accepts any ContextWrapper, such as an Activity or a Service.
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }

    private SharedPreferences getPref() {
        return getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }

    public static String getPrefix() {
        return PREFERENCE + ".";
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
        // Returns UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = getPref(c);

        if (pref != null && pref.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException on an unknown name, so renaming a
            // PlaylistStatus constant breaks reading values already stored.
            status = PlaylistStatus.valueOf(pref.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist pl) {
        lastPlaylist = pl;
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING also counts as saving here.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
