/*
 * Reads two grid inputs: a boolean from the default shared preferences and a dimension resource
 * converted to whole pixels.
 */
package com.velnotix.kq1570;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * What the grid's columns follow: the adaptive-columns setting and the desired grid width.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        // Adaptive columns count as on when the user has never set the preference.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_adaptive_columns_key), true);
    }

    /**
     * In pixels.
     */
    static int getDesiredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.desired_grid_width);
    }
}
