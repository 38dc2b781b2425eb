/*
 * Checks the recording services and the manual form that starts and stops them, using
 * Robolectric's MediaRecorder, camera, sensor and notification shadows. Services are built with a
 * job bundle in the Object extra and inspected through their recorder field, whose shadow
 * HintRecorder also keeps the orientation hint. The form helpers open the manual screen, set
 * fields and press buttons, returning the latest alert's message; nextService takes started
 * services in order. Each test compares recorder settings, the notification with id 1000 and the
 * stored jobs with what the job asked for.
 */
package com.taltarex.recam_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static com.taltarex.recam_free.R.id.*;

import android.app.*;
import android.content.*;
import android.hardware.*;
import android.media.*;
import android.os.Environment;
import android.view.View;
import android.widget.*;

import com.taltarex.recam_free.data.JobStore;
import com.taltarex.recam_free.model.*;
import com.taltarex.recam_free.services.*;

import java.io.File;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.HintRecorder.class)
public class RecordingTest {
    /** The device's MediaRecorder, which also keeps the orientation hint it was given. */
    @Implements(MediaRecorder.class)
    public static class HintRecorder extends ShadowMediaRecorder {
        /**
         * Zero until setOrientationHint is called.
         */
        int hint;

        /**
         * Takes over this call from the shadow and keeps only the degrees.
         */
        @Implementation
        protected void setOrientationHint(int degrees) {
            hint = degrees;
        }
    }

    private Application app;
    /**
     * Built in setUp for every test; tearDown only destroys it.
     */
    private ActivityController<ReCamMain> main;
    private View form;

    @Before
    public void setUp() {
        TestDevice.setUp();
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(ReCamMain.class).setup();
    }

    @After
    public void tearDown() {
        main.destroy();
    }

    private View form() {
        // Menu item 2 opens the manual form; services started earlier are cleared so nextService
        // sees only those the form starts.
        main.get().onOptionsItemSelected(new RoboMenuItem(2));
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearStartedServices();
        // Kept in the field because set and press read their views from it.
        return form = ManualRecordFragment.getInstance().getView();
    }

    private String nextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Null once every started service has been taken.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private Notification notice() {
        // Recording notices are read under id 1000.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
    }

    private String title() {
        return notice().extras.getString(Notification.EXTRA_TITLE);
    }

    private static RecordJob job(int camera, VideoProfile profile) {
        RecordJob job = new RecordJob();
        job.setName("Job");
        job.setCameraId(camera);
        job.setVideoProfile(profile);
        job.setDurationValue(3);
        job.setDurationUnit(DurationUnit.minutes);
        job.setStorage(Environment.getExternalStorageDirectory().getPath());
        job.setCreatedTime(new Date(1000));
        job.setRecTime(new Date());
        return job;
    }

    private ServiceController<?> build(Class<? extends RecordingService> type, RecordJob job) {
        // The job travels as a bundle in the Object extra; create runs but startCommand does not,
        // so a test can act before recording starts.
        return Robolectric.buildService(type, new Intent(app, type).putExtra("Object", job.toBundle())).create();
    }

    private ServiceController<?> run(Class<? extends RecordingService> type, RecordJob job) {
        return build(type, job).startCommand(0, 1);
    }

    private static HintRecorder recorder(ServiceController<?> service) {
        // Reads the private recorder field and takes its shadow, which is a HintRecorder because
        // of the class's Config.
        return Shadow.extract(getField(service.get(), "recorder"));
    }

    private void set(int id, Object value) {
        View view = form.findViewById(id);
        // Booleans go to checkboxes and strings to text fields; any other type fails the cast.
        if (value instanceof Boolean) ((CheckBox) view).setChecked((Boolean) value);
        else ((EditText) view).setText((String) value);
    }

