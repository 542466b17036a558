/*
 * Reads the tag at the end of a track file and keeps its artist, album and year. read checks the
 * file's length and the "TAG" marker, and field cuts out each fixed-width field.
 */
package com.velnotix.kq1570;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The ID3v1 tag of a track file: its last 128 bytes are "TAG", then title (30 bytes), artist (30),
 * album (30), year (4) and comment (30).
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Gives null when the file has no tag.
     */
    static TrackInfo read(String path) throws IOException {
        final RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            final byte[] tag = new byte[128];
            // A file shorter than 128 bytes cannot hold a tag, so it counts as untagged and the
            // seek below never goes negative.
            if (file.length() < tag.length) {
                return null;
            }
            file.seek(file.length() - tag.length);
            file.readFully(tag);
            if (!"TAG".equals(field(tag, 0, 3))) {
                return null;
            }
            // Offsets follow the layout above: marker 0-2, title 3-32 (not kept), artist 33-62,
            // album 63-92, year 93-96.
            return new TrackInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
        } finally {
            file.close();
        }
    }

    // A field ends at its first zero byte; trailing spaces pad it.
    private static String field(byte[] tag, int offset, int length) throws IOException {
        int end = offset;
        // Stops at the first zero byte or at the field's width, so a field made only of zero bytes
        // gives an empty string.
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, "ISO-8859-1").trim();
    }
}
