/*
 * Carries the path of the local file that a track plays from.
 */
package com.velnotix.kq1570;

/**
 * A track resolved to a file that can be played.
 */
public class ResolvedTrack {

    public final String path;

    public ResolvedTrack(String path) {
        this.path = path;
    }
}
