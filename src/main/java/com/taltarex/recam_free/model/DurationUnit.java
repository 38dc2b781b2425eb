/*
 * Defines the three choices of duration unit, each with an id and the length of one unit in
 * milliseconds. RecordJob stores only the id.
 */
package com.taltarex.recam_free.model;

import com.taltarex.recam_free.R;
import com.taltarex.recam_free.util.AppContext;

import java.util.Comparator;

public class DurationUnit extends NamedItem {
    /**
     * Length of one unit: seconds 1,000, minutes 60,000 and hours 3,600,000, all of which fit in
     * an int.
     */
    private int millis;

    public DurationUnit(int id, String name, int millis) {
        super(id, name);
        this.millis = millis;
    }

    public int getMillis() {
        return millis;
    }

    public static final DurationUnit seconds = new DurationUnit(0, AppContext.context.getString(R.string.seconds), 1000);
    public static final DurationUnit minutes = new DurationUnit(1, AppContext.context.getString(R.string.minutes), 60*1000);
    public static final DurationUnit hours = new DurationUnit(2, AppContext.context.getString(R.string.hours), 60*60*1000);

    /**
     * Orders by id: seconds, then minutes, then hours.
     */
    public static final Comparator<DurationUnit> BY_ID = new Comparator<DurationUnit>() {
        public int compareById(DurationUnit a, DurationUnit b) {
            return a.getId().compareTo(b.getId());
        }

        public int compare(DurationUnit a, DurationUnit b) {
            return compareById(a, b);
        }
    };
}
