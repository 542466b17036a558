/*
 * Immutable value for one track. The activity uses path as the item's key in the audio cache.
 */
package com.velnotix.kq1570;

/**
 * One track of a playlist. The path is the track file's URL as the playlist lists it.
 */
public class AudioItem {

    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
