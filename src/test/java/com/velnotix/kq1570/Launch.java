/*
 * Smoke run of the launcher: it builds the host first, starts the activity, lets every started
 * service and task finish, then prints the status text and each grid cell.
 */
package com.velnotix.kq1570;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: opens the launcher under Robolectric and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Host host = new Host();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.run();
        RecyclerView grid = activity.findViewById(R.id.grid);
        System.out.println("Status line: " + activity.statusView.getText());
        // getChildCount counts only the cells the grid has laid out.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("Grid cell " + i + ": " + ((TextView) grid.getChildAt(i)).getText());
        }
    }
}
