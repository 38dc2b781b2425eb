/*
 * Shows a form that creates or edits one scheduled recording job and writes the job list back to
 * storage. The view setup wires each control so that a pick goes straight into a single static job
 * object, while onStart fills a freshly created view from that job once. Validation and saving run
 * only when the schedule button is pressed. Choosing YouTube or Google Drive storage opens an
 * account picker, whose result comes back through onActivityResult and starts a background account
 * task. Saving checks the fields in a fixed order, compares the job's per-day schedules with those
 * of the other stored jobs, replaces or appends the job, saves the list and pops the screen.
 */
package com.taltarex.recam_free;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.taltarex.recam_free.data.JobStore;
import com.taltarex.recam_free.model.CameraItem;
import com.taltarex.recam_free.model.DayOfWeek;
import com.taltarex.recam_free.model.DurationUnit;
import com.taltarex.recam_free.model.JobSchedule;
import com.taltarex.recam_free.model.RecordJob;
import com.taltarex.recam_free.model.StorageOption;
import com.taltarex.recam_free.model.VideoProfile;
import com.taltarex.recam_free.util.DriveAccountTask;
import com.taltarex.recam_free.util.EnumLookup;
import com.taltarex.recam_free.util.JobSlotFactory;
import com.taltarex.recam_free.util.YouTubeAccountTask;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.Interval;
import org.joda.time.LocalTime;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Implements the time-set callback so the time picker can report back to this fragment directly as
 * its listener.
 */
