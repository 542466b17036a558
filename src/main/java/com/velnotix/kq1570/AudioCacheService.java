/*
 * Keeps one audio cache map per cache file, starts downloads of items into it, and has separate
 * saver and loader services write and read each map. Commands arrive through onStartCommand or the
 * interface methods on a bound instance; downloads, saves and loads run in other services, which
 * report back through local broadcasts to the four inner receivers. Those receivers update
 * currentMap, clear the guards savingFile and loadingFile, and re-broadcast results under
 * AudioCache actions. A map is handed to a saver by registering it in the static cacheMaps
 * registry under its filename and passing only that filename. A started download counts in
 * activeDownloads and in pendingDownloads until its final event, and when the count drops to zero,
 * unsaved changes are saved and the foreground notification is removed.
 */
package com.velnotix.kq1570;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, whose clients call the interface methods directly, and as a
 * started service driven by intent actions; every item query or update is delegated to currentMap.
 */
public class AudioCacheService extends Service implements AudioCacheInterface
{
	/**
	 * Capacity given to each AudioCacheMap this class creates, whether in the field initializer,
	 * in switchToFile or in onCreate.
	 */
	static int defaultCapacity()
	{
		return 1024;
	}

	/**
	 * URIs whose downloads this instance started, or saw a DOWNLOADING event for, and that have
	 * not yet ended; it is null rather than empty when nothing is pending, so every reader checks
	 * for null first.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	/**
	 * Counts downloads that started the foreground notification; it is raised only in
	 * startForegroundNotification and lowered when a tracked download ends, clamped at zero. With
	 * two downloads started it is 2; the first DOWNLOADED brings it to 1 and the service stays in
	 * the foreground; the second brings it to 0, which triggers saveIfChanged and
	 * stopForeground(true).
	 */
	private int activeDownloads;