    private CharSequence press(int button) {
        form.findViewById(button).performClick();
        // Returns the latest alert's message, which is from an earlier press if this one showed no
        // alert.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void manualRecordingStartsRecordsAndStops() {
        form();
        set(job_name_field, "Walk");
        // Only the name is set; the sources and length keep the form's defaults.
        press(start_button_widget);
        Intent start = shadowOf(app).getNextStartedService();
        // With both sources left ticked, the start uses AudioVideoRecordingService.
        assertEquals(AudioVideoRecordingService.class.getName(), start.getComponent().getClassName());
        assertEquals("Walk", start.getBundleExtra("Object").getString("JobName"));

        ServiceController<?> service = Robolectric.buildService(AudioVideoRecordingService.class, start).create().startCommand(0, 1);
        HintRecorder recorder = recorder(service);
        // The first start command puts the recorder into the recording state.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(RecordingService.outputFile.getPath(), recorder.getOutputPath());
        // The form's default length gives a maximum of 10 * 1000 ms.
        assertEquals(10 * 1000, recorder.getMaxDuration());
        assertTrue(RecordingService.recording);
        assertEquals("Recording", title());
        assertTrue((notice().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the ongoing notice starts the same service with a stopObject bundle, so the tap
        // stops the recording.
        Intent stopIntent = shadowOf(notice().contentIntent).getSavedIntent();
        assertEquals(start.getComponent(), stopIntent.getComponent());
        assertNotNull(stopIntent.getBundleExtra("stopObject"));
        assertEquals(View.VISIBLE, form.findViewById(stop_button_widget).getVisibility());

        // The stop button starts the service again with a stop intent, delivered here as the
        // second start command.
        press(stop_button_widget);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("Recording stopped manually", title());
        // The stop request makes the service stop itself; destroy then releases the recorder.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(RecordingService.recording);
        assertEquals(View.VISIBLE, form.findViewById(start_button_widget).getVisibility());
    }

    @Test
    public void eachServiceRecordsItsSourcesFromTheJob() {
        // Adds a high-quality profile for camera 1 with 1280 by 720 video, which the high-profile
        // jobs are expected to use.
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_HIGH, 2, 2, 5000000, 24, 1280, 720, 3, 128000, 48000, 2));
        ServiceController<?> audio = run(AudioRecordingService.class, job(0, VideoProfile.low));
        HintRecorder sound = recorder(audio);
        assertEquals(MediaRecorder.AudioSource.MIC, sound.getAudioSource());
        // 3 minutes gives 3 * 60 * 1000 ms.
        assertEquals(3 * 60 * 1000, sound.getMaxDuration());
        // Output files go under the job's storage and start with the job name and an underscore.
        assertTrue(sound.getOutputPath().startsWith(Environment.getExternalStorageDirectory() + "/Job_"));
        audio.destroy();

        ServiceController<?> video = run(VideoRecordingService.class, job(1, VideoProfile.high));
        HintRecorder pictures = recorder(video);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(MediaRecorder.VideoSource.CAMERA, pictures.getVideoSource());
        // The video-only service sets no audio source, which leaves 0.
        assertEquals(0, pictures.getAudioSource());
        assertEquals(1280, pictures.getVideoWidth());
        video.destroy();
        // Destroying the service releases the camera.
        assertTrue(shadowOf(pictures.getCamera()).isReleased());

        ServiceController<?> both = run(AudioVideoRecordingService.class, job(1, VideoProfile.high));
        HintRecorder film = recorder(both);
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, film.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.CAMERA, film.getVideoSource());
        assertEquals(720, film.getVideoHeight());
        both.destroy();
        assertTrue(shadowOf(film.getCamera()).isReleased());
    }

    @Test
    public void videoFollowsTheDeviceOrientation() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // An accelerometer is added so the service has a sensor to follow.
        sensors.addSensor(accelerometer);
        ServiceController<?> upright = run(VideoRecordingService.class, job(0, VideoProfile.low));
        // With no sensor event yet, camera 0 gets a hint of 90.
        assertEquals(90, recorder(upright).hint);
        upright.destroy();

        ServiceController<?> turned = build(VideoRecordingService.class, job(1, VideoProfile.low));
        // Turned a quarter clockwise (90°)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-9.81f, 0, 0}).build());
        turned.startCommand(0, 1);
        // Camera 1 turned by 90 degrees is expected to give 270 - 90 = 180.
        assertEquals(270 - 90, recorder(turned).hint);
        // The service stays registered for sensor events while it runs, and destroy unregisters
        // it.
        assertFalse(sensors.getListeners().isEmpty());
        turned.destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void startPicksTheServiceForTheCheckboxesAndStopFollows() {
        form();
        set(job_name_field, "Walk");
        set(record_audio_checkbox, false);
        // With audio off, start and stop both go to VideoRecordingService; with video off, both go
        // to AudioRecordingService.
        press(start_button_widget);
        press(stop_button_widget);
        set(record_audio_checkbox, true);
        set(record_video_checkbox, false);
        press(start_button_widget);
        press(stop_button_widget);
        String video = VideoRecordingService.class.getName(), audio = AudioRecordingService.class.getName();
        // Stop starts the same service class as the start before it, so the four started services
        // come in pairs.
        assertEquals(Arrays.asList(video, video, audio, audio), Arrays.asList(nextService(), nextService(), nextService(), nextService()));
    }

    @Test
    public void formChecksShowTheirMessages() {
        form();
        // Stop before any start only warns.
        assertEquals("No recording was started from this screen.", press(stop_button_widget));
        set(record_audio_checkbox, false);
        set(record_video_checkbox, false);
        assertEquals("Please select video, audio or both.", press(start_button_widget));
        set(record_audio_checkbox, true);
        assertEquals("Please enter a job name.", press(start_button_widget));
        set(job_name_field, "Walk");
        set(duration_edit, "ten");
        assertEquals("Please enter the length as a number.", press(start_button_widget));
        set(duration_edit, "0");
        assertEquals("Please enter a length of at least 1.", press(start_button_widget));
        set(duration_edit, "99999999999");
        // A length too large for an int gets the same message as zero.
        assertEquals("Please enter a length of at least 1.", press(start_button_widget));
        set(duration_edit, "5");
        // With external storage removed and the options reloaded, there is no storage left to
        // pick.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        StorageOption.loadOptions();
        assertEquals("Please select a storage.", press(start_button_widget));
        // Failed checks start no service and leave the start button visible.
        assertNull(nextService());
        assertEquals(View.VISIBLE, form.findViewById(start_button_widget).getVisibility());
    }

    @Test
    public void reachingTheMaximumDurationFinishesTheJob() {
        RecordJob job = job(0, VideoProfile.low);
        JobStore.save(app, Collections.singletonList(job));
        ServiceController<?> service = run(AudioRecordingService.class, job);
        // Calling the recorder's info listener with the max-duration code acts as if the limit had
        // been reached.
        recorder(service).getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals("Recording finished", title());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Finishing the run marks the stored job inactive.
        assertFalse(JobStore.load(app).get(0).isActive());
        service.destroy();
    }

    @Test
    public void startsThatCannotRecordGiveAnErrorAndStop() throws Exception {
        // Camera 1 has no 480p profile.
        ServiceController<?> video = run(VideoRecordingService.class, job(1, VideoProfile.fourEightyP));
        assertEquals("Recording error", title());
        // stopRequested is read by reflection; an error sets it instead of letting the recording
        // run.
        assertTrue((Boolean) getField(video.get(), "stopRequested"));
        // The camera is taken before destroy so that its release can be checked afterwards.
        ShadowCamera camera = Shadow.extract(getField(video.get(), "camera"));
        video.destroy();
        assertTrue(camera.isReleased());

        RecordJob job = job(0, VideoProfile.low);
        // Marks the job's storage read-only; the audio service then stops before it makes a
        // recorder.
        ShadowEnvironment.setExternalStorageState(new File(job.getStorage()), Environment.MEDIA_MOUNTED_READ_ONLY);
        ServiceController<?> readOnly = run(AudioRecordingService.class, job);
        assertEquals("The storage is not writable.", notice().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(readOnly.get()).isStoppedBySelf());
        assertNull(getField(readOnly.get(), "recorder"));
        readOnly.destroy();

        // No storage folder can be made below a plain file, so there is no output file.
        File storage = new File(File.createTempFile("storage", ""), "ReCam");
        // The folder is reported as mounted, so only the failed folder creation stops the
        // recording.
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        job.setStorage(storage.getPath());
        ServiceController<?> audio = run(AudioRecordingService.class, job);
        assertEquals("Recording error", title());
        assertTrue((Boolean) getField(audio.get(), "stopRequested"));
        // The static recording flag stays false after the error.
        assertFalse(RecordingService.recording);
        audio.destroy();
    }
}
