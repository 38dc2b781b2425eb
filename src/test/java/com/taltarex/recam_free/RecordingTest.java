package com.taltarex.recam_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taltarex.recam_free.data.JobStore;
import com.taltarex.recam_free.model.DurationUnit;
import com.taltarex.recam_free.model.RecordJob;
import com.taltarex.recam_free.model.StorageOption;
import com.taltarex.recam_free.model.VideoProfile;
import com.taltarex.recam_free.services.AudioRecordingService;
import com.taltarex.recam_free.services.AudioVideoRecordingService;
import com.taltarex.recam_free.services.RecordingService;
import com.taltarex.recam_free.services.VideoRecordingService;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.HintRecorder.class)
public class RecordingTest {
    /** The device's MediaRecorder, which also keeps the orientation hint it was given. */
    @Implements(MediaRecorder.class)
    public static class HintRecorder extends ShadowMediaRecorder {
        int hint = -1;

        @Implementation
        protected void setOrientationHint(int degrees) {
            hint = degrees;
        }
    }

    private ActivityController<ReCamMain> main;

    @Before
    public void setUp() {
        TestDevice.setUp();
        main = Robolectric.buildActivity(ReCamMain.class).setup();
    }

    @After
    public void tearDown() {
        main.destroy();
    }

    private View form() {
        main.get().onOptionsItemSelected(new RoboMenuItem(2));
        ShadowLooper.idleMainLooper();
        shadowOf((Application) RuntimeEnvironment.getApplication()).clearStartedServices();
        return ManualRecordFragment.getInstance().getView();
    }

    private Intent nextService() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private Notification lastNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static RecordJob job(boolean audio, boolean video, int camera, VideoProfile profile) {
        RecordJob job = new RecordJob();
        job.setName("Job");
        job.setRecordAudio(audio);
        job.setRecordVideo(video);
        job.setCameraId(camera);
        job.setVideoProfile(profile);
        job.setDurationValue(3);
        job.setDurationUnit(DurationUnit.minutes);
        job.setStorage(Environment.getExternalStorageDirectory().getAbsolutePath());
        job.setCreatedTime(new java.util.Date(1000));
        job.setRecTime(new java.util.Date());
        return job;
    }

    private static <T extends RecordingService> ServiceController<T> run(Class<T> type, RecordJob job) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("Object", job.toBundle());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static HintRecorder recorder(ServiceController<?> service) {
        Object recorder = ReflectionHelpers.getField(service.get(), "recorder");
        return recorder == null ? null : (HintRecorder) Shadow.extract(recorder);
    }

    private static void click(View form, int id) {
        form.findViewById(id).performClick();
    }

    private static CharSequence dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void manualRecordingStartsRecordsAndStops() {
        View form = form();
        ((EditText) form.findViewById(R.id.job_name_field)).setText("Walk");
        form.findViewById(R.id.start_button_widget).performClick();

        Intent start = nextService();
        assertEquals(AudioVideoRecordingService.class.getName(), start.getComponent().getClassName());
        assertEquals("Walk", start.getBundleExtra("Object").getString("JobName"));
        ServiceController<AudioVideoRecordingService> service = Robolectric.buildService(AudioVideoRecordingService.class, start).create().startCommand(0, 1);
        ShadowMediaRecorder recorder = recorder(service);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(RecordingService.outputFile.getAbsolutePath(), recorder.getOutputPath());
        assertEquals(10 * 1000, recorder.getMaxDuration());
        assertSame(service.get(), recorder.getInfoListener());
        assertTrue(RecordingService.recording);
        Notification ongoing = lastNotification();
        assertEquals("Recording", title(ongoing));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent stopIntent = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(AudioVideoRecordingService.class.getName(), stopIntent.getComponent().getClassName());
        assertNotNull(stopIntent.getBundleExtra("stopObject"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.stop_button_widget).getVisibility());

        form.findViewById(R.id.stop_button_widget).performClick();
        Intent stop = nextService();
        assertEquals("Walk", stop.getBundleExtra("stopObject").getString("JobName"));
        service.withIntent(stop).startCommand(0, 2);
        assertEquals("Recording stopped manually", title(lastNotification()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(RecordingService.recording);
        assertEquals(View.VISIBLE, form.findViewById(R.id.start_button_widget).getVisibility());
    }

    @Test
    public void eachServiceRecordsItsSourcesFromTheJob() {
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                5000000, 24, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));

        ServiceController<AudioRecordingService> audio = run(AudioRecordingService.class, job(true, false, 0, VideoProfile.low));
        HintRecorder sound = recorder(audio);
        assertEquals(MediaRecorder.AudioSource.MIC, sound.getAudioSource());
        assertNull(sound.getCamera());
        assertEquals(3 * 60 * 1000, sound.getMaxDuration());
        assertTrue(sound.getOutputPath().startsWith(Environment.getExternalStorageDirectory() + "/Job_"));
        audio.destroy();

        ServiceController<VideoRecordingService> video = run(VideoRecordingService.class, job(false, true, 1, VideoProfile.high));
        HintRecorder pictures = recorder(video);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(MediaRecorder.VideoSource.CAMERA, pictures.getVideoSource());
        assertEquals(0, pictures.getAudioSource());
        assertEquals(1280, pictures.getVideoWidth());
        assertEquals(5000000, pictures.getVideoEncodingBitRate());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, pictures.getState());
        video.destroy();
        assertTrue(shadowOf(pictures.getCamera()).isReleased());

