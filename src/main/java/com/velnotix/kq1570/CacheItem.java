/*
 * Holds one cache entry as plain public fields with no behaviour; a new or empty() item has an
 * empty filename, status READY, cached false and value 0.
 */
package com.velnotix.kq1570;

/**
 * One entry of an AudioCacheMap: the file it is cached in, within the cache directory, its
 * download status, whether its file is downloaded, and a value the caller keeps with it.
 */
public class CacheItem
{
	public enum ItemStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String filename = "";
	public ItemStatus status = ItemStatus.READY;
	public boolean cached;
	public int value;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
