/*
 * Stores one CacheItem per URI in a HashMap. Writes create a missing entry through item(); reads
 * of an absent URI return CacheItem.empty() and add nothing, so hasItem stays false. Status
 * changes go to statusListener, and files that setItemFilename replaces are reported to
 * itemListener. write and read share a binary layout: an item count, then for each item its URI,
 * filename, status name, cached flag and value, in that order. read must mirror write field for
 * field. readFile and writeFile wrap that layout around the app's private files.
 */
package com.velnotix.kq1570;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached items of one cache file, keyed by the URI they are downloaded from. Item files lie in
 * the cache directory, a folder of the app's own storage. The loader, saver and updater services
 * reach a map from their own threads, so every access is synchronized.
 */
public class AudioCacheMap
{
	public interface ItemListener
	{
		void onFileDeleted(String from_uri, String filename, boolean deleted);
	}

	/**
	 * Has no item listener. A lookup on it returns CacheItem.empty(), because its map holds no
	 * entries.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listener fields are public and unsynchronized. Listeners are called from synchronized
	 * methods, so they run while this map's lock is held.
	 */
	public AudioCacheInterface.StatusListener statusListener;
	public ItemListener itemListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(int capacity, ItemListener itemListener)
	{
		this.items = new HashMap<String, CacheItem>(capacity);
		this.itemListener = itemListener;
	}