        ServiceController<AudioVideoRecordingService> both = run(AudioVideoRecordingService.class, job(true, true, 1, VideoProfile.high));
        HintRecorder film = recorder(both);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, film.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.CAMERA, film.getVideoSource());
        assertEquals(720, film.getVideoHeight());
        assertEquals(48000, film.getAudioSamplingRate());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, film.getState());
        both.destroy();
        assertTrue(shadowOf(film.getCamera()).isReleased());
    }

    @Test
    public void videoFollowsTheDeviceOrientation() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        ServiceController<VideoRecordingService> upright = run(VideoRecordingService.class, job(false, true, 0, VideoProfile.low));
        assertEquals(90, recorder(upright).hint);
        upright.destroy();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoRecordingService.class)
                .putExtra("Object", job(false, true, 1, VideoProfile.low).toBundle());
        ServiceController<VideoRecordingService> turned = Robolectric.buildService(VideoRecordingService.class, intent).create();
        // Turned a quarter clockwise: gravity along the device's -x axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-9.81f, 0, 0}).build());
        turned.startCommand(0, 1);
        assertEquals((270 - 90) % 360, recorder(turned).hint);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        turned.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void startPicksTheServiceForTheCheckboxesAndStopFollows() {
        View form = form();
        ((EditText) form.findViewById(R.id.job_name_field)).setText("Walk");
        ((CheckBox) form.findViewById(R.id.record_audio_checkbox)).setChecked(false);
        click(form, R.id.start_button_widget);
        assertEquals(VideoRecordingService.class.getName(), nextService().getComponent().getClassName());
        click(form, R.id.stop_button_widget);
        assertEquals(VideoRecordingService.class.getName(), nextService().getComponent().getClassName());

        ((CheckBox) form.findViewById(R.id.record_audio_checkbox)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.record_video_checkbox)).setChecked(false);
        click(form, R.id.start_button_widget);
        assertEquals(AudioRecordingService.class.getName(), nextService().getComponent().getClassName());
        click(form, R.id.stop_button_widget);
        Intent stop = nextService();
        assertEquals(AudioRecordingService.class.getName(), stop.getComponent().getClassName());
        assertNotNull(stop.getBundleExtra("stopObject"));
    }

    @Test
    public void formChecksShowTheirMessages() {
        View form = form();
        EditText length = (EditText) form.findViewById(R.id.duration_edit);
        click(form, R.id.stop_button_widget);
        assertEquals("No recording was started from this screen.", dialogMessage());

        ((CheckBox) form.findViewById(R.id.record_audio_checkbox)).setChecked(false);
        ((CheckBox) form.findViewById(R.id.record_video_checkbox)).setChecked(false);
        click(form, R.id.start_button_widget);
        assertEquals("Please select video, audio or both.", dialogMessage());
        ((CheckBox) form.findViewById(R.id.record_audio_checkbox)).setChecked(true);
        click(form, R.id.start_button_widget);
        assertEquals("Please enter a job name.", dialogMessage());
        ((EditText) form.findViewById(R.id.job_name_field)).setText("Walk");
        length.setText("ten");
        click(form, R.id.start_button_widget);
        assertEquals("Please enter the length as a number.", dialogMessage());
        length.setText("0");
        click(form, R.id.start_button_widget);
        assertEquals("Please enter a length of at least 1.", dialogMessage());
        length.setText("5");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        StorageOption.loadOptions();
        click(form, R.id.start_button_widget);
        assertEquals("Please select a storage.", dialogMessage());
        assertNull(nextService());
        assertEquals(View.VISIBLE, form.findViewById(R.id.start_button_widget).getVisibility());
    }

    @Test
    public void storageThatIsNotWritableGivesAnErrorAndNoRecording() {
        RecordJob job = job(true, false, 0, VideoProfile.low);
        ShadowEnvironment.setExternalStorageState(new File(job.getStorage()), Environment.MEDIA_MOUNTED_READ_ONLY);
        ServiceController<AudioRecordingService> service = run(AudioRecordingService.class, job);
        assertEquals("Recording error", title(lastNotification()));
        assertEquals("The storage is not writable.", lastNotification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(recorder(service));
        assertFalse(RecordingService.recording);
        service.destroy();
    }

    @Test
    public void reachingTheMaximumDurationFinishesTheJob() {
        RecordJob job = job(true, false, 0, VideoProfile.low);
        JobStore.save(RuntimeEnvironment.getApplication(), Collections.singletonList(job));
        ServiceController<AudioRecordingService> service = run(AudioRecordingService.class, job);
        HintRecorder recorder = recorder(service);
        recorder.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals("Recording finished", title(lastNotification()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(JobStore.load(RuntimeEnvironment.getApplication()).get(0).isActive());
        service.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(RecordingService.recording);
    }

    @Test
    public void aCameraOrRecorderThatFailsToStartGivesAnError() throws Exception {
        // Camera 1 has no 480p profile.
        ServiceController<VideoRecordingService> video = run(VideoRecordingService.class, job(false, true, 1, VideoProfile.fourEightyP));
        assertEquals("Recording error", title(lastNotification()));
        assertTrue(shadowOf(video.get()).isStoppedBySelf());
        assertTrue((Boolean) ReflectionHelpers.getField(video.get(), "stopRequested"));
        assertFalse(RecordingService.recording);
        Object camera = ReflectionHelpers.getField(video.get(), "camera");
        video.destroy();
        assertTrue(shadowOf((android.hardware.Camera) camera).isReleased());

        // A storage folder below a plain file cannot be made, so the recorder has no output file.
        File storage = new File(File.createTempFile("storage", ""), "ReCam");
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        RecordJob job = job(true, false, 0, VideoProfile.low);
        job.setStorage(storage.getPath());
        ServiceController<AudioRecordingService> audio = run(AudioRecordingService.class, job);
        assertEquals("Recording error", title(lastNotification()));
        assertTrue((Boolean) ReflectionHelpers.getField(audio.get(), "stopRequested"));
        assertFalse(RecordingService.recording);
        audio.destroy();
    }
}
