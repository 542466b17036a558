/*
 * Declares the calls a bound client makes on the audio cache, each keyed by the URI an item is
 * downloaded from. Once the connection is made, the activity calls setCurrentFile with its cache
 * file name before it uses any other call.
 */
package com.velnotix.kq1570;

import android.app.PendingIntent;

/**
 * What clients of the audio cache call, through the service's binder.
 */
public interface AudioCacheInterface
{
	/**
	 * AudioCacheMap calls this only when an item's status really changes, and it does so while
	 * holding the map's lock.
	 */
	interface StatusListener
	{
		void onStatusChanged(String from_uri, CacheItem.ItemStatus status);
	}

	void mergeAndDeleteCache(String filename);

	void setCurrentFile(String filename);

	void setItemValue(String from_uri, int value);

	void setItemValueAndStatus(String from_uri, int value, CacheItem.ItemStatus status);

	void setItemStatus(String from_uri, CacheItem.ItemStatus status);

	void setItemFlag(String from_uri, boolean flag);

	boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent intent);

	boolean downloadFile(String from_uri);

	boolean deleteItem(String from_uri);

	void cancelDownload(String from_uri);

	CacheItem getItem(String from_uri);

	boolean hasItem(String from_uri);

	boolean isItemCached(String from_uri);

	String getItemPath(String from_uri);

	String getItemTempPath(String from_uri);

	String getCacheDirectory();
}