	/**
	 * Not synchronized itself; only the synchronized setters call it, and they already hold the
	 * lock. The stored instance is returned, so a change made to it is seen by later lookups.
	 */
	private CacheItem item(String from_uri)
	{
		CacheItem item = items.get(from_uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(from_uri, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String from_uri)
	{
		return items.containsKey(from_uri);
	}

	public synchronized CacheItem getItem(String from_uri)
	{
		final CacheItem item = items.get(from_uri);
		// An absent URI does not add an entry.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.ItemStatus getItemStatus(String from_uri)
	{
		return getItem(from_uri).status;
	}

	/**
	 * Creates a missing item. The status listener hears of every change.
	 */
	public synchronized void setItemStatus(String from_uri, CacheItem.ItemStatus status)
	{
		final CacheItem item = item(from_uri);
		// Setting the same status twice notifies the listener only once.
		if (item.status != status)
		{
			item.status = status;
			if (statusListener != null)
			{
				statusListener.onStatusChanged(from_uri, status);
			}
		}
	}

	public synchronized void setItemFlag(String from_uri, boolean flag)
	{
		item(from_uri).cached = flag;
	}

	public synchronized void setItemValue(String from_uri, int value)
	{
		item(from_uri).value = value;
	}

	public synchronized void setItemValueAndStatus(String from_uri, int value, CacheItem.ItemStatus status)
	{
		// Both calls re-enter this monitor, which Java's reentrant locks allow. The value is set
		// first, so a listener that looks the item up sees the new value.
		setItemValue(from_uri, value);
		setItemStatus(from_uri, status);
	}

	public synchronized boolean isItemCached(String from_uri)
	{
		return getItem(from_uri).cached;
	}

	/**
	 * The item's file in the cache directory, or "" when the item has none.
	 */
	public synchronized String getItemPath(String from_uri)
	{
		final String filename = getItem(from_uri).filename;
		// Example: the filename "a.mp3" gives "<files dir>/audio/a.mp3". An empty filename gives
		// "" without touching the file system.
		return (filename.length() > 0) ? new File(getCacheDirectory(), filename).getPath() : "";
	}

	/**
	 * The file the downloader writes before it renames it to the item's path.
	 */
	public synchronized String getItemTempPath(String from_uri)
	{
		final String path = getItemPath(from_uri);
		return (path.length() > 0) ? path + FileDownloader.TEMP_SUFFIX : "";
	}

	/**
	 * Reads no map state, so it takes no lock. It needs the context that AudioplayerApplication
	 * stores in its onCreate.
	 */
	public String getCacheDirectory()
	{
		return new File(AudioplayerApplication.getContext().getFilesDir(), "audio").getPath();
	}

	/**
	 * A name from the URI's last segment that neither a file in the cache directory nor another
	 * item has yet: "a.mp3", then "a-1.mp3", "a-2.mp3" and so on.
	 */
	public synchronized String makeItemFilename(String from_uri)
	{
		String segment = Uri.parse(from_uri).getLastPathSegment();
		if (segment == null || segment.length() == 0)
		{
			segment = "item";
		}
		// Only a dot after the first character splits the name. "a.b.mp3" gives base "a.b" and
		// extension ".mp3". ".mp3" has no extension, so its next candidate is ".mp3-1".
		final int dot = segment.lastIndexOf('.');
		final String base = (dot > 0) ? segment.substring(0, dot) : segment;
		final String extension = (dot > 0) ? segment.substring(dot) : "";
		String filename = segment;
		// i starts at 1, so the first retry is "-1". Each candidate is checked against the disk
		// and against every item's filename.
		for (int i = 1; isNameTaken(filename); i++)
		{
			filename = base + "-" + i + extension;
		}
		return filename;
	}

	/**
	 * Only makeItemFilename calls it, so the lock over items is already held.
	 */
	private boolean isNameTaken(String filename)
	{
		if (new File(getCacheDirectory(), filename).exists())
		{
			return true;
		}
		for (CacheItem item : items.values())
		{
			if (filename.equals(item.filename))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * An earlier file of the item, under another name, is deleted and the item listener is told.
	 */
	public synchronized void setItemFilename(String from_uri, String filename)
	{
		final CacheItem item = item(from_uri);
		final String previous = item.filename;
		item.filename = filename;
		// An empty previous name means the item had no file yet. Giving the same name again
		// deletes nothing. If File.delete fails, the listener is still told, with deleted set to
		// false.
		if (previous.length() > 0 && !previous.equals(filename))
		{
			final File file = new File(getCacheDirectory(), previous);
			if (file.exists())
			{
				final boolean deleted = file.delete();
				if (itemListener != null)
				{
					itemListener.onFileDeleted(from_uri, previous, deleted);
				}
			}
		}
	}

	/**
	 * Adds the other map's items that this one lacks. Where both hold an item, the cached one wins.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		final Map<String, CacheItem> others;
		synchronized (other)
		{
			// Other's lock is taken only for this copy, while this map's lock is already held. The
			// copy shares the CacheItem objects, so afterwards a change made through either map
			// shows in both.
			others = new HashMap<String, CacheItem>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : others.entrySet())
		{
			final CacheItem item = items.get(entry.getKey());
			// Example: this map holds an uncached item for a URI and other holds a cached one, so
			// other's item replaces it. When both are cached, this map keeps its own. Merged items
			// never reach the status listener.
			if (item == null || (!item.cached && entry.getValue().cached))
			{
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized void write(OutputStream stream) throws IOException
	{
		final DataOutputStream out = new DataOutputStream(stream);
		// The count comes first so that read knows how many records follow. writeUTF throws
		// UTFDataFormatException for a string longer than 65535 encoded bytes.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filename);
			// The status is stored by its enum name. Renaming a constant makes valueOf in read
			// throw IllegalArgumentException for files already written.
			out.writeUTF(item.status.name());
			out.writeBoolean(item.cached);
			out.writeInt(item.value);
		}
		out.flush();
	}

	public static AudioCacheMap read(InputStream stream) throws IOException
	{
		final DataInputStream in = new DataInputStream(stream);
		// A map read from a stream has neither a status listener nor an item listener.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		// A count of zero, or a negative one, gives an empty map.
		for (int count = in.readInt(); count > 0; count--)
		{
			final CacheItem item = new CacheItem();
			final String from_uri = in.readUTF();
			item.filename = in.readUTF();
			item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.value = in.readInt();
			// If a URI appears twice in the stream, its later record replaces the earlier one.
			map.items.put(from_uri, item);
		}
		return map;
	}

	/**
	 * Reads the cache file of that name in the app's files. A missing file throws
	 * FileNotFoundException.
	 */
	public static AudioCacheMap readFile(Context context, String filename) throws IOException
	{
		final InputStream in = context.openFileInput(filename);
		try
		{
			return read(in);
		}
		finally
		{
			in.close();
		}
	}

	public void writeFile(Context context, String filename) throws IOException
	{
		// MODE_PRIVATE replaces any existing file of that name. write is synchronized, so the map
		// stays locked while it is written out.
		final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			write(out);
		}
		finally
		{
			out.close();
		}
	}
}
