/*
 * Robolectric tests that drive SchedulingService against a Joda clock fixed to hours of one
 * Wednesday, and check the alarms it sets through the shadow AlarmManager. Jobs reach JobStore
 * either through the ReCamMain form or directly, and schedule() then runs SchedulingService with
 * an intent or with none. fire() triggers an alarm that was set, takes the service intent that
 * alarm started and hands it to SchedulingService. started() then shows whether an
 * AudioVideoRecordingService start followed. The clock must be set with at() before scheduling,
 * because the expected trigger times are counted from it.
 */
package com.taltarex.recam_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.taltarex.recam_free.data.JobStore;
import com.taltarex.recam_free.model.DayOfWeek;
import com.taltarex.recam_free.model.RecordJob;
import com.taltarex.recam_free.services.AudioVideoRecordingService;
import com.taltarex.recam_free.services.SchedulingService;
import com.taltarex.recam_free.util.AppContext;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchedulingServiceTest {
    // A Wednesday.
    private static final DateTime WED = new DateTime(2026, 12, 16, 0, 0);
    private final Application context = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    /**
     * Only the test that goes through the UI sets this; tearDown shuts that activity down only
     * when it is set.
     */
    private ActivityController<ReCamMain> app;

    @Before
    public void setUp() {
        TestDevice.setUp();
        AppContext.initialize(context);
        // The shadow records every alarm set through the app's AlarmManager, with its trigger time
        // and idle flag, and can fire it.
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        // The list fragment is a shared instance; free it for the next activity.
        if (app != null)
            app.pause().stop().destroy();
    }

    /**
     * Fixes Joda's current time to the given hour of WED, so at(10) makes every now-based
     * calculation see Wednesday 10:00 until tearDown or the next call.
     */
    private static void at(int hour) {
        DateTimeUtils.setCurrentMillisFixed(WED.withHourOfDay(hour).getMillis());
    }

    /** The last service started since the previous call, or null. */
    private Intent started() {
        Intent last = null;
        // Drains Robolectric's queue of started services, so a second call right after returns
        // null unless something new was started; the assertNull checks rely on that.
        for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; )
            last = i;
        return last;
    }

    private void schedule(Intent intent) {
        // Each call builds a fresh service, creates it and delivers one start command; a null
        // intent is how these tests ask for the alarms of all saved jobs to be set.
        Robolectric.buildService(SchedulingService.class, intent).create().startCommand(0, 1);
    }

    private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Firing sends the alarm's pending intent, which starts a service; that intent is then
        // given to SchedulingService and returned, so a test can deliver the same alarm again
        // later.
        alarms.fireAlarm(alarm);
        Intent intent = started();
        schedule(intent);
        return intent;
    }

    /**
     * The created value gives both the created time and the name, so job(2, ...) is named "job2";
     * the record time is the given hour on WED.
     */
    private static RecordJob job(long created, int hour, boolean recurring, DayOfWeek... days) {
        RecordJob job = new RecordJob();
        job.setCreatedTime(new Date(created));
        job.setName("job" + created);
        job.setRecTime(WED.withHourOfDay(hour).toDate());
        job.setCameraId(0);
        job.setProfileId(0);
        job.setDurationValue(1);
        job.setRecurring(recurring);
        job.setDays(new ArrayList<>(Arrays.asList(days)));
        return job;
    }

    @Test
    public void savedJobRecordsAtItsTimeAndAgainNextWeek() {
        at(10);
        app = Robolectric.buildActivity(ReCamMain.class).setup();
        ReCamMain main = app.get();
        // Opens the job form; idling the main looper lets the fragment transaction run before the
        // form is looked up by its tag.
        main.findViewById(R.id.schedule_job_button).performClick();
        ShadowLooper.idleMainLooper();
        RecordJobFragment form = (RecordJobFragment) main.getFragmentManager().findFragmentByTag("recordJobFragment");
        View v = form.getView();
        EditText name = (EditText) v.findViewById(R.id.job_name_field);
        name.setText("Evening");
        name.requestFocus();
        v.findViewById(R.id.day_picker).performClick();
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(days).clickOnItem(3); // Wednesday
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Sets 21:30 straight through the form's time callback instead of through a picker dialog.
        form.onTimeSet(null, 21, 30);
        ((EditText) v.findViewById(R.id.duration_edit)).setText("10");
        v.findViewById(R.id.schedule_job_button).performClick();
        ShadowLooper.idleMainLooper();

        // Saving only queued SchedulingService's start, since Robolectric records service starts
        // without running them, so the intent is delivered here.
        schedule(started());
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        DateTime due = WED.withTime(21, 30, 0, 0);
        // At 10:00, 21:30 is still ahead today, so the single alarm is due this Wednesday, not
        // next week.
        assertEquals(due.getMillis(), set.get(0).triggerAtTime);
        assertTrue(set.get(0).allowWhileIdle);

        DateTimeUtils.setCurrentMillisFixed(due.getMillis());
        fire(set.get(0));
        Intent recording = started();
        assertEquals(AudioVideoRecordingService.class.getName(), recording.getComponent().getClassName());
        // The job sent to the recorder under the "Object" extra must equal the one the form saved.
        RecordJob saved = JobStore.load(context).get(0);
        RecordJob sent = RecordJob.fromBundle(recording.getBundleExtra("Object"));
        assertEquals(saved, sent);
        assertEquals("Evening", sent.getName());
        // Set again for the next week.
        assertEquals(due.plusWeeks(1).getMillis(), alarms.getScheduledAlarms().get(0).triggerAtTime);
    }

    @Test
    public void alarmGoesToEachDaysNextOccurrence() {
        at(10);
        // At 10:00, a 9:00 job on Monday, Wednesday and Friday; one alarm per day is expected.
        JobStore.save(context, Arrays.asList(job(1, 9, true, DayOfWeek.monday, DayOfWeek.wednesday, DayOfWeek.friday)));
        schedule(null);
        HashSet<Long> times = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            times.add(alarm.triggerAtTime);
        // Counting from Wednesday 9:00: Friday is plusDays(2), Monday is plusDays(5), and today's
        // passed slot moves to plusWeeks(1).
        DateTime nine = WED.withHourOfDay(9);
        // Friday is still ahead this week; today's 9:00 and Monday have passed.
        assertEquals(new HashSet<>(Arrays.asList(nine.plusDays(2).getMillis(), nine.plusWeeks(1).getMillis(),
                nine.plusDays(5).getMillis())), times);
    }

    @Test
    public void jobDeactivatedMovedOrDeletedDoesNotRecordOnItsOldAlarm() {
        at(9);
        RecordJob job = job(1, 10, true, DayOfWeek.wednesday);
        JobStore.save(context, Arrays.asList(job));
        schedule(null);
        // The 10:00 alarm set at 9:00 stays, because the deactivated job is saved without
        // scheduling again; it is then fired at 10:00.
        job.setActive(false);
        JobStore.save(context, Arrays.asList(job));
        at(10);
        Intent alarm = fire(alarms.getScheduledAlarms().get(0));
        assertNull(started());

        // Active again, but moved to Friday.
        job.setActive(true);
        job.setDays(new ArrayList<>(Arrays.asList(DayOfWeek.friday)));
        JobStore.save(context, Arrays.asList(job));
        // The same old alarm intent is delivered again after the job moved to Friday, so it must
        // not record on Wednesday.
        schedule(alarm);
        assertNull(started());

        // Deleted, while another job of that day stays.
        JobStore.save(context, Arrays.asList(job(2, 12, true, DayOfWeek.wednesday)));
        schedule(alarm);
        assertNull(started());
    }

    @Test
    public void oneTimeJobIsSetInactiveAfterItsRecordingAndRecurringStays() {
        at(9);
        RecordJob recurring = job(1, 10, true, DayOfWeek.wednesday);
        RecordJob once = job(2, 12, false, DayOfWeek.wednesday);
        JobStore.save(context, Arrays.asList(recurring, once));
        // As RecordingService does when each recording ends.
        JobStore.updateJob(context, RecordJob.fromBundle(recurring.toBundle()));
        JobStore.updateJob(context, RecordJob.fromBundle(once.toBundle()));

        List<RecordJob> jobs = JobStore.load(context);
        // Index 0 is the recurring job and 1 the one-time job, in the order they were saved.
        assertTrue(jobs.get(0).isActive());
        assertEquals(Arrays.asList(DayOfWeek.wednesday), jobs.get(0).getDays());
        assertFalse(jobs.get(1).isActive());
        // At 9:00 only the active recurring job gets an alarm, today at 10:00; the inactive
        // one-time job gets none.
        schedule(null);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(WED.withHourOfDay(10).getMillis(), alarms.getScheduledAlarms().get(0).triggerAtTime);
    }
}
