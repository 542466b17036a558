/*
 * Gives a listener a playable local path for an audio item. It answers at once when the cache
 * already has the file on disk; otherwise it follows the cache's status broadcasts while the cache
 * downloads the file. The listener is called at most once: synchronously for a cached or refused
 * item, and later from a broadcast otherwise.
 */
package com.velnotix.kq1570;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Finds a playable file for a track: the cache's file when it holds one, else the file the cache
 * downloads for it. Errors: -1 the download failed, -2 it was cancelled, -3 the cache refused it.
 */
public class TrackResolver {

    public interface Listener {
        void onResolved(ResolvedTrack track);

        void onError(String message, int code);
    }

    private final Context context;
    private final AudioCacheInterface cache;

    public TrackResolver(Context context, AudioCacheInterface cache) {
        this.context = context;
        this.cache = cache;
    }

    public void resolve(final AudioItem item, final Listener listener) {
        final String path = cache.getItemPath(item.path);
        // Both checks are needed: an item marked cached whose file has since been removed is
        // downloaded again.
        if (cache.isItemCached(item.path) && new File(path).exists()) {
            listener.onResolved(new ResolvedTrack(path));
            return;
        }
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        // Follows the cache's status changes of this item until its download ends.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Status changes for every item share one action, so broadcasts about other items
                // are skipped.
                if (!item.path.equals(intent.getStringExtra("com.example.kq1570.extra.FILE"))) {
                    return;
                }
                final String status = intent.getStringExtra("com.example.kq1570.extra.STATUS");
                // Only the three end states unregister the receiver; any other status leaves it
                // waiting. The path is looked up again here because the file now exists.
                if (CacheItem.ItemStatus.DOWNLOADED.name().equals(status)) {
                    broadcaster.unregisterReceiver(this);
                    listener.onResolved(new ResolvedTrack(cache.getItemPath(item.path)));
                } else if (CacheItem.ItemStatus.ERROR.name().equals(status)) {
                    broadcaster.unregisterReceiver(this);
                    listener.onError(context.getString(R.string.download_failed, item.path), -1);
                } else if (CacheItem.ItemStatus.CANCELLED.name().equals(status)) {
                    broadcaster.unregisterReceiver(this);
                    listener.onError(context.getString(R.string.download_cancelled, item.path), -2);
                }
            }
        };
        final IntentFilter filter = new IntentFilter("com.example.kq1570.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the download is requested, so a status broadcast sent
        // as soon as the download starts is not missed.
        broadcaster.registerReceiver(receiver, filter);
        // A refused download sends no broadcasts, so the receiver is dropped here and code -3 is
        // reported directly.
        if (!cache.downloadFile(item.path)) {
            broadcaster.unregisterReceiver(receiver);
            listener.onError(context.getString(R.string.download_refused, item.path), -3);
        }
    }
}