public class RecordJobFragment extends Fragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Request codes for the permission prompt and for Play services dialogs and account tasks; the
     * account picker itself uses the literal code 2, which onActivityResult handles.
     */
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 3;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 4;

    /**
     * Single shared fragment. forJob reuses it and only swaps the job, so no field here is reset
     * by construction; onStart must repopulate every control of a new view.
     */
    private static RecordJobFragment instance = null;
    /**
     * Set for each new view; onStart fills such a view from the job once.
     */
    private boolean newView;

    private ImageView backgroundView;
    private Button timeButton;
    private Button dayButton;
    private EditText durationField;
    /**
     * Audio and video flags are copied into the job only when saving, while the video box also
     * shows or hides the camera options as it changes.
     */
    private CheckBox audioCheck, recurringCheck, videoCheck;
    /**
     * Row holding the linked cloud account name; hidden until a YouTube or Drive account is known.
     */
    private TableRow cloudLayout;

    private Spinner qualitySpinner, directionSpinner, durationUnitSpinner, storageSpinner;
    private Button cloudButton;
    private TextView cloudInfo;
    /**
     * True from onStart's restore of a saved job until the camera listener has put the job's
     * quality back; turning video off clears it, so a later camera event does not restore
     * anything.
     */
    private boolean restoringQuality = false;

    private EditText jobNameField;
    /**
     * Static, so the job being edited is shared by every instance and outlives the view; setJob
     * replaces it and the listeners write into it as the user picks values.
     */
    private static RecordJob currentJob;

    /**
     * Credential made by the last chooseAccount call; onActivityResult sets its account name and
     * hands it to the matching account task.
     */
    private GoogleAccountCredential credential;

    /**
     * Modal message with a single dismiss button; every validation error goes through here, so the
     * form stays open for correction.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder errorAlert = new AlertDialog.Builder(getActivity());
        errorAlert.setTitle(title);
        errorAlert.setMessage(message);
        errorAlert.setNegativeButton(getString(R.string.ok), null);
        errorAlert.show();
    }

    /**
     * Shows or hides the camera-direction and quality rows by toggling the spinners' parent
     * layouts, which must be LinearLayouts for the casts to hold.
     */
    private void setVideoOptionsEnabled(boolean enable) {
        if (!enable) {
            restoringQuality = false;
        }
        directionSpinner.setEnabled(enable);
        LinearLayout directionLayout = (LinearLayout) directionSpinner.getParent();
        directionLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        qualitySpinner.setEnabled(enable);
        LinearLayout qualityLayout = (LinearLayout) qualitySpinner.getParent();
        qualityLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the one shared fragment, created on first use, with the given job set as the one to
     * edit; passing null makes the next new view start a blank job in onStart.
     */
    public static RecordJobFragment forJob(RecordJob j) {
        if (instance == null) {
            instance = new RecordJobFragment();
        }
        instance.setJob(j);
        return instance;
    }

    private boolean checkPlayServices() {

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Only a SUCCESS status counts as available.
        boolean available = status == ConnectionResult.SUCCESS;

        // User-recoverable errors show a dialog. Every error, recoverable or not, returns false.
        if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            showPlayServicesError(status);
            available = false;
        }

        return available;
    }

    /**
     * Checks the job in a fixed order, shows the first problem found and returns false. For
     * example, a job with days and a time set but a duration of 0 stops at the length message
     * before any schedule is built. Overlap is detected by list membership, so it relies on
     * JobSchedule equality: two schedules clash exactly when equals says so.
     */
    private boolean validateJob() {
        // Boolean.TRUE.equals treats a null flag as unchecked, so a job with neither flag set
        // fails here.
        if (!Boolean.TRUE.equals(currentJob.isRecordVideo()) && !Boolean.TRUE.equals(currentJob.isRecordAudio())) {
            showAlert(getString(R.string.error), getString(R.string.error_select_video_audio));
        } else if (currentJob.getDays().isEmpty()) {
            showAlert(getString(R.string.error), getString(R.string.please_select_day));
        } else if (currentJob.getRecTime() == null) {
            showAlert(getString(R.string.error), getString(R.string.please_select_time));
        } else if (StringUtils.isBlank(currentJob.getName())) {
            showAlert(getString(R.string.error), getString(R.string.please_enter_job_name));
        } else if (currentJob.getDurationValue() == null || currentJob.getDurationValue() < 1) {
            showAlert(getString(R.string.error), getString(R.string.please_enter_length));
        } else if (currentJob.getDurationUnit() == null) {
            showAlert(getString(R.string.error), getString(R.string.please_enter_time_unit));
        } else {

            // validate overlapping schedules in same job
            List<JobSchedule> allSchedules = new ArrayList<JobSchedule>();

            // One schedule per chosen day, built from the job by JobSlotFactory; a day whose
            // schedule equals an earlier day's schedule stops the save and is named in the
            // message.
            for (DayOfWeek day : currentJob.getDays()) {
                JobSchedule ns = new JobSchedule<Interval>(currentJob, JobSlotFactory.scheduleFor(currentJob, day));

                if (!allSchedules.contains(ns)) {
                    allSchedules.add(ns);
                } else {
                    showAlert(getString(R.string.error), getString(R.string.error_overlap_one) + day.getName() + getString(R.string.error_overlap_two));
                    return false;
                }
            }

            // The stored list is loaded fresh for each check.
            List<RecordJob> alljobs = JobStore.load(this.getActivity());
            // validate all schedules
            for (RecordJob jobx : alljobs) {

                // skip over job if we are updating that case
                if (jobx.equals(currentJob))
                    continue;
                // Schedules of every other job go into the same list as the edited job's. A match
                // with any schedule added earlier stops the save, whether it belongs to the edited
                // job or to another stored job, and the message names this job and the owner of
                // the earlier schedule.
                for (DayOfWeek day : jobx.getDays()) {
                    JobSchedule<Interval> ns = new JobSchedule<Interval>(jobx, JobSlotFactory.scheduleFor(jobx, day));

                    if (!allSchedules.contains(ns)) {
                        allSchedules.add(ns);
                    } else {
                        // Fetches the schedule already in the list that equals the new one, so its
                        // job can be named.
                        JobSchedule<Interval> as = allSchedules.get(allSchedules.indexOf(ns));
                        // as = allschedule   ns - new one
                        showAlert(getString(R.string.error), getString(R.string.record_job_activity_label) + " " + jobx.getName() + " " + getString(R.string.error_overlap_with) + " " + as.getJob().getName() + getString(R.string.error_overlap_with_two));
                        return false;
                    }

                }
            }

            // Storage is checked only after the overlap checks, so a clash is reported before a
            // missing storage choice.
            if (StringUtils.isBlank(currentJob.getStorage())) {
                showAlert(getString(R.string.error), getString(R.string.please_select_storage));
                return false;
            }

            return true;

        }

        return false;
    }

    /**
     * Run by the schedule button. A non-numeric duration, such as an empty field or one with a
     * minus sign, shows an alert and copies nothing into the job.
     */
    public void saveJob() {

        if (!StringUtils.isNumeric(durationField.getText().toString())) {
            showAlert(getString(R.string.error), getString(R.string.please_enter_valid_length));
        } else {
            // Form values are copied into the shared job before validation. A failed validation
            // still leaves these edits in currentJob, and they are shown again the next time the
            // form opens.
            // A number too large for an int reads as 0, which validateJob rejects.
            currentJob.setDurationValue(NumberUtils.toInt(durationField.getText().toString()));
            currentJob.setRecurring(recurringCheck.isChecked());
            currentJob.setRecordAudio(audioCheck.isChecked());
            currentJob.setRecordVideo(videoCheck.isChecked());
            currentJob.setName(jobNameField.getText().toString());

            // The spinner holds StorageOption items, and the selected one's value is what the job
            // stores.
            StorageOption so = (StorageOption) storageSpinner.getSelectedItem();
            currentJob.setStorage(so.getValue());

            if (validateJob()) {
                // Only a job that passes validation is marked active and written.
                currentJob.setActive(true);

                List<RecordJob> jobs = JobStore.load(this.getActivity());

                // The job is merged into the fresh list by equality: an unknown job gets a
                // creation time and is appended, while a known one has its stored copy removed and
                // the edited object appended, so an edited job moves to the end of the list.
                if (!jobs.contains(currentJob)) {
                    currentJob.setCreatedTime(new Date());
                    jobs.add(currentJob);
                } else {
                    jobs.remove(currentJob);
                    jobs.add(currentJob);
                }

                // The full list is handed to JobStore.save, then the screen closes; goBack runs
                // only after a successful save, so a failed validation leaves the form open.
                JobStore.save(this.getActivity(), jobs);
                goBack();

            }

        }

    }

    /**
     * Posts the Play services error dialog to the UI thread, so it can be called from a background
     * task; cancelling that dialog returns through onActivityResult with
     * REQUEST_GOOGLE_PLAY_SERVICES and resets the storage choice.
     */
    public void showPlayServicesError(final int status) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GooglePlayServicesUtil.getErrorDialog(status, getActivity(), REQUEST_GOOGLE_PLAY_SERVICES).show();
            }
        });
    }

    /**
     * Only swaps the static job; the form shows it on the next new view, because onStart skips a
     * view it has already filled.
     */
    public void setJob(RecordJob j) {
        currentJob = j;
    }

    /**
     * Builds a new OAuth2 credential for the given scopes and opens the account picker. The choice
     * arrives in onActivityResult under request code 2, which reads the credential kept here, so
     * another call before the result replaces it.
     */
    public void chooseAccount(List<String> scopes) {

        credential = GoogleAccountCredential.usingOAuth2(getActivity(), scopes);

        startActivityForResult(credential.newChooseAccountIntent(), 2);

    }

    public void goBack() {

        // Hide the keyboard if a view has focus, then leave
        View view = this.getActivity().getCurrentFocus();
        // With nothing focused there is no keyboard window to hide, so the fragment just leaves.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Pops the fragment back stack and the app's own fragmentStack together; each exit through
        // this method removes one entry from both.
        this.getActivity().getFragmentManager().popBackStack();
        ReCamMain.fragmentStack.pop();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 2 is the account picker from chooseAccount, and
        // REQUEST_GOOGLE_PLAY_SERVICES comes from Play services dialogs; other codes are ignored.
        switch (requestCode) {

            case 2:

                if (resultCode == Activity.RESULT_OK && intent != null
                        && intent.getExtras() != null) {
                    String accountName =
                            intent.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // From Android 6.0 on, GET_ACCOUNTS is a runtime permission. The request
                        // is asynchronous, so the code below goes on at once; a denial reported to
                        // onRequestPermissionsResult resets storage.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int hasPermission = ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.GET_ACCOUNTS);

                            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(this.getActivity(),
                                        new String[]{Manifest.permission.GET_ACCOUNTS},
                                        REQUEST_PERMISSION_GET_ACCOUNTS);
                            }
                        }

                        // Exponential back-off and the chosen account are set on the credential
                        // before any account task starts.
                        credential.setBackOff(new ExponentialBackOff());
                        credential.setSelectedAccountName(accountName);

                        // The task and the job field are chosen by the storage option selected
                        // now; with any other option the account is only shown.
                        StorageOption so = (StorageOption) storageSpinner.getSelectedItem();

                        if (StringUtils.equalsIgnoreCase("youtube", so.getName())) {

                            new YouTubeAccountTask(getActivity(), credential, REQUEST_GOOGLE_PLAY_SERVICES).execute();

                            currentJob.setYouTubeAccount(accountName);
                        } else if (StringUtils.equalsIgnoreCase("google drive", so.getName())) {
                            new DriveAccountTask(getActivity(), credential, REQUEST_GOOGLE_PLAY_SERVICES).execute();
                            currentJob.setDriveAccount(accountName);
                        }

                        // The YouTube account wins when both are set; for example, a job holding
                        // only a Drive account shows that Drive name.
                        String theAccount = StringUtils.isBlank(currentJob.getYouTubeAccount()) ? currentJob.getDriveAccount() : currentJob.getYouTubeAccount();

                        cloudInfo.setText(getString(R.string.account_name) + " " + theAccount);
                        cloudLayout.setVisibility(View.VISIBLE);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED && StringUtils.isBlank(currentJob.getYouTubeAccount()) && StringUtils.isBlank(currentJob.getDriveAccount())) {
                    // A cancelled picker falls back to the first storage option only when the job
                    // has no cloud account of either kind; with a saved account the current choice
                    // is kept.
                    storageSpinner.setSelection(0);
                }

                break;
            case REQUEST_GOOGLE_PLAY_SERVICES:

                // Cancelling a Play services dialog resets storage to the first option.
                if (resultCode == Activity.RESULT_CANCELED) {
                    storageSpinner.setSelection(0);
                }

                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent, so the layout root's own layout parameters are not applied
        // against the container.
        return inflater.inflate(R.layout.fragment_record_job, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_GET_ACCOUNTS:
                // An empty result array, as when the prompt is interrupted, leaves the storage
                // choice alone; only an explicit denial resets it.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    storageSpinner.setSelection(0);
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A restart, as on return from the account picker, keeps the form and the job as they are.
        if (!newView)
            return;
        newView = false;

        if (currentJob != null) {

            // Raised before the camera is selected below; the camera listener sees it when the
            // spinner reports that selection and puts the job's quality back on the new profile
            // list.
            restoringQuality = true;

            // Sorts the job's own day list in place, then labels it with the first three letters
            // of each name joined by ", "; for example, days named Monday and Friday read "Mon,
            // Fri".
            Collections.sort(currentJob.getDays(), DayOfWeek.BY_ID);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < currentJob.getDays().size(); i++) {
                DayOfWeek day = currentJob.getDays().get(i);
                if (i == 0) {
                    sb.append(day.getName().substring(0, 3));

                } else {
                    sb.append(", " + day.getName().substring(0, 3));
                }
            }

            dayButton.setText(sb.toString());

            if (currentJob.getRecTime() == null) {
                timeButton.setText(R.string.select_time);

            } else {
                // Only the time of day of the stored date is used, and it is shown in 12-hour form
                // with an AM or PM marker whatever the device setting.
                LocalTime time = new LocalTime(currentJob.getRecTime().getTime());
                timeButton.setText(time.toString("hh:mm a"));
            }

            jobNameField.setText(currentJob.getName());
            // The camera id is used directly as a spinner position, so it has to fall within
            // CameraItem.cameras.
            directionSpinner.setSelection(currentJob.getCameraId());

            recurringCheck.setChecked(currentJob.isRecurring());
            durationField.setText(currentJob.getDurationValue() == null ? "" : String.valueOf(currentJob.getDurationValue()));

            // Walks the options in adapter order and stops at the first match: an option named
            // google drive when a Drive account is set, one named youtube when a YouTube account
            // is set, or, with neither account, the option whose value equals the stored storage
            // ignoring case. Selecting it makes the storage listener run, which with a saved
            // account just shows the name.
            StorageOption opt;
            for (int i = 0; i < storageSpinner.getAdapter().getCount(); i++) {
                opt = (StorageOption) storageSpinner.getAdapter().getItem(i);

                if (StringUtils.isNotBlank(currentJob.getDriveAccount()) && StringUtils.equalsIgnoreCase("google drive", opt.getName())) {

                    storageSpinner.setSelection(i);

                    // A saved account gets a fresh credential with the matching scope, and its
                    // account task runs again without opening the picker.
                    GoogleAccountCredential driveCredential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList("https://www.googleapis.com/auth/drive.file"));
                    driveCredential.setBackOff(new ExponentialBackOff());
                    driveCredential.setSelectedAccountName(currentJob.getDriveAccount());
                    new DriveAccountTask(getActivity(), driveCredential, REQUEST_GOOGLE_PLAY_SERVICES).execute();

                    break;
                } else if (StringUtils.isNotBlank(currentJob.getYouTubeAccount()) && StringUtils.equalsIgnoreCase("youtube", opt.getName())) {

                    storageSpinner.setSelection(i);

                    GoogleAccountCredential youTubeCredential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList("https://www.googleapis.com/auth/youtube"));
                    youTubeCredential.setBackOff(new ExponentialBackOff());
                    youTubeCredential.setSelectedAccountName(currentJob.getYouTubeAccount());
                    new YouTubeAccountTask(getActivity(), youTubeCredential, REQUEST_GOOGLE_PLAY_SERVICES).execute();
                    break;
                } else if (StringUtils.isBlank(currentJob.getYouTubeAccount()) && StringUtils.isBlank(currentJob.getDriveAccount()) && opt.getValue().equalsIgnoreCase(currentJob.getStorage())) {
                    storageSpinner.setSelection(i);
                    break;
                }
            }

            // Checking the box fires the video listener only on a change; the explicit call below
            // covers a box that already had this value.
            videoCheck.setChecked(currentJob.isRecordVideo());
            setVideoOptionsEnabled(currentJob.isRecordVideo());

            audioCheck.setChecked(currentJob.isRecordAudio());

        } else {
            // With no job set, a blank job is created and the controls are reset to their first
            // entry or emptied, so nothing from an earlier job shows.
            currentJob = new RecordJob();
            dayButton.setText(getString(R.string.select_day));
            timeButton.setText(R.string.select_time);
            jobNameField.setText(null);
            directionSpinner.setSelection(0);
            qualitySpinner.setSelection(0);
            recurringCheck.setChecked(false);
            durationField.setText(null);
            storageSpinner.setSelection(0);
            videoCheck.setChecked(true);
            audioCheck.setChecked(true);
            setVideoOptionsEnabled(true);

        }
        // Runs for both branches; the job's duration choice id is used as a position in the
        // id-sorted unit list built in onViewCreated.
        durationUnitSpinner.setSelection(currentJob.getDurationChoiceId());

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // For example, hour 14 and minute 5 show as "02:05 PM" and are stored as today's date at
        // that time; onStart later reads back only the time of day.
        LocalTime time = new LocalTime(hourOfDay, minute);
        timeButton.setText(time.toString("hh:mm a"));
        currentJob.setRecTime(time.toDateTimeToday().toDate());

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Marks the view as unfilled so the next onStart loads the job into it.
        newView = true;
        backgroundView = (ImageView) view.findViewById(R.id.background_view);

        // Before Jelly Bean the int setAlpha is used; both calls take 0 to 255, so 20 leaves the
        // background image faint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            backgroundView.setAlpha(20);
        } else {
            backgroundView.setImageAlpha(20);
        }


        TextView sectionLabel = (TextView) view.findViewById(R.id.section_label);


        Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/sofachrome_reg.ttf");
        sectionLabel.setTypeface(custom_font);
        sectionLabel.setTextColor(Color.WHITE);

        // Words at odd positions are wrapped in red font tags, and the words are joined with no
        // space between them; for example, words A, B and C give A, then B in red, then C.
        String scheduleString = getString(R.string.schedule_job);
        String[] scheduleWords = scheduleString.split(" ");
        String formatted = "";
        for (int x = 0; x < scheduleWords.length; x++) {
            if (x % 2 == 1) {
                formatted += "<font color=\"red\">" + scheduleWords[x] + "</font>";
            } else {
                formatted += scheduleWords[x];
            }
        }
        sectionLabel.setText(Html.fromHtml(formatted));

        dayButton = (Button) view.findViewById(R.id.day_picker);
        timeButton = (Button) view.findViewById(R.id.time_picker);
        jobNameField = (EditText) view.findViewById(R.id.job_name_field);
        directionSpinner = (Spinner) view.findViewById(R.id.camera_direction_spinner);
        qualitySpinner = (Spinner) view.findViewById(R.id.quality_profile_spinner);
        Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
        Button scheduleButton = (Button) view.findViewById(R.id.schedule_job_button);
        recurringCheck = (CheckBox) view.findViewById(R.id.checkbox_recurring);
        audioCheck = (CheckBox) view.findViewById(R.id.record_audio_checkbox);
        videoCheck = (CheckBox) view.findViewById(R.id.record_video_checkbox);
        durationField = (EditText) view.findViewById(R.id.duration_edit);
        storageSpinner = (Spinner) view.findViewById(R.id.storage_spinner);
        durationUnitSpinner = (Spinner) view.findViewById(R.id.duration_choice_view);

        cloudInfo = (TextView) view.findViewById(R.id.cloud_info);
        cloudButton = (Button) view.findViewById(R.id.cloud_button);
        cloudLayout = (TableRow) view.findViewById(R.id.cloud_layout);
        cloudLayout.setVisibility(View.GONE);

        AdView adView = (AdView) view.findViewById(R.id.adView);
        // The ad request marks the emulator as a test device.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adRequest);

        // Reopens the picker for the selected cloud option so the user can switch accounts; with
        // any other option the button does nothing.
        cloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageOption so = (StorageOption) storageSpinner.getSelectedItem();
                if (StringUtils.equalsIgnoreCase("youtube", so.getName())) {
                    chooseAccount(Arrays.asList("https://www.googleapis.com/auth/youtube"));
                } else if (StringUtils.equalsIgnoreCase("google drive", so.getName())) {
                    chooseAccount(Arrays.asList("https://www.googleapis.com/auth/drive.file"));
                }

            }
        });

        // Units are sorted by id, and the spinner positions follow this sorted order.
        List<DurationUnit> durationUnitList = EnumLookup.valuesOf(DurationUnit.class);
        Collections.sort(durationUnitList, DurationUnit.BY_ID);
        ArrayAdapter<DurationUnit> durationUnitAdapter = new ArrayAdapter<DurationUnit>(getActivity(), android.R.layout.simple_spinner_item, durationUnitList);

        durationUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        durationUnitSpinner.setAdapter(durationUnitAdapter);
        // Each pick writes the unit into the job, so validation sees it without reading the
        // spinner; nothing selected clears it and fails validation.
        durationUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                DurationUnit du = (DurationUnit) durationUnitSpinner.getAdapter().getItem(position);
                currentJob.setDurationUnit(du);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                currentJob.setDurationUnit(null);

            }
        });

        // Hides or shows the direction and quality rows as the box changes; turning video off does
        // not clear the job's camera or profile.
        videoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {

                setVideoOptionsEnabled(checked);

            }
        });

        dayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle(getString(R.string.select_day));

                final List<DayOfWeek> days = new ArrayList<>(currentJob.getDays());
                // One flag per entry of the days array. Day ids are taken as 1-based, so id 1 sets
                // the first entry and a tap at position which maps back to id which + 1.
                boolean[] checkedItems = new boolean[getResources().getStringArray(R.array.daysoftheweek).length];
                Arrays.fill(checkedItems, false);

                Collections.sort(currentJob.getDays(), DayOfWeek.BY_ID);
                for (DayOfWeek day : currentJob.getDays()) {
                    checkedItems[day.getId() - 1] = true;
                }

                builder.setMultiChoiceItems(R.array.daysoftheweek, checkedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which, boolean isChecked) {
                                // Each tap changes a copy of the job's days. The positive button
                                // gives the copy to the job, re-sorts it and rebuilds the label.
                                DayOfWeek day = EnumLookup.find(DayOfWeek.class,
                                        which + 1);
                                if (days.contains(day)) {
                                    days.remove(day);
                                } else {
                                    days.add(day);
                                }
                            }
                        });

                builder.setPositiveButton(R.string.submit,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                currentJob.setDays(days);
                                Collections.sort(currentJob.getDays(), DayOfWeek.BY_ID);
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < currentJob.getDays()
                                        .size(); i++) {
                                    DayOfWeek day = currentJob.getDays()
                                            .get(i);
                                    if (i == 0) {
                                        sb.append(day.getName()
                                                .substring(0, 3));

                                    } else {
                                        sb.append(", "
                                                + day.getName().substring(
                                                0, 3));
                                    }
                                }

                                dayButton.setText(sb.toString());
                            }
                        });

                // Cancel discards the copy, leaving the job's days as they were.
                builder.setNegativeButton(R.string.cancel, null);

                builder.show();

            }

        });

        // Opens the picker at the job's time; a job without a time passes null, which Joda's
        // LocalTime reads as the current time. With no job at all, the picker starts from the
        // calendar's current hour and minute.
        timeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int hourOfDay;
                int minute;

                if (currentJob == null) {
                    Calendar c = Calendar.getInstance();
                    hourOfDay = c.get(Calendar.HOUR_OF_DAY);
                    minute = c.get(Calendar.MINUTE);

                } else {
                    LocalTime time = new LocalTime(
                            currentJob.getRecTime());
                    hourOfDay = time.getHourOfDay();
                    minute = time.getMinuteOfHour();
                }

                // Passes this fragment as listener so the chosen time lands in onTimeSet; the
                // picker follows the device's 24-hour setting while the label stays in 12-hour
                // form.
                TimePickerDialog timePicker = new TimePickerDialog(
                        getActivity(), RecordJobFragment.this, hourOfDay, minute,
                        DateFormat.is24HourFormat(getActivity()));

                timePicker.show();

            }

        });

        ArrayAdapter<CameraItem> cameraAdapter = new ArrayAdapter<CameraItem>(
                getActivity(), android.R.layout.simple_spinner_item,
                CameraItem.cameras);
        cameraAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        directionSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {

                        // The camera's spinner position is the key for its profile list, so the
                        // order of CameraItem.cameras decides which profiles each camera offers.
                        List<VideoProfile> profiles = VideoProfile.profilesByCamera
                                .get(position);
                        ArrayAdapter<VideoProfile> profileAdapter = new ArrayAdapter<VideoProfile>(
                                getActivity(),
                                android.R.layout.simple_spinner_item,
                                profiles);
                        profileAdapter
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // A new adapter replaces the profile list on every camera change, which
                        // drops the previous quality choice unless the job's own is restored
                        // below.
                        qualitySpinner.setAdapter(profileAdapter);

                        // The spinner may report the job's own camera again after the restore; the
                        // new adapter then gets the job's quality back too.
                        if (restoringQuality || Integer.valueOf(position).equals(currentJob.getCameraId())) {
                            // Selects the job's saved profile in the list of the job's stored
                            // camera, which is still the previous id because it is only updated
                            // after this.
                            qualitySpinner.setSelection(VideoProfile.profilesByCamera.get(currentJob.getCameraId()).indexOf(currentJob.getVideoProfile()));
                            restoringQuality = false;
                        }

                        // The camera is stored as the spinner position only after the restore
                        // check, so that check compares against the previous camera.
                        currentJob.setCameraId(position);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // With no camera selected, the quality spinner gets an empty list and the
                        // job's camera is cleared.
                        ArrayAdapter<VideoProfile> emptyAdapter = new ArrayAdapter<VideoProfile>(
                                getActivity(),
                                android.R.layout.simple_spinner_item,
                                new ArrayList<VideoProfile>());
                        qualitySpinner.setAdapter(emptyAdapter);
                        currentJob.setCamera(null);

                    }

                });

        directionSpinner.setAdapter(cameraAdapter);

        qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // Writes the picked profile straight into the job; the restore in the camera
                // listener also lands here.
                VideoProfile vp = (VideoProfile) qualitySpinner.getAdapter()
                        .getItem(position);
                currentJob.setVideoProfile(vp);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                currentJob.setVideoProfile(null);

            }

        });

        // The spinner's list is StorageOption.options itself, which the storage listener below
        // indexes by position.
        ArrayAdapter<StorageOption> storageOptionArrayAdapter = new ArrayAdapter<StorageOption>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item,
                StorageOption.options);
        storageOptionArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        storageSpinner.setAdapter(storageOptionArrayAdapter);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goBack();
            }
        });

        scheduleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveJob();
            }
        });

        // Each storage pick updates the cloud row and the job's accounts; a refused or failed
        // cloud choice is undone by selecting the first option again.
        storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                final StorageOption so = StorageOption.options.get(i);

                if ("youtube".equalsIgnoreCase(so.getName())) {

                    // YouTube storage needs video; with video unchecked, a non-cancelable alert
                    // moves the choice back to the first option once dismissed.
                    if (!videoCheck.isChecked()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getString(R.string.error));
                        alert.setMessage(getResources().getString(R.string.youtube_save_error));
                        alert.setPositiveButton(getResources().getString(
                                R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int which) {
                                storageSpinner.setSelection(0);
                            }
                        });

                        alert.setCancelable(false);
                        alert.show();

                    } else if (checkPlayServices()) {

                        // A YouTube account already on the job is reused; otherwise the Drive
                        // account is cleared and the picker opens, and the new account is stored
                        // when onActivityResult returns.
                        if (StringUtils.isNotBlank(currentJob.getYouTubeAccount())) {

                            cloudInfo.setText(getString(R.string.account_name) + " " + currentJob.getYouTubeAccount());
                            cloudLayout.setVisibility(View.VISIBLE);

                        } else {
                            currentJob.setDriveAccount(null);
                            chooseAccount(Arrays.asList("https://www.googleapis.com/auth/youtube"));
                        }

                    } else {
                        storageSpinner.setSelection(0);
                    }

                } else if ("google drive".equalsIgnoreCase(so.getName())) {

                    // Drive works like YouTube but does not need video; if Play services are
                    // unavailable, the choice goes back to the first option.
                    if (checkPlayServices()) {

                        if (StringUtils.isNotBlank(currentJob.getDriveAccount())) {

                            cloudInfo.setText(getString(R.string.account_name) + " " + currentJob.getDriveAccount());
                            cloudLayout.setVisibility(View.VISIBLE);

                        } else {

                            currentJob.setYouTubeAccount(null);

                            chooseAccount(Arrays.asList("https://www.googleapis.com/auth/drive.file"));

                        }

                    } else {
                        storageSpinner.setSelection(0);
                    }

                } else {

                    // Any other option hides the row and drops both cloud accounts, so the saved
                    // job keeps no account for storage it no longer uses.
                    cloudLayout.setVisibility(View.GONE);
                    currentJob.setYouTubeAccount(null);
                    currentJob.setDriveAccount(null);

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // No selection is handled like a local option: the row is hidden and both accounts
                // are cleared.
                cloudLayout.setVisibility(View.GONE);
                currentJob.setYouTubeAccount(null);
                currentJob.setDriveAccount(null);
            }
        });

    }

}
