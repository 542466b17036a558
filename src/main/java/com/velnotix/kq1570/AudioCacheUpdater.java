/*
 * Handles only SET_DOWNLOADED, on the worker thread. When a map is registered under the name, that
 * very map is changed, so the update shows in memory as well as in the file. Otherwise a detached
 * map is read or created only to be written back.
 */
package com.velnotix.kq1570;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one (SET_DOWNLOADED): the map
 * registered under AUDIO_CACHE_FILENAME, or else the one read from that file, or else a new one,
 * takes KEY as downloaded at PATH and is written back. Replies SAVED or ERROR. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action returns without a reply broadcast.
		if (!"com.example.kq1570.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		final String filename = intent.getStringExtra("com.example.kq1570.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.example.kq1570.extra.KEY");
		final String path = intent.getStringExtra("com.example.kq1570.extra.PATH");
		// The reply hands back the request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
		final Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		try
		{
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.readFile(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// A missing file starts a fresh map. Other read failures reach the outer catch
					// and reply ERROR.
					map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				}
			}
			// Only the file's name is kept, because getItemPath rebuilds the path from the cache
			// directory. The filename and flag are set before the status, so a status listener
			// already sees the item complete.
			map.setItemFilename(key, new File(path).getName());
			map.setItemFlag(key, true);
			map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
			// The file is written even when the map is registered.
			map.writeFile(this, filename);
			reply.setAction("com.example.kq1570.AudioCacheUpdater.broadcast.SAVED");
		}
		catch (IOException e)
		{
			reply.setAction("com.example.kq1570.AudioCacheUpdater.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
