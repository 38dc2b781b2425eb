/*
 * Checks ReCamMain's navigation: it opens on the job list with its empty view showing, menu item 2
 * pushes the manual recording form onto the static fragmentStack, and back pops the form and
 * returns to the job list.
 */
package com.taltarex.recam_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReCamMainTest {

    @Before
    public void setUp() {
        TestDevice.setUp();
    }

    @Test
    public void opensOnScheduledJobsAndReachesManualRecording() {
        ActivityController<ReCamMain> controller = Robolectric.buildActivity(ReCamMain.class).setup();
        ReCamMain main = controller.get();
        TextView empty = (TextView) main.findViewById(R.id.empty_job_list_view);
        assertEquals(View.VISIBLE, empty.getVisibility());

        main.onOptionsItemSelected(new RoboMenuItem(2));
        ShadowLooper.idleMainLooper();
        assertTrue(ManualRecordFragment.getInstance().isVisible());
        // Opening the manual form pushes exactly one entry.
        assertEquals(1, ReCamMain.fragmentStack.size());

        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(JobListFragment.getInstance().isVisible());
        // Back removes the entry and keeps the activity on the job list.
        assertTrue(ReCamMain.fragmentStack.isEmpty());
        controller.pause().stop().destroy();
    }
}
