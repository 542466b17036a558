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
 * IntentService runs each queued intent one at a time on a single worker thread. Status is
 * mirrored into SharedPreferences so that other components can read it through the static helpers
 * without holding this service.
 */
public class PlaylistManager extends IntentService {
	
	// -------------------------------------------------------------------------
	// PlaylistManager Service: handles the loading, saving and expanding of
	// playlists.
	// -------------------------------------------------------------------------
	
	static final String INTENT_EXT = "com.sampleuser.kq1570.Audioplayer_1605491646_3e618b37d4.PlaylistManager";
	/**
	 * getStatus and saveStatus must use this same preferences name, or readers will only ever see
	 * UNKNOWN.
	 */
	private static final String PREFS_NAME = INTENT_EXT;
	
	// The currently loaded/expanded playlist
	private static Playlist currentPlaylist;
	// Helper class for loading and saving playlists
	private volatile Playlist.PlaylistStore loader;
	// Helper class for expanding playlists
	private volatile Playlist.PlaylistBuilder expander;
		
	// Operational status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// LocalBroadcastManager for broadcasting messages back to owner
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This is set on the main thread in onStartCommand and read on the worker thread, hence
	 * volatile. Nothing here resets it to false, so it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	public PlaylistManager() {
		super("Audioplayer_1605491646_3e618b37d4_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a saved file of any age is
	 * accepted. Intents that lack the extra get CACHE_EXPIRY_MILLISECS instead.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}
	
	// Load playlist item data from persistent storage
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Find out if the file we are loading is stale or not
				long now = System.currentTimeMillis();
				// The clock is read before loading, so the age does not include time spent reading
				// the file.
				loader.load(this, fileName);
				// If the store was cancelled or failed, null is returned; a failed store gives
				// ERROR_LOADING, and onHandleIntent then checks for cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, a timestamp 90,000,000 ms before now gives an age of
					// 90,000,000, which is over the one-day default. A negative age means the
					// timestamp lies in the future.
					long age = (now - loader.timestamp);
					// If we've set a maximum age for the playlist file and it is older (or
					// "younger", which shouldn't happen and is probably an error) than that, 
					// just return null as if we didn't even try to load it.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// The null return makes onHandleIntent broadcast PLAYLIST_NOT_LOADED
						// carrying STALE.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before onHandleIntent makes it current
					// and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(statusPrefs != null) {
			if(statusPrefs.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(statusPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));												
			}
		}
		
		return status;
	}
	
	// Service action intent constants (these trigger something to happen when the service is
	// launched).
	
	private static final String ACTION_PREFIX = INTENT_EXT + ".action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	// Broadcast action intent constants (these tell our owner(s) that in-progress load or
	// expand threads have finished).
	
	private static final String BCAST_PREFIX = INTENT_EXT + ".broadcast.";
	// Successful load or expand
	static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	// Unsuccessful load
	static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	// Other errors or exceptions while loading or expanding
	static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

	/**
	 * ACTION_PREFIX and BCAST_PREFIX both start with this, so one prefix matches every action and
	 * broadcast.
	 */
	public static String getActionPrefix() { return INTENT_EXT + "."; }
	
	// Intent extra constants (these contain information that we need in order to perform the
	// requested action).
	
	private static final String EXTRA_PREFIX = "com.sampleuser.kq1570.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// SharedPreferences constants
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This is the default max age for load intents
	 * without the extra.
	 */
	private static final long CACHE_EXPIRY_MILLISECS = 24L * 60L * 60L * 1000L;

	/**
	 * These helpers read the persisted status, not the instance field, so they work without a
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistManager.getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistManager.getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) return true;
		return false;
	}

	/**
	 * The playlist is static so it outlives each service instance, which IntentService stops once
	 * its queue is empty.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so its write can finish. Loads and expands are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isAdding() || expander.isBuilding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOADING is persisted before any work, so isLoadingOrExpanding reports true during
			// the load.
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, CACHE_EXPIRY_MILLISECS);
				if(fileName != null && !"".equals(fileName)) {

					Playlist playlist = loadPlaylist(fileName, maxAge);
						
					// Loading or expanding was cancelled
					if (cancelled == true || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true)) {
						// A cancelled load reports CANCELLED_LOADING through BCAST_ERROR rather
						// than PLAYLIST_NOT_LOADED. The expander is checked too, because one
						// cancel flags both.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					
					if (playlist != null) {
						// If a playlist was loaded then broadcast a PLAYLIST_LOADED intent
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers that
							// call getCurrentPlaylist see it.
							setCurrentPlaylist(playlist);
							bcastIntent.putExtra(EXTRA_FILENAME, fileName);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				
				} else {
					// Reached for a null or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = getCurrentPlaylist();
				if (original != null) {
					String playlistId = original.id; // in case we get cancelled
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null file name still reads the flag; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist playlist = null;
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(original.id, original.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the playlist metadata from our current playlist
								expander.description = original.description;
								expander.artwork = original.artwork;
								expander.author = original.author;
								expander.language = original.language;					
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Expanding was cancelled
					if ((expander != null && expander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						// If the playlist was expanded then broadcast a PLAYLIST_EXPANDED intent
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist before it replaces the original
						// as current.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						// Saving runs on this same thread after the EXPANDED broadcast, moving
						// status on to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or a missing name yields
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Save playlist item data to persistent storage
	private void savePlaylist(Playlist playlist, String fileName) {
		// don't try saving null playlists or null/empty filenames
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// save
		setStatus(PlaylistStatus.SAVING);
		// A new store replaces loader, so a later cancel or onDestroy acts on this save.
		loader = new Playlist.PlaylistStore(playlist); 
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	// Broadcast to our owner that PlaylistManager has saved a playlist to persistent storage
	private void broadcastPlaylistSaved(String fileName) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(bcastIntent);
	}
	
	/**
	 * Every status change should go through here so the field and the persisted copy agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_KEY_STATUS, newStatus);
	}
	
	// Save loading or expanding status to persistent storage
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	// Broadcast to our owner that PlaylistManager has encountered some kind of problem
	private void broadcastError(String fileName, String playlistId) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This uses the current status field, so callers set the status before calling.
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		/*
		 * If we are cancelling loading, saving or expanding...
		 */
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind running work.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED; // kill the loader running thread				
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
