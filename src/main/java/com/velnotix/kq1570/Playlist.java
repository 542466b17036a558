/*
 * Holds a playlist's identity, optional metadata and tracks, with two helpers that produce one.
 * PlaylistStore reads or writes it as one JSON object in app-private storage, together with the
 * time of the save. PlaylistBuilder assembles one from parallel arrays. Both keep a volatile state
 * that a main-thread caller can set to CANCELLED while the work runs on another thread, and the
 * worker checks it between tracks.
 */
package com.velnotix.kq1570;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {

    public final String id;
    public final String name;
    /**
     * These metadata fields are filled after construction by the store or builder, and each may be
     * null.
     */
    public String description;
    public String artwork;
    public String author;
    public String language;
    public String mediaId;
    public String albumTitle;
    /**
     * The list passed in is kept as it is, not copied; the builder hands in its own copy.
     */
    public final List<AudioItem> tracks;

    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
    }

    /**
     * Loads a playlist from a file of the app's own storage, or saves one to it, as JSON. The
     * state is set to CANCELLED from the main thread; a running load or save checks it between
     * tracks and stops.
     */
    public static class PlaylistStore {

        public enum StoreState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the worker reads it between tracks while the main thread may write
         * CANCELLED.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the constructor for save, or by a load that completes; with the no-argument
         * constructor, toPlaylist gives null until then.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A file that is no playlist leaves the
         * store failed.
         */
        public void load(Context context, String filename) throws IOException {
            // The file is opened before moveTo, so a missing file throws while state is still
            // PENDING.
            final InputStream in = context.openFileInput(filename);
            moveTo(StoreState.LOADING);
            try {
                final ByteArrayOutputStream data = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    data.write(buffer, 0, n);
                }
                // Decoded as UTF-8, matching how save encodes it, once the whole file is in
                // memory.
                final JSONObject json = new JSONObject(data.toString("UTF-8"));
                final JSONArray items = json.getJSONArray("tracks");
                final List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < items.length(); i++) {
                    // A cancel returns without setting playlist or timestamp or throwing; the
                    // state stays CANCELLED and finally still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject item = items.getJSONObject(i);
                    // Missing keys become null fields, so only malformed JSON, a missing tracks
                    // array, a non-object entry or a missing timestamp fail the load.
                    tracks.add(new AudioItem(item.optString("path", null), item.optString("title", null),
                            item.optString("description", null), item.optString("type", null)));
                }
                final Playlist pl = new Playlist(json.optString("id", null), json.optString("name", null), tracks);
                pl.description = json.optString("description", null);
                pl.artwork = json.optString("artwork", null);
                pl.author = json.optString("author", null);
                pl.language = json.optString("language", null);
                pl.mediaId = json.optString("mediaId", null);
                pl.albumTitle = json.optString("albumTitle", null);
                timestamp = json.getLong("timestamp");
                // playlist is replaced only after every field has been read, so a failed parse
                // keeps the previous playlist.
                playlist = pl;
                moveTo(StoreState.DONE);
            } catch (JSONException e) {
                // A parse error is reported only through state: load returns normally and
                // hasFailed becomes true.
                moveTo(StoreState.FAILED);
            } catch (IOException e) {
                moveTo(StoreState.FAILED);
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * A cancelled save writes nothing and throws InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            // Requires a playlist from the constructor. The tracks are converted before the file
            // is opened, so a cancel never truncates an existing file.
            moveTo(StoreState.SAVING);
            try {
                final JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("cancelled");
                    }
                    // put with a null value leaves the key out, and load reads a missing key back
                    // as null.
                    items.put(new JSONObject().put("path", track.path).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("language", playlist.language)
                        .put("mediaId", playlist.mediaId).put("albumTitle", playlist.albumTitle)
                        .put("tracks", items);
                // MODE_PRIVATE replaces any existing file of that name.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(StoreState.DONE);
            } catch (JSONException e) {
                moveTo(StoreState.FAILED);
                // Wrapping lets callers treat every save failure as an IOException.
                throw new IOException(e);
            } catch (IOException e) {
                // This also catches the InterruptedIOException of a cancel; moveTo keeps
                // CANCELLED, so hasFailed stays false for it.
                moveTo(StoreState.FAILED);
                throw e;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        // A cancel from the main thread is never overwritten.
        private void moveTo(StoreState next) {
            if (state != StoreState.CANCELLED) {
                state = next;
            }
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        /**
         * Gives true only while work is under way; PENDING, DONE, FAILED and CANCELLED all give
         * false.
         */
        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }
    }

    /**
     * Builds a playlist from arrays of track data. A cancel from the main thread stops a running
     * addTracks between tracks, and build then gives null.
     */
    public static class PlaylistBuilder {

        private enum BuildState { PENDING, ADDING, BUILDING, DONE, CANCELLED }

        public String description;
        public String artwork;
        public String author;
        public String language;
        public String mediaId;
        public String albumTitle;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so that the addTracks loop sees a cancel written by another thread.
         */
        private volatile BuildState state = BuildState.PENDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One track a file; the other arrays give the same track's title, description and type.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveTo(BuildState.ADDING);
            // titles, descriptions and trackTypes must be at least as long as files, or an
            // ArrayIndexOutOfBoundsException ends the call with state left at ADDING.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returning to PENDING allows further addTracks calls to append more tracks before
            // build.
            moveTo(BuildState.PENDING);
            return this;
        }

        public Playlist build() {
            // After a cancel this moveTo changes nothing and null is returned, so a part-filled
            // builder never yields a playlist.
            moveTo(BuildState.BUILDING);
            if (isCancelled()) {
                return null;
            }
            // Copying the tracks means later addTracks calls on this builder do not change a
            // playlist already built.
            final Playlist pl = new Playlist(id, name, new ArrayList<AudioItem>(tracks));
            pl.description = description;
            pl.artwork = artwork;
            pl.author = author;
            pl.language = language;
            pl.mediaId = mediaId;
            pl.albumTitle = albumTitle;
            moveTo(BuildState.DONE);
            return pl;
        }

        private void moveTo(BuildState next) {
            if (state != BuildState.CANCELLED) {
                state = next;
            }
        }

        public void cancel() {
            // Writes state directly, past moveTo's guard, and nothing resets it: later addTracks
            // calls add nothing and build returns null.
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isAdding() {
            return state == BuildState.ADDING;
        }

        public boolean isBuilding() {
            return state == BuildState.BUILDING;
        }

        public boolean isRunning() {
            return isAdding() || isBuilding();
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }
    }
}