	/**
	 * Every download uses the same notification id, so repeated calls keep one foreground
	 * notification and only the counter grows.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Static, so registered maps stay reachable after this instance is destroyed; it is created
	 * lazily on the first registration with a usable name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null map removes the entry for filename; a null or empty filename is ignored entirely.
	 */
	public static void registerMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(filename, map);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything has been registered, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap getMap(String filename)
	{
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps != null)
			{
				map = cacheMaps.get(filename);
			}
		}
		return map;
	}

	/**
	 * Stores a per-file flag in the private preferences "AudioCacheService"; mergeAndDeleteCache
	 * reads it back and makes no further merge request for that name. apply() writes the flag in
	 * the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Turns deletion results reported by a map into a DELETED broadcast, or into an ERROR
	 * broadcast carrying a localized message that names the file.
	 */
	private final AudioCacheMap.ItemListener mapListener = new AudioCacheMap.ItemListener()
	{
		@Override
		public final void onFileDeleted(String from_uri, String filename, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(from_uri, filename);
			}
			else
			{
				broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};

	/**
	 * The map that every interface method acts on. switchToFile and a merge load replace it, and
	 * onDestroy sets it to null, which is why each delegating method checks it.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), mapListener);

	/**
	 * Each item status change stamps lastChangeTime, which makes hasUnsavedChanges true, then
	 * broadcasts STATUS_CHANGE with the status name and URI and finally forwards the change to
	 * listener when one is set.
	 */
	private final StatusListener statusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String from_uri, CacheItem.ItemStatus status)
		{
			// The change time is stamped before anything is sent, so a save requested by a
			// receiver of this broadcast already sees the change.
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.example.kq1570.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.kq1570.extra.STATUS", status.name());
			intent.putExtra("com.example.kq1570.extra.FILE", from_uri);
			broadcaster.sendBroadcast(intent);
			if (listener != null)
			{
				listener.onStatusChanged(from_uri, status);
			}
		}
	};

	/**
	 * All three values are milliseconds from System.currentTimeMillis(). lastSaveTime only ever
	 * takes the value of saveStartTime, and only when a SAVED receipt arrives for savingFile.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * The set is created lazily, and adding a URI that is already present leaves a single entry.
	 */
	private void addPendingDownload(String from_uri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(from_uri);
	}

	/**
	 * Makes filename's map the current one. With no registered map, a fresh empty map, or with
	 * loadCache true the current map with the items gathered so far, is registered at once and a
	 * load is started; its contents arrive later through the LOADED broadcast. With a registered
	 * map and loadCache true, items gathered in the previous current map are merged into it first.
	 */
	private void switchToFile(String filename, boolean loadCache)
	{
		final AudioCacheMap map = getMap(filename);
		if (map == null)
		{
			// With loadCache false, or no current map, the new file starts from an empty map;
			// otherwise the current map, with its items, is registered under the new name.
			if (!loadCache || currentMap == null)
			{
				currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
			}
			// The status listener is attached here so that changes to this map mark the cache as
			// unsaved.
			currentMap.statusListener = statusListener;
			registerMap(filename, currentMap);
			loadCache(filename);
		}
		else
		{
			map.itemListener = mapListener;
			map.statusListener = statusListener;
			// The identity check stops a map from being merged into itself when it is already
			// current.
			if (loadCache && currentMap != null && map != currentMap)
			{
				map.mergeFrom(currentMap);
			}
			currentMap = map;
		}
		// currentFile is set last; the loader and downloader receivers compare incoming filenames
		// against it.
		currentFile = filename;
	}

	/**
	 * Name of the file whose save is running, or "" when no save is running; startSaver refuses to
	 * start a second save of that same name, and only saver receipts naming it are acted on.
	 */
	private String savingFile;
	/**
	 * A non-empty value names a load that the saver receiver starts once the running save ends,
	 * whichever of its three outcomes arrives.
	 */
	private String pendingLoadFile = "";
	/**
	 * Name of the file whose plain load is running, or ""; loadCache skips a repeat request for
	 * it, and only loader receipts naming it are acted on.
	 */
	private String loadingFile;

	/**
	 * The map is registered under filename before the intent is sent, because only the filename
	 * travels in the intent. Starting a save for a different file while one runs replaces
	 * savingFile, so receipts for the earlier save no longer match and are ignored.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile))
		{
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			registerMap(filename, map);
			intent.putExtra("com.example.kq1570.extra.FILENAME", filename);
			savingFile = filename;
			// Stamped at start rather than on completion, so that changes made while the saver
			// runs still count as unsaved.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Saves the current map under currentFile only when a change is newer than the last confirmed
	 * save; startSaver's own guards still apply.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFile, currentMap);
		}
	}

	/**
	 * Both times are in milliseconds. A change at 1000 and a confirmed save started at 1200 give
	 * false; a later change at 1300 gives true again.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and reused; values set on it for one notification, such as the content text or
	 * the progress, carry over to later builds until they are set again. The "audio_cache" channel
	 * it names is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * A request for the file already loading is dropped, so repeated LOAD_CACHE intents start only
	 * one loader. Once the loader is started, a deferred load naming the same file is cleared so
	 * it does not run a second time.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFile))
			{
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.kq1570.extra.FILENAME", filename);
				loadingFile = filename;
				startService(intent);
				if (filename.equals(pendingLoadFile))
				{
					pendingLoadFile = "";
				}
			}
		}
	}

	/**
	 * Handles the three outcomes of a save. Each matching outcome clears savingFile and starts any
	 * deferred load; only SAVED advances lastSaveTime and re-broadcasts SAVED, while CANCELLED and
	 * ERROR become the service's own CANCELLED or generic ERROR broadcast. Receipts for any other
	 * filename are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.kq1570.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.kq1570.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					// The save time is taken when the saver was started, so a change made while
					// it ran is still unsaved.
					lastSaveTime = saveStartTime;
					final Intent i = new Intent();
					i.setAction("com.example.kq1570.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.example.kq1570.extra.FILENAME", filename);
					broadcaster.sendBroadcast(i);
					// Clearing the guard lets a later startSaver call for the same file run again.
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			else if ("com.example.kq1570.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.kq1570.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			else if ("com.example.kq1570.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.kq1570.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. A LOADED merge load folds currentMap's items into the map the loader
	 * registered for another file, makes that map current under currentFile, then deletes the
	 * source file and forgets it. A LOADED plain load is applied only while its file is still
	 * current. Merge loads never set loadingFile, so they leave that guard alone.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.kq1570.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.kq1570.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.example.kq1570.extra.MERGE_AND_DELETE", false))
					{
						boolean merged = false;
						// The current file is never merged into itself; otherwise it would be
						// deleted and marked not found right after merging.
						if (filename.length() > 0 && !filename.equals(currentFile))
						{
							final AudioCacheMap map = getMap(filename);
							if (map != null)
							{
								if (map != null)
								{
									map.itemListener = mapListener;
									map.statusListener = statusListener;
									if (map != currentMap && currentMap != null)
									{
										map.mergeFrom(currentMap);
									}
									currentMap = map;
									// The merged map is registered under currentFile, because its
									// contents now belong to the current file; the entry for the
									// source name is removed further down.
									registerMap(currentFile, currentMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory, and the deletion runs asynchronously through
								// FileDeleteTask.
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onDeleteResult(boolean success)
										{
											// the result of deleting the merged file is not used
										}
									}).execute(path);
								}
								// Marking the name stops mergeAndDeleteCache from asking the
								// loader to merge this file again.
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}
								merged = true;
							}
						}
						if (merged)
						{
							// Merged items have not been written anywhere yet, so stamping a
							// change makes the next saveIfChanged save them under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A plain load is applied only if its file is still current. A load that
						// finishes after the service has switched to another file is dropped, but
						// either way the loading guard is cleared.
						if (filename.equals(currentFile))
						{
							// If a map is registered under this name and differs from currentMap,
							// items gathered while loading are merged into it before it becomes
							// current.
							switchToFile(filename, true);
							if (filename.equals(pendingLoadFile))
							{
								pendingLoadFile = "";
							}
							// Loaded contents count as a change, so they are written back the next
							// time saveIfChanged runs.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						loadingFile = "";
					}
				}
			}
			else if ("com.example.kq1570.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.kq1570.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.example.kq1570.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// For a merge load a missing file is only marked, so it is not requested again;
				// for a plain load of the file being loaded, a generic error is broadcast and the
				// guard cleared.
				final String filename = intent.getStringExtra("com.example.kq1570.extra.FILENAME");
				if (intent.getBooleanExtra("com.example.kq1570.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.example.kq1570.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Errors from merge loads are dropped without any broadcast; only a plain load of
				// the file being loaded reports one.
				final String filename = intent.getStringExtra("com.example.kq1570.extra.FILENAME");
				if (!intent.getBooleanExtra("com.example.kq1570.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that belong to a cache file other than the current one. SAVED fires the autoplay intent and
	 * re-broadcasts DOWNLOADED; every outcome for a pending URI also finishes its download
	 * bookkeeping.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.kq1570.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String from_uri = intent.getStringExtra("com.example.kq1570.extra.KEY");
				if (from_uri != null && from_uri.length() > 0)
				{
					final String path = intent.getStringExtra("com.example.kq1570.extra.PATH");
					if (intent.getBooleanExtra("com.example.kq1570.extra.AUTOPLAY", false))
					{
						final PendingIntent pintent = intent.getParcelableExtra("com.example.kq1570.extra.AUTOPLAY_INTENT");
						if (pintent != null)
						{
							try
							{
								// A CanceledException means the autoplay target is gone; it is
								// swallowed, so only the playback is skipped.
								pintent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Only pending URIs lower activeDownloads, so completions this instance never
					// counted cannot unbalance the counter.
					if (isPendingDownload(from_uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from_uri, path);
						--activeDownloads;
						// The counter is clamped at zero. Unsaved changes are saved before the
						// service leaves the foreground and its notification is removed.
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(from_uri, path);
					}
				}
			}
			else if ("com.example.kq1570.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String from_uri = intent.getStringExtra("com.example.kq1570.extra.KEY");
				if (from_uri != null && from_uri.length() > 0)
				{
					if (isPendingDownload(from_uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.kq1570.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String from_uri = intent.getStringExtra("com.example.kq1570.extra.KEY");
				if (from_uri != null && from_uri.length() > 0)
				{
					if (isPendingDownload(from_uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false for a null URI or when nothing is pending.
	 */
	final boolean isPendingDownload(String from_uri)
	{
		return (pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri));
	}

	/**
	 * Handles FileDownloader events. matchesCurrent is true when the download was started for the
	 * current cache file, whose name download() sends as AUDIO_CACHE_FILENAME. Events for other
	 * files are still applied when the current map holds the same URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.example.kq1570.extra.AUDIO_CACHE_FILENAME");
			final boolean matchesCurrent = (filename != null && filename.equals(currentFile));
			if ("com.example.kq1570.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String from_uri = intent.getStringExtra("com.example.kq1570.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0)
				{
					// Marking the URI pending here means its later DOWNLOADED, CANCELLED or ERROR
					// event lowers activeDownloads.
					if (matchesCurrent || currentMap.hasItem(from_uri))
					{
						final String to_path = intent.getStringExtra("com.example.kq1570.extra.TO_PATH");
						currentMap.setItemStatus(from_uri, CacheItem.ItemStatus.DOWNLOADING);
						addPendingDownload(from_uri);
						final Intent i = new Intent();
						i.setAction("com.example.kq1570.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.example.kq1570.extra.FROM_URI", from_uri);
						i.putExtra("com.example.kq1570.extra.TO_PATH", to_path);
						broadcaster.sendBroadcast(i);
					}
				}
			}
			if ("com.example.kq1570.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String from_uri = intent.getStringExtra("com.example.kq1570.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0)
				{
					if (matchesCurrent || currentMap.hasItem(from_uri))
					{
						final String to_path = intent.getStringExtra("com.example.kq1570.extra.TO_PATH");
						// The flag is the same one deleteItem clears; it is set before the status,
						// so anything reacting to the DOWNLOADED status sees the item already
						// flagged.
						currentMap.setItemFlag(from_uri, true);
						currentMap.setItemStatus(from_uri, CacheItem.ItemStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.example.kq1570.extra.AUTOPLAY", false))
						{
							final PendingIntent pintent = intent.getParcelableExtra("com.example.kq1570.extra.AUTOPLAY_INTENT");
							if (pintent != null)
							{
								try
								{
									pintent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// The decision is taken before the URI is removed from pendingDownloads
						// just below, because removing it first would make isPendingDownload
						// return false and the counter would never drop.
						boolean decrementActiveDownloads = matchesCurrent || isPendingDownload(from_uri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from_uri, to_path);
						if (decrementActiveDownloads)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file is forwarded to AudioCacheUpdater so that
					// file's map can be updated; its result returns to AudioCacheUpdaterReceiver.
					// When the current map also holds the URI, both the update above and this
					// forwarding happen.
					if (!matchesCurrent)
					{
						final String path = intent.getStringExtra("com.example.kq1570.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && from_uri != null && !from_uri.isEmpty() && path != null && !path.isEmpty())
						{
							final Intent i = new Intent("com.example.kq1570.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								// The original extras are copied first, so the three explicit puts
								// that follow override any values with the same keys.
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.example.kq1570.extra.AUDIO_CACHE_FILENAME", filename);
							i.putExtra("com.example.kq1570.extra.KEY", from_uri);
							i.putExtra("com.example.kq1570.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}
			else if ("com.example.kq1570.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// The display name is the part of TO_PATH after the last '/', or after the last
				// '\' when there is no '/': "/data/cache/a1.mp3" gives "a1.mp3", and a path with
				// neither separator is shown whole. Byte counts are cast to int for setProgress.
				final String from_uri = intent.getStringExtra("com.example.kq1570.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0)
				{
					if (matchesCurrent || currentMap.hasItem(from_uri))
					{
						final long progress = intent.getLongExtra("com.example.kq1570.extra.PROGRESS_BYTES", 0);
						final long max = intent.getLongExtra("com.example.kq1570.extra.TOTAL_BYTES", 0);
						final String to_path = intent.getStringExtra("com.example.kq1570.extra.TO_PATH");
						String display_name = "";
						if (to_path != null)
						{
							display_name = to_path;
							int ix = display_name.lastIndexOf('/');
							if (ix < 0)
							{
								ix = display_name.lastIndexOf('\\');
							}
							if (ix >= 0)
							{
								display_name = display_name.substring(ix + 1);
							}
						}
						final Notification notification = getNotificationBuilder()
								.setContentText(display_name)
								.setProgress((int) max, (int) progress, false)
								.build();
						// Using the same id as startForeground updates the foreground notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.example.kq1570.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String from_uri = intent.getStringExtra("com.example.kq1570.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0)
				{
					// The status is always set to CANCELLED, but pending cleanup and the counter
					// change happen only for downloads this instance counted.
					if (matchesCurrent || currentMap.hasItem(from_uri))
					{
						currentMap.setItemStatus(from_uri, CacheItem.ItemStatus.CANCELLED);
						boolean decrementActiveDownloads = matchesCurrent || isPendingDownload(from_uri);
						if (decrementActiveDownloads)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(from_uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.example.kq1570.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String from_uri = intent.getStringExtra("com.example.kq1570.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0)
				{
					if (matchesCurrent || currentMap.hasItem(from_uri))
					{
						currentMap.setItemStatus(from_uri, CacheItem.ItemStatus.ERROR);
						// A specific message is re-broadcast together with the item URI; without
						// one, a generic error with an empty FILE is sent.
						final String message = intent.getStringExtra("com.example.kq1570.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							final Intent i = new Intent();
							i.setAction("com.example.kq1570.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.example.kq1570.extra.ERROR_MESSAGE", message);
							i.putExtra("com.example.kq1570.extra.FILE", from_uri);
							broadcaster.sendBroadcast(i);
						}
						else
						{
							broadcastError();
						}
						boolean decrementActiveDownloads = matchesCurrent || isPendingDownload(from_uri);
						if (decrementActiveDownloads)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(from_uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Local broadcasts stay inside this app's process, and every receiver here is registered
	 * through the same manager.
	 */
	LocalBroadcastManager broadcaster;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private AudioCacheInterface.StatusListener listener;

	@Override
	public IBinder onBind(Intent intent)
	{
		// The binder hands clients this instance, so bound clients call the interface methods on
		// it directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On Android O and later, notifications must name an existing channel; this one uses low
		// importance and is hidden on the lock screen.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already supplies a map; this only replaces a null map or the
		// shared EMPTY map, so the status listener is never attached to EMPTY.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
		{
			currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
		}
		currentMap.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.example.kq1570.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.kq1570.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.kq1570.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.kq1570.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.kq1570.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcaster.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.example.kq1570.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.kq1570.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.kq1570.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcaster.registerReceiver(saverReceiver, intentFilter);
				// A fresh receiver starts with no save in flight, so no stale guard blocks the
				// first save.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.example.kq1570.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.kq1570.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.kq1570.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.kq1570.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcaster.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.example.kq1570.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.kq1570.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.kq1570.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcaster.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered before the final saveIfChanged, so the outcome of that last save
	 * is not received by this instance; the map stays reachable through the registry entry
	 * startSaver creates. Both listeners are then detached so the map no longer calls back into
	 * the destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentMap != null)
		{
			currentMap.statusListener = null;
			currentMap.itemListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * START does nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall back to
	 * currentFile when no filename is given, and SET_ITEM is accepted but ignored.
	 * START_NOT_STICKY means the system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (!action.equals("com.example.kq1570.AudioCache.action.START"))
		{
			if (action.equals("com.example.kq1570.AudioCache.action.SAVE_CACHE"))
			{
				String filename = intent.getStringExtra("com.example.kq1570.extra.FILENAME");
				if (filename == null || filename.length() == 0)
				{
					if (currentFile != null && currentFile.length() > 0)
					{
						filename = currentFile;
					}
				}
				// With ONLY_IF_CHANGED, a change at 1000 and a save started at 1200 request
				// nothing; without the extra, a save is always requested and only startSaver's
				// guards can stop it.
				if (!intent.getBooleanExtra("com.example.kq1570.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				{
					saveFile(filename);
				}
			}
			else if (action.equals("com.example.kq1570.AudioCache.action.LOAD_CACHE"))
			{
				String filename = intent.getStringExtra("com.example.kq1570.extra.FILENAME");
				if (filename == null || filename.length() == 0)
				{
					if (currentFile != null && currentFile.length() > 0)
					{
						filename = currentFile;
					}
				}
				loadCache(filename);
			}
			else if (action.equals("com.example.kq1570.AudioCache.action.SET_ITEM"))
			{
				// nothing to do for this action
			}
			else if (action.equals("com.example.kq1570.AudioCache.action.DOWNLOAD"))
			{
				final String from_uri = intent.getStringExtra("com.example.kq1570.extra.FROM_URI");
				final boolean overwrite = intent.getBooleanExtra("com.example.kq1570.extra.OVERWRITE", false);
				final boolean autoplay = intent.getBooleanExtra("com.example.kq1570.extra.AUTOPLAY", false);
				final PendingIntent autoplay_intent = intent.getParcelableExtra("com.example.kq1570.extra.AUTOPLAY_INTENT");
				download(from_uri, overwrite, autoplay, autoplay_intent);
			}
			else if (action.equals("com.example.kq1570.AudioCache.action.DELETE"))
			{
				final String from_uri = intent.getStringExtra("com.example.kq1570.extra.FROM_URI");
				deleteItem(from_uri);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * The broadcast helpers below all add the default category, the category this class's own
	 * filters also use, and all of them send through the local broadcaster.
	 */
	final void broadcastLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.kq1570.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.kq1570.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.kq1570.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.kq1570.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from_uri, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.kq1570.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.kq1570.extra.FROM_URI", from_uri);
		intent.putExtra("com.example.kq1570.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from_uri, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.kq1570.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.kq1570.extra.FROM_URI", from_uri);
		intent.putExtra("com.example.kq1570.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String from_uri, String message)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.kq1570.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.kq1570.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.kq1570.extra.FILE", from_uri);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.kq1570.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE marks an error that is not tied to any single item.
		intent.putExtra("com.example.kq1570.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	//region "AudioCacheInterface methods"

	public final void mergeAndDeleteCache(String filename)
	{
		// Starts a loader in merge mode unless the name was marked not found or is the current
		// file; the result arrives in AudioCacheLoaderReceiver. loadingFile is not set here, so a
		// merge load can run next to a plain load.
		if (filename.length() > 0)
		{
			boolean notFound = false;
			if (filename.length() > 0)
			{
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null)
				{
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFile))
			{
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.kq1570.extra.FILENAME", filename);
				intent.putExtra("com.example.kq1570.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Switching from "a" to "b" registers a's map under "a" and starts its save, then switches
	 * with loadCache false: b gets its registered map, or a fresh map and a load. With no previous
	 * file, switching keeps the items gathered so far and merges them into what loads.
	 */
	public final void setCurrentFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (currentMap != null)
			{
				if (filename.equals(currentFile))
				{
					return;
				}
				if (currentFile == null || currentFile.length() <= 0)
				{
					switchToFile(filename, true);
					return;
				}
				registerMap(currentFile, currentMap);
				saveFile(currentFile);
			}
			switchToFile(filename, false);
		}
	}

	/**
	 * The setters below forward to currentMap and do nothing once onDestroy has cleared it.
	 */
	public final void setItemValue(String from_uri, int value)
	{
		if (currentMap != null)
		{
			currentMap.setItemValue(from_uri, value);
		}
	}

	public final void setItemValueAndStatus(String from_uri, int value, CacheItem.ItemStatus status)
	{
		if (currentMap != null)
		{
			currentMap.setItemValueAndStatus(from_uri, value, status);
		}
	}

	public final void setItemStatus(String from_uri, CacheItem.ItemStatus status)
	{
		if (currentMap != null)
		{
			currentMap.setItemStatus(from_uri, status);
		}
	}

	public final void setItemFlag(String from_uri, boolean flag)
	{
		if (currentMap != null)
		{
			currentMap.setItemFlag(from_uri, flag);
		}
	}

	/**
	 * Returns true when the URI is already pending, when a cached copy exists on disk, or when a
	 * download was started; it returns false without changing anything when there is no current
	 * map, the URI is empty, or no connection is available. The do/while(false) lets each success
	 * case leave through break.
	 */
	public final boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent intent)
	{
		boolean success = false;
		if (isPendingDownload(from_uri))
		{
			success = true;
		}
		else
		{
			if (currentMap != null && from_uri != null && from_uri.length() > 0)
			{
				do
				{
					if (!overwrite)
					{
						if (currentMap.isItemCached(from_uri))
						{
							final String path = currentMap.getItemPath(from_uri);
							// The map's record alone is not enough; the file must still exist,
							// otherwise the item is downloaded again.
							if (new File(path).exists())
							{
								currentMap.setItemStatus(from_uri, CacheItem.ItemStatus.READY);
								broadcastAlreadyInCache(from_uri, path);
								success = true;
								break;
							}
						}
					}
					if (ConnectivityChecker.isAvailable())
					{
						// The foreground notification is started before the downloader, and the
						// counter it raises is lowered by the final event for this URI.
						startForegroundNotification(getNotificationBuilder().setContentText("").build());
						currentMap.setItemStatus(from_uri, CacheItem.ItemStatus.QUEUED);
						final File file = new File(currentMap.getCacheDirectory());
						file.mkdirs();
						final String dest = currentMap.makeItemFilename(from_uri);
						// The item filename is set before TO_PATH is read, so the path sent to the
						// downloader uses the new name.
						currentMap.setItemFilename(from_uri, dest);
						final Intent i = new Intent(this, FileDownloader.class);
						i.putExtra("com.example.kq1570.extra.FROM_URI", from_uri);
						i.putExtra("com.example.kq1570.extra.TO_PATH", currentMap.getItemPath(from_uri));
						i.putExtra("com.example.kq1570.extra.ACCEPT_HEADER", "audio/*");
						i.putExtra("com.example.kq1570.extra.AUTOPLAY", autoplay);
						// The downloader echoes this name back, which lets FileDownloaderReceiver
						// tell whether the current file changed while the download ran.
						i.putExtra("com.example.kq1570.extra.AUDIO_CACHE_FILENAME", currentFile);
						i.putExtra("com.example.kq1570.extra.TIMESTAMP", System.currentTimeMillis());
						if (intent != null)
						{
							i.putExtra("com.example.kq1570.extra.AUTOPLAY_INTENT", intent);
						}
						i.putExtra("com.example.kq1570.extra.OVERWRITE", false);
						final ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
						unacceptableMIMETypes.add("text/html");
						i.putStringArrayListExtra("com.example.kq1570.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
						startService(i);
						// Marking the URI pending makes repeat requests return true at once
						// instead of starting a second download.
						addPendingDownload(from_uri);
						success = true;
						break;
					}
				} while (false);
			}
		}
		return success;
	}

	public final boolean downloadFile(String from_uri)
	{
		return download(from_uri, false, false, null);
	}

	/**
	 * Returns true whenever the item is cached and a connection is available, even if the path is
	 * empty or the deletion later fails; the outcome arrives as a DELETED or ERROR broadcast from
	 * the callback.
	 */
	public final boolean deleteItem(String from_uri)
	{
		boolean success = false;
		if (currentMap != null && from_uri != null && from_uri.length() > 0)
		{
			if (ConnectivityChecker.isAvailable())
			{
				if (currentMap.isItemCached(from_uri))
				{
					final String path = currentMap.getItemPath(from_uri);
					if (path != null && path.length() > 0)
					{
						if (new File(path).exists())
						{
							// The map is captured now so the callback updates the map the item
							// came from, even if currentMap has been replaced before the deletion
							// finishes.
							final AudioCacheMap map = currentMap;
							new FileDeleteTask(new FileDeleteTask.DeleteCallback()
							{
								@Override
								public final void onDeleteResult(boolean deleted)
								{
									if (deleted)
									{
										map.setItemFlag(from_uri, false);
										map.setItemStatus(from_uri, CacheItem.ItemStatus.READY);
										broadcastDeleted(from_uri, path);
									}
									else
									{
										broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						}
						else
						{
							// With the file already gone, the item is reset directly and no
							// broadcast is sent.
							currentMap.setItemFlag(from_uri, false);
							currentMap.setItemStatus(from_uri, CacheItem.ItemStatus.READY);
						}
					}
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Only queued or downloading items are cancelled; the outcome comes back as a FileDownloader
	 * CANCELLED event.
	 */
	public final void cancelDownload(String from_uri)
	{
		if (currentMap != null && from_uri != null && from_uri.length() > 0)
		{
			final CacheItem.ItemStatus status = currentMap.getItemStatus(from_uri);
			if (status == CacheItem.ItemStatus.QUEUED
					|| status == CacheItem.ItemStatus.DOWNLOADING)
			{
				final Intent intent = new Intent("com.example.kq1570.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.example.kq1570.extra.FROM_URI", from_uri);
				intent.putExtra("com.example.kq1570.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.example.kq1570.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * The getters below return neutral defaults, such as an empty item, false or "", when there is
	 * no current map.
	 */
	public final CacheItem getItem(String from_uri)
	{
		return (currentMap != null) ? currentMap.getItem(from_uri) : CacheItem.empty();
	}

	public final boolean hasItem(String from_uri)
	{
		return (currentMap != null && currentMap.hasItem(from_uri));
	}

	public final boolean isItemCached(String from_uri)
	{
		return (currentMap != null && currentMap.isItemCached(from_uri));
	}

	public final String getItemPath(String from_uri)
	{
		return (currentMap != null) ? currentMap.getItemPath(from_uri) : "";
	}

	public final String getItemTempPath(String from_uri)
	{
		return (currentMap != null) ? currentMap.getItemTempPath(from_uri) : "";
	}

	public final String getCacheDirectory()
	{
		return (currentMap != null) ? currentMap.getCacheDirectory() : "";
	}

	//endregion

	private void broadcastAlreadyInCache(String from_uri, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.kq1570.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.kq1570.extra.FROM_URI", from_uri);
		intent.putExtra("com.example.kq1570.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Always saves currentMap, whatever name is given; setCurrentFile calls this before switching,
	 * while currentMap still holds the old file's items.
	 */
	private void saveFile(String filename)
	{
		startSaver(filename, currentMap);
	}

	private NotificationCompat.Builder notificationBuilder;
	/**
	 * "" means no cache file is selected yet; setCurrentFile treats that case by keeping the items
	 * gathered so far.
	 */
	private String currentFile = "";
}
