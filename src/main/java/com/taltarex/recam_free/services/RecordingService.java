package com.taltarex.recam_free.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.os.EnvironmentCompat;
import android.util.Log;

import com.taltarex.recam_free.ManualRecordFragment;
import com.taltarex.recam_free.JobListFragment;
import com.taltarex.recam_free.R;
import com.taltarex.recam_free.ReCamMain;
import com.taltarex.recam_free.data.JobStore;
import com.taltarex.recam_free.util.AppContext;
import com.taltarex.recam_free.util.NotificationHelper;
import com.taltarex.recam_free.util.StorageHelper;
import com.taltarex.recam_free.model.RecordJob;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses do the recording; the static fields are shared with the UI and reset in onDestroy.
 */
public abstract class RecordingService extends Service implements MediaRecorder.OnInfoListener {
    public static boolean recording = false;
    protected boolean stopRequested = false;
    public static RecordJob currentJob;
    public static File outputFile;
    protected MediaRecorder recorder;
    protected Camera camera;
    private OrientationListener orientationListener;
    private int orientation = 0;

    /**
     * Gives the recorder its sources and formats, before the output file and limits are set.
     */
    protected abstract void configure(MediaRecorder recorder) throws IOException;

    /**
     * Records the current job into a new output file until its duration is reached or a stop
     * request comes. A recorder or camera that fails to start ends the service with an error.
     */
    protected void startRecording() {
        try {
            final File file = createOutputFile();
            if (file == null) {
                throw new IOException("No output file in " + currentJob.getStorage());
            }
            recorder = new MediaRecorder();
            configure(recorder);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setMaxDuration(currentJob.getDurationValue() * currentJob.getDurationUnit().getMillis());
            recorder.setOnInfoListener(this);
            recorder.prepare();
            recorder.start();
            recording = true;
            NotificationHelper.showNotification(this, createStopIntent(), getString(R.string.recording_in_progress), getString(R.string.record_job_activity_label) + ": " + currentJob.getName(), null, R.drawable.recam_icon, false, true);
        } catch (IOException | RuntimeException e) {
            Log.e(getClass().getSimpleName(), "Recording could not start", e);
            stopRequested = true;
            notifyRecordingError();
        }
        if (ManualRecordFragment.sResumed) {
            ManualRecordFragment.getInstance().dismissProgressDialog();
            ManualRecordFragment.getInstance().updateStartStopButtons();
        }
    }

