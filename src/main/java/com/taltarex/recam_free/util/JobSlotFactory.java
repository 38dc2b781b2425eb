package com.taltarex.recam_free.util;

import com.taltarex.recam_free.model.DayOfWeek;
import com.taltarex.recam_free.model.RecordJob;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.LocalTime;

/**
 * Places a job's recording on one weekday of a fixed reference week, so that the slots of any two
 * jobs can be compared for overlap.
 */
public class JobSlotFactory {

    public static Interval scheduleFor(RecordJob job, DayOfWeek day) {
        LocalTime time = new LocalTime(job.getRecTime());
        // January 1st 2001 is a Monday, so calendar day 1 (Monday) to 7 (Sunday) are days 1 to 7.
        DateTime start = new DateTime(2001, 1, day.getCalendarDay(), time.getHourOfDay(),
                time.getMinuteOfHour(), time.getSecondOfMinute(), DateTimeZone.UTC);
        long length = (long) job.getDurationValue() * job.getDurationUnit().getMillis();
        return new Interval(start, start.plus(length));
    }
}
