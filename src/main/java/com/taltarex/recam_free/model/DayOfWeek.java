/*
 * Defines the seven weekdays as fixed instances, each with a Sunday-first id from 1 to 7 and a
 * separate calendarDay in Joda numbering. The ids are what RecordJob writes to JSON, while
 * calendarDay is what the lookup methods match against Joda's day of week. For example, wednesday
 * has id 4 but calendarDay 3. The labels are read from AppContext.context when the class
 * initializes, so that context must be set before the class is first used.
 */
package com.taltarex.recam_free.model;

import com.taltarex.recam_free.R;
import com.taltarex.recam_free.util.AppContext;
import com.taltarex.recam_free.util.EnumLookup;

import java.util.Comparator;

import org.joda.time.DateTime;

public class DayOfWeek extends NamedItem {

    public DayOfWeek(int id, String name, Integer calendarDay) {
        super(id, name);
        this.calendarDay = calendarDay;
    }

    /**
     * Scans the instances that EnumLookup supplies and returns the first one whose calendarDay
     * matches; it returns null when none matches, for example for 0 or 8.
     */
    public static DayOfWeek findByCalendarDay(int calendarDay) {
        for(DayOfWeek v : EnumLookup.valuesOf(DayOfWeek.class)) {
            if(v.getCalendarDay() == calendarDay)
                return v;
        }
        return null;
    }

    public static DayOfWeek forToday() {
        // Same scan as findByCalendarDay, using today's Joda day of week, where Monday = 1.
        int calendarDay = DateTime.now().getDayOfWeek();
        for(DayOfWeek v : EnumLookup.valuesOf(DayOfWeek.class)) {
            if(v.getCalendarDay() == calendarDay)
                return v;
        }

        return null;
    }

    private Integer calendarDay;

    public Integer getCalendarDay() {
        return calendarDay;
    }

    // day numbers run from Monday = 1 to Sunday = 7
    public static final DayOfWeek sunday = new DayOfWeek(1, AppContext.context.getString(R.string.sunday), 7);
    public static final DayOfWeek monday = new DayOfWeek(2, AppContext.context.getString(R.string.monday), 1);
    public static final DayOfWeek tuesday = new DayOfWeek(3, AppContext.context.getString(R.string.tuesday), 2);
    public static final DayOfWeek wednesday = new DayOfWeek(4, AppContext.context.getString(R.string.wednesday), 3);
    public static final DayOfWeek thursday = new DayOfWeek(5, AppContext.context.getString(R.string.thursday), 4);
    public static final DayOfWeek friday = new DayOfWeek(6, AppContext.context.getString(R.string.friday), 5);
    public static final DayOfWeek saturday = new DayOfWeek(7, AppContext.context.getString(R.string.saturday), 6);

    /**
     * Orders by id, which puts Sunday (1) first and Saturday (7) last.
     */
    public static final Comparator<DayOfWeek> BY_ID = new Comparator<DayOfWeek>() {
        public int compareById(DayOfWeek a, DayOfWeek b) {
            return a.getId().compareTo(b.getId());
        }

        public int compare(DayOfWeek a, DayOfWeek b) {
            return compareById(a, b);
        }
    };
}