    /**
     * Opens the job's camera for the recorder, and sets the orientation hint from the latest
     * orientation the device reported.
     */
    protected CamcorderProfile openCamera(MediaRecorder recorder) {
        final int cameraId = currentJob.getCameraId();
        camera = Camera.open(cameraId);
        camera.unlock();
        recorder.setCamera(camera);
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        recorder.setOrientationHint(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation - orientation + 360) % 360 : (info.orientation + orientation) % 360);
        return CamcorderProfile.get(cameraId, currentJob.getVideoProfile().getQuality());
    }

    /**
     * Keeps the latest device orientation while the service runs, for openCamera's hint.
     */
    protected void watchOrientation() {
        orientationListener = new OrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int degrees) {
                // Flat readings (negative) keep the last upright orientation.
                if (degrees >= 0) {
                    orientation = ((degrees + 45) / 90 * 90) % 360;
                }
            }
        };
        orientationListener.enable();
    }

    protected void notifyRecordingError() {
        // A failed recording is not uploaded.
        stopRequested = true;
        notifyError(getString(R.string.recording_error), getString(R.string.recording_error_performing));
    }

    protected void notifyRecordingStopped(final RecordJob recordJob) {
        NotificationHelper.showNotification(this, createContentIntent(), getString(R.string.recording_stopped_manually), getString(R.string.record_job_activity_label) + ": " + recordJob.getName(), null, R.drawable.recam_icon, true, false);
        // The stored currentJob is updated; the passed job only supplies the name shown.
        JobStore.updateJob(this, currentJob);
        if (Boolean.TRUE.equals(JobListFragment.getInstance().isVisible())) {
            JobListFragment.getInstance().reloadJobs();
        }
        this.stopSelf();
    }

    protected void notifyError(final String recordingError, final String recordingErrorMsg) {
        NotificationHelper.showNotification(this, createContentIntent(), recordingError, recordingErrorMsg, null, R.drawable.recam_icon, true, false);
        this.stopSelf();
    }

    protected File createOutputFile() {
        final File mediaStorageDir;
        if (StringUtils.isBlank(currentJob.getStorage())) {
            //Fall back to the phone's Pictures directory when the job has no storage location
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ReCamApp");
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Above API 17 the stored path is used as-is; on older versions Pictures/ReCamApp is
            // appended under it.
            mediaStorageDir = new File(currentJob.getStorage());
        } else {
            mediaStorageDir = new File(currentJob.getStorage() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "ReCamApp");
        }
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                // Callers get null when the directory cannot be created.
                return null;
            }
        }
        // Create a media file name
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is <job name>_yyyyMMdd_HHmmss.mp4, so two files from one job started within the
        // same second share a name. onDestroy later reads the static outputFile.
        outputFile = new File(mediaStorageDir.getPath() + File.separator + currentJob.getName() + "_" + timeStamp + ".mp4");
        return outputFile;
    }

    protected PendingIntent createContentIntent() {
        // Creates an Intent for the ReCamMain Activity
        final Intent contentIntent = new Intent(this, ReCamMain.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Creates a PendingIntent for opening the ReCamMain Activity
        return PendingIntent.getActivity(this, 999, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected PendingIntent createStopIntent() {
        // Creates an Intent asking this service to stop the current job
        final Intent stopIntent = new Intent(this, getClass());
        // getClass() targets the concrete subclass, and onStartCommand checks the "stopObject"
        // extra first to treat this start as a stop.
        stopIntent.putExtra("stopObject", currentJob.toBundle());
        // Creates a PendingIntent that delivers it to this service
        return PendingIntent.getService(this, 999, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding not used - So return null
        return null;
    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Nothing was recorded, or the recorder never started.
                Log.w(getClass().getSimpleName(), "Recorder stop failed", e);
            }
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.lock();
            camera.release();
            camera = null;
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // Uploads only on a normal end, since stop requests, failed starts and recorder errors set
        // stopRequested.
        if (!stopRequested && (StringUtils.isNotBlank(currentJob.getYouTubeAccount()) || StringUtils.isNotBlank(currentJob.getDriveAccount()))) {
            // A YouTube account takes precedence; Drive is used only when the YouTube check fails.
            final Class uploadService = StringUtils.isNotBlank(currentJob.getYouTubeAccount()) ? YouTubeUploadService.class : GoogleDriveUploadService.class;
            final String accountName = StringUtils.isNotBlank(currentJob.getYouTubeAccount()) ? currentJob.getYouTubeAccount() : currentJob.getDriveAccount();
            // Starts the appropriate upload service
            final Intent uploadIntent = new Intent(this, uploadService);
            uploadIntent.setData(Uri.fromFile(outputFile));
            // These extra keys must match the names the upload services read from the intent.
            uploadIntent.putExtra("accountName", accountName);
            uploadIntent.putExtra("recording_job_name", currentJob.getName());
            uploadIntent.putExtra("recording_job_path",
                    outputFile.getAbsolutePath());
            uploadIntent.putExtra("recording_file_name", outputFile.getName());
            startService(uploadIntent);
        }
        // Static state is cleared so the UI and the next start see no active job.
        stopRequested = false;
        recording = false;
        currentJob = null;
        outputFile = null;
        if (ManualRecordFragment.sResumed) {
            ManualRecordFragment.getInstance().updateStartStopButtons();
        }
        super.onDestroy();
    }

    @Override
    public void onInfo(MediaRecorder media, int event, int extra) {
        // Reaching the maximum duration is the normal end: the job is saved, and stopping triggers
        // the upload in onDestroy.
        if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == event) {
            NotificationHelper.showNotification(this, createContentIntent(), getString(R.string.recording_finished), getString(R.string.record_job_activity_label) + ": " + currentJob.getName(), null, R.drawable.recam_icon, true, false);
            JobStore.updateJob(this, currentJob);
            if (JobListFragment.getInstance().isVisible()) {
                JobListFragment.getInstance().reloadJobs();
            }
            this.stopSelf();
        } else if (MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN == event) {
            Log.e(this.getClass().getSimpleName(), "ERROR UNKNOWN");
            notifyRecordingError();
        } else if (MediaRecorder.MEDIA_ERROR_SERVER_DIED == event) {
            Log.e(this.getClass().getSimpleName(), "ERROR SERVER DIED");
            notifyRecordingError();
        } else if (MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN == event) {
            Log.e(this.getClass().getSimpleName(), "ERROR RECORDER INFO UNKNOWN");
            notifyRecordingError();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Initialized before any branch.
        AppContext.initialize(this);
        //If we've received an intent to stop stop the service
        if (intent.getBundleExtra("stopObject") != null) {
            stopRequested = true;
            notifyRecordingStopped(RecordJob.fromBundle(intent.getBundleExtra("stopObject")));
            //Otherwise start it
        } else {
            Log.i("Recording Service", this.getClass().getSimpleName() + " has started.");
            //Check the RecordJob is populated or display an error
            final RecordJob recordJob;
            boolean isValidRecordJob;
            if ((recordJob = RecordJob.fromBundle(intent.getBundleExtra("Object"))) == null) {
                // With stopRequested set, onDestroy skips the upload check that reads currentJob,
                // which may be null here.
                stopRequested = true;
                notifyRecordingError();
                //If we're not recording
            } else if (!recording) {
                isValidRecordJob = false;
                //Check if the storage is valid
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Valid if a matching storage entry is not read-only
                    for (final StorageHelper.StorageEntry storageEntry : StorageHelper.getStorageEntries()) {
                        if (storageEntry.path.equalsIgnoreCase(recordJob.getStorage()) && !storageEntry.readOnly) {
                            isValidRecordJob = true;
                            break;
                        }
                    }
                } else {
                    final String externalStorageState;
                    // The File overload of getExternalStorageState exists from API 21; earlier
                    // versions use EnvironmentCompat.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        externalStorageState = Environment.getExternalStorageState(new File(recordJob.getStorage()));
                    } else {
                        externalStorageState = EnvironmentCompat.getStorageState(new File(recordJob.getStorage()));
                    }
                    // Only "mounted" counts as writable; "mounted_ro" and every other state fail.
                    if (!"mounted_ro".equalsIgnoreCase(externalStorageState)) {
                        isValidRecordJob = "mounted".equalsIgnoreCase(externalStorageState);
                    } else {
                        isValidRecordJob = false;
                    }
                }
                //If the storage isn't writable, notify the user and stop
                if (!isValidRecordJob) {
                    NotificationHelper.showNotification(this, createContentIntent(), getString(R.string.recording_error), getString(R.string.storage_writable_error), getString(R.string.record_job_activity_label) + ": " + recordJob.getName() + " " + getString(R.string.storage_writable_error_two), R.drawable.recam_icon, true, false);
                    // stopSelf only schedules destruction, so stopRequested and currentJob, set
                    // after it, are in place when onDestroy runs.
                    this.stopSelf();
                    stopRequested = true;
                }
                //Store the job for this recording
                currentJob = recordJob;
                if (isValidRecordJob) {
                    startRecording();
                }
            }
        }
        return START_NOT_STICKY;
    }
}
