/*
 * Shows the saved recording jobs in a RecyclerView and handles the item callbacks that JobAdapter
 * reports back to it. Positions from those callbacks index into getJobs(), which is the adapter's
 * own list, so edits there change what is displayed. Every change is written through JobStore, the
 * list is then reloaded from the store, and SchedulingService is started again. reloadJobs loads
 * the stored jobs, sorts them newest-created first and toggles the empty-list label. recyclerView
 * and emptyView are assigned in onViewCreated, so every method that uses them needs that call to
 * have run first.
 */
package com.taltarex.recam_free;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarex.recam_free.data.JobStore;
import com.taltarex.recam_free.model.DayOfWeek;
import com.taltarex.recam_free.model.RecordJob;
import com.taltarex.recam_free.services.SchedulingService;
import com.taltarex.recam_free.widgets.CircularButton;
import com.taltarex.recam_free.widgets.ItemClickListener;
import com.taltarex.recam_free.widgets.ItemLongClickListener;
import com.taltarex.recam_free.widgets.ItemToggleListener;
import com.taltarex.recam_free.widgets.JobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class JobListFragment extends Fragment implements ItemClickListener, ItemToggleListener, ItemLongClickListener {

    /**
     * Created lazily by getInstance; every call after the first returns this same fragment.
     */
    private static JobListFragment instance;
    private RecyclerView recyclerView;
    private TextView emptyView;

    public static JobListFragment getInstance() {
        if (instance == null) {
            instance = new JobListFragment();
        }

        return instance;
    }

    private void startSchedulingService() {
        Intent serviceIntent = new Intent(getActivity(), SchedulingService.class);
        getActivity().startService(serviceIntent);
    }

    /**
     * Returns the adapter's backing list itself, so changes to its jobs, such as an added day, are
     * what JobStore.save later writes.
     */
    public List<RecordJob> getJobs() {
        return getAdapter().getItems();
    }

    @Override
    public void onItemClick(View v, int position) {
        // The host activity is cast to ReCamMain, so this fragment only works inside that
        // activity; the editor is shown under the tag "recordJobFragment".
        RecordJob r = getJobs().get(position);
        ((ReCamMain)getActivity()).showFragment(RecordJobFragment.forJob(r), "recordJobFragment");
    }

    @Override
    public void onItemToggle(View v, boolean isChecked, int position) {
        JobAdapter adapter = (JobAdapter) recyclerView.getAdapter();
        // Toggles are ignored while the adapter is in select mode or before the adapter exists.
        if(adapter != null && !adapter.isSelectMode()) {
            RecordJob job = getJobs().get(position);

            if (isChecked && job.getDays().isEmpty()) {
                // activated a record job that doesn't have any days set
                DateTime now = DateTime.now();

                // Takes only the time of day from the job and applies it to today's date. For
                // example, at Tuesday 18:00 with a record time of 09:00, today 09:00 is already
                // past, so it moves to Wednesday 09:00.
                LocalTime time = new LocalTime(job.getRecTime());
                DateTime activeDate = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), time.getHourOfDay(), time.getMinuteOfHour(), time.getSecondOfMinute());

                // move to the next day when today's time is not still ahead
                if (activeDate.isBefore(now) || activeDate.isEqual(now)) {
                    activeDate = activeDate.plusDays(1);
                }

                // Joda's getDayOfWeek runs from Monday = 1 to Sunday = 7, the same numbering
                // DayOfWeek uses for calendarDay, so Wednesday (3) finds the wednesday entry.
                DayOfWeek dayChoice = DayOfWeek.findByCalendarDay(activeDate.getDayOfWeek());

                // "hh:mm a" gives a 12-hour time with AM/PM and "EEEE" gives the full weekday
                // name, so the message reads like "…09:00 AM…Wednesday".
                Toast.makeText(getActivity(), getString(R.string.job_will_run) + activeDate.toString("hh:mm a") + getString(R.string.on) + activeDate.toString("EEEE"), Toast.LENGTH_SHORT).show();
                // Adds to the job's own day list, so from now on the job runs on that weekday.
                job.getDays().add(dayChoice);
            }

            job.setActive(isChecked);


            // Saving comes first because reloadJobs reads the jobs back from JobStore; it then
            // re-sorts them and rebinds the adapter, and only after that is the service started.
            JobStore.save(getActivity(), getJobs());
            reloadJobs();
            startSchedulingService();
        }
    }

    public JobAdapter getAdapter() {
        return (JobAdapter) recyclerView.getAdapter();
    }

    @Override
    public void onItemLongClick(View v, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.options_dialog));
        // Items come from R.array.dialog_selections: index 0 opens the editor and index 1 deletes
        // the job.
        builder.setItems(R.array.dialog_selections, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position is the one captured when the dialog opened; the job is looked up
                // only when an item is chosen.
                RecordJob job = getJobs().get(position);
                if(which == 0) {
                    ((ReCamMain)getActivity()).showFragment(RecordJobFragment.forJob(job), "recordJobFragment");
                } else if(which == 1) {
                    // The job is removed from the adapter first, so the save writes the list
                    // without it.
                    getAdapter().remove(job);
                    JobStore.save(getActivity(), getJobs());
                    if(getJobs().isEmpty())
                        emptyView.setVisibility(View.VISIBLE);
                    else
                        emptyView.setVisibility(View.INVISIBLE);

                    // The service is started again once the shortened list has been saved.
                    Intent serviceIntent = new Intent(getActivity(), SchedulingService.class);
                    getActivity().startService(serviceIntent);
                }
            }
        });
        builder.show();
    }

    public void reloadJobs() {
        List<RecordJob> jobs = JobStore.load(getActivity());
        if(jobs.isEmpty())
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.INVISIBLE);
        // byCreatedDesc calls compareTo on the created times, so every stored job needs one;
        // fromJson fills a missing created time with the current time.
        Collections.sort(jobs, RecordJob.byCreatedDesc);
        getAdapter().setJobs(jobs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout parameters are not resolved against
        // the container.
        return inflater.inflate(R.layout.fragment_record_job_list, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume shows changes saved by the editor fragment.
        reloadJobs();
    }

    @Override
    public void onStart() {
        super.onStart();

        startSchedulingService();
    }



    @Override
    public void onStop() {
        super.onStop();

        // The adapter is refreshed and the service started each time the fragment stops.
        recyclerView.getAdapter().notifyDataSetChanged();

        startSchedulingService();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        emptyView = (TextView)view.findViewById(R.id.empty_job_list_view);

        AdView adView = (AdView) view.findViewById(R.id.adView);
        // Ads are requested with the emulator registered as a test device.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adRequest);



        // The fragment is passed in as the listener for clicks, toggles and long clicks.
        JobAdapter adapter = new JobAdapter(this, this, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        CircularButton addButton = (CircularButton)view.findViewById(R.id.schedule_job_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReCamMain)getActivity()).showFragment(RecordJobFragment.forJob(null), "recordJobFragment");
            }
        });
    }
}
