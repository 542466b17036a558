/*
 * States of loading, expanding and saving a playlist; they are stored by name, so each constant's
 * name is part of the saved data.
 */
package com.velnotix.kq1570;

/**
 * Status of the playlist services, persisted by name in their SharedPreferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
