/*
 * Callback for an asynchronous tag read; null means the file has no tag.
 */
package com.velnotix.kq1570;

/**
 * Receives a track's tag on the main thread, or null when its file has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
