/*
 * Runs TrackInfo.read on a background thread for the first path passed to execute, then reports
 * the result on the main thread.
 */
package com.velnotix.kq1570;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tag of a track file off the main thread. On the main thread, the listener then gets it,
 * or the failure task runs when the file can't be read.
 */
public class TrackInfoReader extends AsyncTask<String, Void, TrackInfo> {

    private final TrackInfoListener listener;
    private final Runnable onFailure;
    /**
     * A null result can mean either no tag or a read failure. This flag is set in the background
     * and read in onPostExecute, and it tells the two apart.
     */
    private volatile boolean failed;

    public TrackInfoReader(TrackInfoListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        try {
            return TrackInfo.read(paths[0]);
        } catch (IOException e) {
            failed = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (failed) {
            onFailure.run();
        } else {
            listener.onTrackInfo(trackInfo);
        }
    }
}
