package com.taltarex.recam_free.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.taltarex.recam_free.R;
import com.taltarex.recam_free.model.DayOfWeek;
import com.taltarex.recam_free.model.RecordJob;

import org.joda.time.LocalTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of record jobs: name, time and days, and a switch for active. Clicks, long clicks and
 * switch changes are reported with the row's position.
 */
public class JobAdapter extends RecyclerView.Adapter<JobAdapter.JobHolder> {
    private final ItemClickListener clickListener;
    private final ItemToggleListener toggleListener;
    private final ItemLongClickListener longClickListener;
    private List<RecordJob> items = new ArrayList<>();

    public JobAdapter(ItemClickListener clickListener, ItemToggleListener toggleListener, ItemLongClickListener longClickListener) {
        this.clickListener = clickListener;
        this.toggleListener = toggleListener;
        this.longClickListener = longClickListener;
    }

    public List<RecordJob> getItems() {
        return items;
    }

    public void setJobs(List<RecordJob> jobs) {
        items = jobs;
        notifyDataSetChanged();
    }

    public void remove(RecordJob job) {
        items.remove(job);
        notifyDataSetChanged();
    }

    /**
     * The list has no select mode, so toggles always apply.
     */
    public boolean isSelectMode() {
        return false;
    }

    @Override
    public JobHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new JobHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.job_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final JobHolder holder, int position) {
        RecordJob job = items.get(position);
        holder.name.setText(job.getName());

        StringBuilder schedule = new StringBuilder(new LocalTime(job.getRecTime()).toString("hh:mm a"));
        for (int i = 0; i < job.getDays().size(); i++) {
            DayOfWeek day = job.getDays().get(i);
            schedule.append(i == 0 ? "  " : ", ").append(day.getName().substring(0, 3));
        }
        holder.schedule.setText(schedule);

        // The listener is set after the state, so binding does not report a toggle.
        holder.active.setOnCheckedChangeListener(null);
        holder.active.setChecked(Boolean.TRUE.equals(job.isActive()));
        holder.active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleListener.onItemToggle(buttonView, isChecked, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClickListener.onItemLongClick(v, holder.getAdapterPosition());
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class JobHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView schedule;
        final Switch active;

        JobHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.job_name);
            schedule = (TextView) itemView.findViewById(R.id.job_schedule);
            active = (Switch) itemView.findViewById(R.id.job_active);
        }
    }
}
