package com.taltarex.recam_free.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltarex.recam_free.model.RecordJob;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the record jobs as one JSON array in the app's preferences.
 */
public class JobStore {
    private static final String PREFERENCES = "record_jobs";
    private static final String KEY = "jobs";

    private static Gson gson() {
        return new GsonBuilder().registerTypeAdapter(RecordJob.class, new RecordJob()).create();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static List<RecordJob> load(Context context) {
        String json = preferences(context).getString(KEY, null);
        if (json == null)
            return new ArrayList<>();
        return gson().fromJson(json, new TypeToken<ArrayList<RecordJob>>() {}.getType());
    }

    public static void save(Context context, List<RecordJob> jobs) {
        preferences(context).edit().putString(KEY, gson().toJson(jobs, new TypeToken<List<RecordJob>>() {}.getType())).commit();
    }

    /**
     * Called when the job's recording has ended.
     */
    public static void updateJob(Context context, RecordJob job) {
        List<RecordJob> jobs = load(context);
        int index = jobs.indexOf(job);
        if (index >= 0)
            markRun(context, jobs, jobs.get(index));
    }

    /**
     * Called when the upload of the named job's recording has failed.
     */
    public static void updateJobByName(Context context, String name) {
        List<RecordJob> jobs = load(context);
        for (RecordJob job : jobs) {
            if (job.getName() != null && job.getName().equals(name)) {
                markRun(context, jobs, job);
                return;
            }
        }
    }

    private static void markRun(Context context, List<RecordJob> jobs, RecordJob job) {
        // A job that is not recurring has had its one run.
        if (!Boolean.TRUE.equals(job.isRecurring()))
            job.setActive(false);
        save(context, jobs);
    }
}
