/*
 * Handles one request at a time on the IntentService worker thread. A map is registered only when
 * the file was read in full, so a failed read registers nothing.
 */
package com.velnotix.kq1570;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers the map under the file's name and tells
 * AudioCacheService: LOADED, FILE_NOT_FOUND or ERROR, each with the FILENAME and MERGE_AND_DELETE
 * it was given.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.example.kq1570.extra.FILENAME");
		// The result starts as success and each catch lowers it; registerMap is skipped whenever
		// readFile throws.
		String result = "LOADED";
		try
		{
			AudioCacheService.registerMap(filename, AudioCacheMap.readFile(this, filename));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		final Intent reply = new Intent("com.example.kq1570.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.example.kq1570.extra.FILENAME", filename);
		// MERGE_AND_DELETE is only passed through, with false as its default, so the receiver
		// knows what the request wanted done with the loaded map.
		reply.putExtra("com.example.kq1570.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.kq1570.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
