/*
 * Each request is handled on the IntentService worker thread. CANCEL intents are recorded earlier,
 * in onStartCommand on the main thread, so they can stop a download that is already running. A
 * request passes a cancel check, an existing-target check, and HTTP status and content-type
 * checks. It then streams the body into a temporary file and broadcasts PROGRESS as it goes. Only
 * a complete, uncancelled body is renamed onto TO_PATH, and every failure deletes the temporary
 * file and ends in a single ERROR broadcast.
 */
package com.velnotix.kq1570;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, through a temporary file that is
 * renamed at the end. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each
 * with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService
{
	/**
	 * This suffix is appended to TO_PATH for the file being written, so TO_PATH itself only
	 * receives a download through the final rename.
	 */
	static final String TEMP_SUFFIX = ".part";
	/**
	 * With 16 KiB reads, a PROGRESS broadcast goes out about every four full reads, at 65536 and
	 * then 131072 bytes, not after every buffer.
	 */
	private static final long PROGRESS_STEP = 64 * 1024;

	/**
	 * The TIMESTAMP of the latest CANCEL for each URI. Written on the main thread, read by the
	 * worker.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * A CANCEL is recorded here, on the main thread, so that it reaches a download that runs or
	 * waits; it is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.example.kq1570.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			final String from_uri = intent.getStringExtra("com.example.kq1570.extra.FROM_URI");
			if (from_uri != null)
			{
				// A CANCEL without TIMESTAMP is stored as 0, so it stops only requests stamped 0
				// or less; a later CANCEL of the same URI replaces the earlier value.
				cancels.put(from_uri, intent.getLongExtra("com.example.kq1570.extra.TIMESTAMP", 0));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A download is cancelled by a CANCEL of its URI that was asked for at or after its own
	 * TIMESTAMP.
	 */
	private boolean isCancelled(String from_uri, long timestamp)
	{
		final Long cancelled = cancels.get(from_uri);
		// For example, a request stamped 1000 is cancelled by a CANCEL stamped 1000 or 1200, but a
		// later request for that URI stamped 1500 runs. Entries are never removed, so this
		// comparison is what lets new requests through.
		return (cancelled != null && cancelled >= timestamp);
	}

	/**
	 * A reply carries the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, and AUTOPLAY
	 * and AUTOPLAY_INTENT for DOWNLOADED.
	 */
	private Intent reply(String result, Intent request)
	{
		final Intent reply = new Intent("com.example.kq1570.FileDownloader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(request);
		return reply;
	}

	private void send(Intent reply)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private void sendProgress(Intent request, long progress, long total)
	{
		final Intent reply = reply("PROGRESS", request);
		reply.putExtra("com.example.kq1570.extra.PROGRESS_BYTES", progress);
		reply.putExtra("com.example.kq1570.extra.TOTAL_BYTES", total);
		send(reply);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || "com.example.kq1570.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			return;
		}
		final String from_uri = intent.getStringExtra("com.example.kq1570.extra.FROM_URI");
		final long timestamp = intent.getLongExtra("com.example.kq1570.extra.TIMESTAMP", 0);
		final File file = new File(intent.getStringExtra("com.example.kq1570.extra.TO_PATH"));
		final File temp = new File(file.getPath() + TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try
		{
			// A cancel that arrived while this request waited in the queue ends it before any
			// network or file work.
			if (isCancelled(from_uri, timestamp))
			{
				send(reply("CANCELLED", intent));
				return;
			}
			if (file.exists() && !intent.getBooleanExtra("com.example.kq1570.extra.OVERWRITE", false))
			{
				throw new IOException(file.getPath() + " exists");
			}
			send(reply("DOWNLOADING", intent));
			connection = (HttpURLConnection) new URL(from_uri).openConnection();
			final String accept = intent.getStringExtra("com.example.kq1570.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			// "text/html; charset=utf-8" is compared as "text/html".
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.kq1570.extra.UNACCEPTABLE_MIME_TYPES");
			// Entries of UNACCEPTABLE_MIME_TYPES must be lowercase with no parameters to match; if
			// the header or the list is missing, the check is skipped.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
			{
				throw new IOException(getString(R.string.unacceptable_content_type, type));
			}
			// getContentLength gives -1 when the length is unknown, and that -1 is passed on as
			// TOTAL_BYTES.
			final long total = connection.getContentLength();
			long progress = 0;
			long reported = 0;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(temp);
			try
			{
				final byte[] buffer = new byte[16 * 1024];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
				{
					// Checking before each write stops the transfer within one read; the bytes
					// already written are removed by the check below.
					if (isCancelled(from_uri, timestamp))
					{
						break;
					}
					out.write(buffer, 0, n);
					progress += n;
					if (progress - reported >= PROGRESS_STEP)
					{
						sendProgress(intent, progress, total);
						reported = progress;
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// Checking again here also catches a cancel that arrived after the last read, before
			// the rename.
			if (isCancelled(from_uri, timestamp))
			{
				temp.delete();
				send(reply("CANCELLED", intent));
				return;
			}
			sendProgress(intent, progress, total);
			// renameTo returns false instead of throwing, so its failure is turned into an
			// IOException to reach the ERROR path.
			if (!temp.renameTo(file))
			{
				throw new IOException(temp.getPath());
			}
			send(reply("DOWNLOADED", intent));
		}
		catch (IOException e)
		{
			// ERROR_MESSAGE holds the exception's class and message; this also covers a failed
			// status, a refused type or an existing target.
			temp.delete();
			final Intent reply = reply("ERROR", intent);
			reply.putExtra("com.example.kq1570.extra.ERROR_MESSAGE", e.toString());
			send(reply);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
