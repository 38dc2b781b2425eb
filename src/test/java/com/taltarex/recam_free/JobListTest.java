/*
 * Exercises the scheduled-jobs list and its job form in ReCamMain the way a user would: clicking
 * the schedule button, typing in fields, ticking days in a dialog, setting the time through the
 * form's onTimeSet, and saving. Each test gets a fresh activity in setUp with real spinner
 * selection turned on; tearDown undoes the fixed clock and the property. Helpers find views by id,
 * lay the RecyclerView out at 480 by 800 so its rows exist, and read the latest alert's message.
 * Results are checked on screen and through JobStore, which keeps jobs across activity restarts.
 */
package com.taltarex.recam_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.taltarex.recam_free.data.JobStore;
import com.taltarex.recam_free.model.CameraItem;
import com.taltarex.recam_free.model.DayOfWeek;
import com.taltarex.recam_free.model.DurationUnit;
import com.taltarex.recam_free.model.RecordJob;
import com.taltarex.recam_free.model.VideoProfile;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The scheduled-jobs screen and its form, run as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class JobListTest {
    /**
     * Replaced when a test restarts the app, as addsAJobThroughTheFormAndListsIt does.
     */
    private ActivityController<ReCamMain> controller;
    private ReCamMain main;

    @Before
    public void setUp() {
        // Spinners report a selection when they are laid out, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        TestDevice.setUp();
        // setup brings the activity to resumed and visible, so the job list is showing when a test
        // begins.
        controller = Robolectric.buildActivity(ReCamMain.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // The Joda clock is static, so the fixed time set by the switch test is undone here.
        DateTimeUtils.setCurrentMillisSystem();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Idling runs the fragment transactions the click starts, so the next lookup sees the new
        // screen.
        ShadowLooper.idleMainLooper();
    }

    private void setText(int id, String text) {
        EditText field = (EditText) main.findViewById(id);
        field.setText(text);
        // Typing gives the field focus; Robolectric's activity reports it only when told.
        shadowOf(main).setCurrentFocus(field);
    }

    /** Ticks the given day positions (0 = Sunday) in the days dialog and confirms. */
    private void pickDays(int... positions) {
        // Opens the days dialog from the day picker view.
        click(R.id.day_picker);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each position is clicked once on the latest alert dialog.
        for (int position : positions)
            shadowOf(dialog).clickOnItem(position);
        // The positive button keeps the ticks; the cancel case in eachFormCheckShowsItsMessage
        // uses the negative one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fills the name, length, days and time in that order; the time goes straight to the form's
     * callback, skipping the time dialog.
     */
    private void fillForm(String name, int hour, int minute, String length, int... days) {
        setText(R.id.job_name_field, name);
        setText(R.id.duration_edit, length);
        pickDays(days);
        // The picker argument is null; only the hour and minute are passed.
        form().onTimeSet(null, hour, minute);
    }

    private RecordJobFragment form() {
        // Null when the form is not showing.
        return (RecordJobFragment) main.getFragmentManager().findFragmentByTag("recordJobFragment");
    }

    private String latestAlert() {
        // String.valueOf turns a null message into the text null, so the assertion fails readably
        // instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // The list is measured and laid out on every call, since a RecyclerView has no child rows
        // for getChildAt before a layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String rowText(int position, int id) {
        // position is a child index among the laid-out rows, which matches the list order only
        // while every row fits in 800 pixels.
        return ((TextView) list().getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Always minute 0; the schedule button first opens the form and then saves it.
     */
    private void addJob(String name, int hour, String length, int... days) {
        click(R.id.schedule_job_button);
        fillForm(name, hour, 0, length, days);
        click(R.id.schedule_job_button);
    }

    @Test
    public void addsAJobThroughTheFormAndListsIt() {
        // Before any job exists, the empty-list view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_job_list_view).getVisibility());
        // Cancel leaves the form also when no field has focus.
        click(R.id.schedule_job_button);
        click(R.id.cancel_button);
        assertTrue(JobListFragment.getInstance().isVisible());
        click(R.id.schedule_job_button);
        fillForm("Garden", 8, 30, "5", 1, 3);
        // Positions 1 and 3 are Monday and Wednesday, counted from Sunday at 0.
        assertEquals("Mon, Wed", ((TextView) main.findViewById(R.id.day_picker)).getText().toString());
        // onTimeSet with 8 and 30 is shown as 08:30 AM.
        assertEquals("08:30 AM", ((TextView) main.findViewById(R.id.time_picker)).getText().toString());
        click(R.id.schedule_job_button);

        assertTrue(JobListFragment.getInstance().isVisible());
        // Once a job exists, the empty view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.empty_job_list_view).getVisibility());
        assertEquals("Garden", rowText(0, R.id.job_name));
        // The schedule line is the time, two spaces, then the day list.
        assertEquals("08:30 AM  Mon, Wed", rowText(0, R.id.job_schedule));
        // A newly saved job is active.
        assertTrue(((Switch) list().getChildAt(0).findViewById(R.id.job_active)).isChecked());

        // The job is stored, so a new start of the app shows it again.
        controller.pause().stop().destroy();
        // A new activity reads the jobs back from JobStore.
        controller = Robolectric.buildActivity(ReCamMain.class).setup();
        main = controller.get();
        List<RecordJob> stored = JobStore.load(main);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).isActive());
        assertEquals("Garden", rowText(0, R.id.job_name));
    }

    @Test
    public void eachFormCheckShowsItsMessage() {
        // Early is stored on position 2, Tuesday, at 07:00; the next click opens an empty form.
        addJob("Early", 7, "30", 2);
        click(R.id.schedule_job_button);

        // The checks fail one at a time in this order: length not a number, no source, no day, no
        // time, no name, length out of range, overlap; each step fixes only the field just
        // reported.
        setText(R.id.duration_edit, "abc");
        click(R.id.schedule_job_button);
        assertEquals(main.getString(R.string.please_enter_valid_length), latestAlert());

        ((CheckBox) main.findViewById(R.id.record_video_checkbox)).setChecked(false);
        ((CheckBox) main.findViewById(R.id.record_audio_checkbox)).setChecked(false);
        // 5 is a valid length, so the next message is about the two unticked sources.
        setText(R.id.duration_edit, "5");
        click(R.id.schedule_job_button);
        assertEquals(main.getString(R.string.error_select_video_audio), latestAlert());
        ((CheckBox) main.findViewById(R.id.record_audio_checkbox)).setChecked(true);

        // A day ticked in a cancelled dialog is not kept.
        click(R.id.day_picker);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(R.id.schedule_job_button);
        assertEquals(main.getString(R.string.please_select_day), latestAlert());
        pickDays(2);
        click(R.id.schedule_job_button);
        assertEquals(main.getString(R.string.please_select_time), latestAlert());
        // 07:00 is chosen so that the new job will collide with Early.
        form().onTimeSet(null, 7, 0);
        click(R.id.schedule_job_button);
        assertEquals(main.getString(R.string.please_enter_job_name), latestAlert());
        setText(R.id.job_name_field, "Late");
        setText(R.id.duration_edit, "0");
        click(R.id.schedule_job_button);
        assertEquals(main.getString(R.string.please_enter_length), latestAlert());
        // Eleven digits are more than an int holds, and they get the same message as zero.
        setText(R.id.duration_edit, "99999999999");
        click(R.id.schedule_job_button);
        assertEquals(main.getString(R.string.please_enter_length), latestAlert());

        // Tuesday 07:00 for 5 seconds falls inside "Early", Tuesday 07:00 for 30 seconds.
        setText(R.id.duration_edit, "5");
        click(R.id.schedule_job_button);
        // The overlap message names the existing job first and the new one second, between the two
        // overlap strings.
        assertEquals(main.getString(R.string.record_job_activity_label) + " Early " + main.getString(R.string.error_overlap_with) + " Late" + main.getString(R.string.error_overlap_with_two), latestAlert());
        // Only Early is stored, so none of the failed checks saved anything.
        assertEquals(1, JobStore.load(main).size());
    }

    @Test
    public void editsAndDeletesAStoredJob() {
        click(R.id.schedule_job_button);
        // Position 5 is Friday; the camera and quality spinners are then moved to their second
        // entries.
        fillForm("Porch", 9, 0, "10", 5);
        ((Spinner) main.findViewById(R.id.camera_direction_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((Spinner) main.findViewById(R.id.quality_profile_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        click(R.id.schedule_job_button);
        RecordJob stored = JobStore.load(main).get(0);
        // Position 1 of the quality spinner is stored as VideoProfile.high.
        assertEquals(VideoProfile.high, stored.getVideoProfile());
        // Shed is added on the same day an hour later.
        addJob("Shed", 10, "10", 5);
        // The newer job is listed first, so Porch moves to row 1.
        assertEquals("Shed", rowText(0, R.id.job_name));

        // Clicking a row opens the form filled from that job.
        list().getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(CameraItem.cameras.get(1), ((Spinner) main.findViewById(R.id.camera_direction_spinner)).getSelectedItem());
        assertEquals(VideoProfile.high, ((Spinner) main.findViewById(R.id.quality_profile_spinner)).getSelectedItem());
        assertEquals("Porch", ((TextView) main.findViewById(R.id.job_name_field)).getText().toString());
        assertEquals("Fri", ((TextView) main.findViewById(R.id.day_picker)).getText().toString());
        assertEquals("09:00 AM", ((TextView) main.findViewById(R.id.time_picker)).getText().toString());
        assertEquals("10", ((TextView) main.findViewById(R.id.duration_edit)).getText().toString());
        setText(R.id.job_name_field, "Back porch");
        // Saving the edited job replaces it rather than adding a third one.
        click(R.id.schedule_job_button);

        List<RecordJob> jobs = JobStore.load(main);
        assertEquals(2, jobs.size());
        // The edited job stays second in the store and keeps its created time.
        assertEquals("Back porch", jobs.get(1).getName());
        assertEquals(stored.getCreatedTime(), jobs.get(1).getCreatedTime());

        // Each pass long-presses the top row and picks item 1 of its menu, which deletes that job;
        // two passes empty the list.
        for (int i = 0; i < 2; i++) {
            list().getChildAt(0).performLongClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(JobStore.load(main).isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_job_list_view).getVisibility());
    }

    @Test
    public void switchingAJobWithoutDaysOnAddsTheNextDayItsTimeIsAhead() {
        // Wednesday 2026-12-16 at 10:00: a job at 09:00 next runs on Thursday.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 16, 10, 0).getMillis());
        // Position 4 is Thursday.
        addJob("Desk", 9, "10", 4);
        RecordJob job = JobStore.load(main).get(0);
        // The days are cleared and the job switched off in the store directly, since the form only
        // saves jobs that have days; reloadJobs then shows the changed job.
        job.getDays().clear();
        job.setActive(false);
        JobStore.save(main, Collections.singletonList(job));
        JobListFragment.getInstance().reloadJobs();

        ((Switch) list().getChildAt(0).findViewById(R.id.job_active)).setChecked(true);
        // Switching the job on with no days is expected to add the one day chosen from the current
        // time.
        ShadowLooper.idleMainLooper();
        RecordJob active = JobStore.load(main).get(0);
        assertTrue(active.isActive());
        assertEquals(Collections.singletonList(DayOfWeek.thursday), active.getDays());
        // The toast joins job_will_run, the time, the on string and the full day name, with no
        // spaces added.
        assertEquals(main.getString(R.string.job_will_run) + "09:00 AM" + main.getString(R.string.on) + "Thursday", ShadowToast.getTextOfLatestToast());

        ((Switch) list().getChildAt(0).findViewById(R.id.job_active)).setChecked(false);
        // Switching off is stored without idling the looper.
        assertFalse(JobStore.load(main).get(0).isActive());
    }

    @Test
    public void aJobLongerThanADayOverlapsItselfOnItsNextDay() {
        click(R.id.schedule_job_button);
        // Jobs on Monday and Tuesday at 23:00; with the unit spinner at position 2 the length of
        // 25 runs past a day, so Monday's run reaches Tuesday's start and the error names Tuesday.
        fillForm("Long", 23, 0, "25", 1, 2);
        ((Spinner) main.findViewById(R.id.duration_choice_view)).setSelection(2);
        ShadowLooper.idleMainLooper();
        click(R.id.schedule_job_button);
        assertEquals(main.getString(R.string.error_overlap_one) + "Tuesday" + main.getString(R.string.error_overlap_two), latestAlert());
    }

    @Test
    public void storeKeepsDaysAccountsAndCreatedTime() {
        // Every field set here is checked after a round trip through JobStore.
        RecordJob job = new RecordJob();
        job.setName("Yard");
        job.setCreatedTime(new Date(1000L));
        job.setRecTime(new Date(2000L));
        job.setDays(new ArrayList<>(Arrays.asList(DayOfWeek.monday, DayOfWeek.friday)));
        job.setYouTubeAccount("me@example.com");
        job.setDriveAccount("drive@example.com");
        job.setCameraId(1);
        job.setVideoProfile(VideoProfile.high);
        job.setDurationValue(3);
        job.setDurationUnit(DurationUnit.minutes);
        JobStore.save(main, Collections.singletonList(job));

        RecordJob loaded = JobStore.load(main).get(0);
        // assertEquals uses RecordJob.equals, so the fields below are also compared one by one.
        assertEquals(job, loaded);
        assertEquals(job.getRecTime(), loaded.getRecTime());
        assertEquals(Arrays.asList(DayOfWeek.monday, DayOfWeek.friday), loaded.getDays());
        assertEquals("me@example.com", loaded.getYouTubeAccount());
        assertEquals("drive@example.com", loaded.getDriveAccount());
        assertEquals(VideoProfile.high, loaded.getVideoProfile());
        assertEquals(DurationUnit.minutes, loaded.getDurationUnit());
        assertEquals(Integer.valueOf(1), loaded.getCameraId());
    }
}
