/*
 * Each request is handled on the IntentService worker thread. The map is looked up through
 * AudioCacheService.getMap, written out, and the outcome is broadcast locally with FILENAME.
 * fileNotification is shared with AudioCacheUpdater, so both services use one notification id and
 * one look.
 */
package com.velnotix.kq1570;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file and tells AudioCacheService: SAVED or
 * ERROR. It is started as a foreground service, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the services that write cache files, on AudioCacheService's channel.
	 */
	static Notification fileNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Done in onCreate, before any request is handled, so the service is in the foreground as
		// soon as it exists.
		startForeground(R.id.audio_cache_file_notification, fileNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.example.kq1570.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getMap(filename);
		// ERROR is the default, so a name with no registered map is reported as ERROR and nothing
		// is written.
		String result = "ERROR";
		try
		{
			if (map != null)
			{
				map.writeFile(this, filename);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			// reported as ERROR
		}
		final Intent reply = new Intent("com.example.kq1570.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.example.kq1570.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
