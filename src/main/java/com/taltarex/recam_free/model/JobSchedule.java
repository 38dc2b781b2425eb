/*
 * Pairs a recording job with a Joda interval. equals reports a match when the two intervals
 * overlap, so intervals that only touch end to start are not equal.
 */
package com.taltarex.recam_free.model;

import org.joda.time.ReadableInterval;

public class JobSchedule<T extends ReadableInterval> {
    private RecordJob job;
    private T schedule;

    public JobSchedule(RecordJob job, T schedule) {
        this.job = job;
        this.schedule = schedule;
    }

    public RecordJob getJob() {
        return job;
    }

    public T getSchedule() {
        return schedule;
    }

    @Override
    public boolean equals(Object obj) {
        JobSchedule<T> other = (JobSchedule<T>) obj;
        return schedule.overlaps(other.getSchedule());
    }
}
