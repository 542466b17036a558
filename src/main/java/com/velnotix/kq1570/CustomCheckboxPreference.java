/*
 * Shows a checkbox preference whose title may wrap onto several lines: after the standard binding
 * fills the row, the title view is switched out of single-line mode.
 */
package com.velnotix.kq1570;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The standard binding runs first, so the title change below is made after it.
        super.onBindViewHolder(holder);

        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        // Layouts without a view carrying the platform title id yield null here, and the title is
        // left as bound.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }

}
