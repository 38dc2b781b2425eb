/*
 * Drives ReCamMain under Robolectric to check cloud storage: choosing a Google account from the
 * storage spinner on the manual or job form, and handing finished recordings to the YouTube and
 * Google Drive upload services. setUp registers one Google account, makes AsyncTasks run inline
 * and grants the accounts permission. That lets chooseAccount walk through the spinner, the
 * account picker and the activity restart around it, in the order a device uses. endRecording
 * writes a file and destroys an AudioRecordingService so that it starts an upload service, which
 * upload or a ServiceController then runs. find looks the uploaded bytes up in GoogleApis.uploads.
 */
package com.taltarex.recam_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.taltarex.recam_free.data.JobStore;
import com.taltarex.recam_free.model.RecordJob;
import com.taltarex.recam_free.model.StorageOption;
import com.taltarex.recam_free.services.AudioRecordingService;
import com.taltarex.recam_free.services.GoogleDriveUploadService;
import com.taltarex.recam_free.services.RecordingService;
import com.taltarex.recam_free.services.YouTubeUploadService;
import com.taltarex.recam_free.util.AppContext;
import com.taltarex.recam_free.util.YouTubeAccountTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import googleapis.GoogleApis;
import playservices.ShadowPlayServicesUtil;
import playservices.ShadowGoogleAuthUtil;

/** Choosing a cloud account, and uploads to YouTube and Google Drive (stubs/ stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
    /**
     * The only account added to the AccountManager; the picker answers and the expected token keys
     * all use it.
     */
    private static final String ACCOUNT = "viewer@gmail.com";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by chooseAccount and null in the upload tests, so tearDown checks it before
     * destroying the activity.
     */
    private ActivityController<ReCamMain> controller;

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp();
        AppContext.initialize(app);
        // ShadowGoogleAuthUtil keeps tokens and needsConsent in static fields that outlive a test,
        // so reset comes before any test adds to them.
        ShadowGoogleAuthUtil.reset();
        GoogleApis.start();
        // Added under the com.google account type, the type a Google account picker and credential
        // look for.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        // Runs each AsyncTask on the calling thread, so the account task's background work
        // finishes within execute and only its main-thread steps wait for the looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted for every test; deniedAccountsPermissionResetsJobStorage denies it again before
        // opening the form.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The spinner tells its listener once, on layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // The property is process-wide, so it is cleared after each test.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Null when the test never opened the activity.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Opens the manual or a new job's form, picks the storage option by name and answers the account picker. */
    private ReCamMain chooseAccount(boolean jobForm, String storageName) {
        // setup takes the activity through create, start, resume and visible in order.
        controller = Robolectric.buildActivity(ReCamMain.class).setup();
        ReCamMain main = controller.get();
        if (jobForm) // as the job list's add button does
            main.showFragment(RecordJobFragment.forJob(null), "recordJobFragment");
        else
            main.onOptionsItemSelected(new RoboMenuItem(2));
        // Lets the fragment transaction finish so the form's spinner exists before it is looked
        // up.
        ShadowLooper.idleMainLooper();
        Spinner storage = (Spinner) main.findViewById(R.id.storage_spinner);
        // Selects by name rather than position, so the test does not depend on the order of
        // StorageOption.options; an unknown name leaves the spinner as it was.
        for (StorageOption option : StorageOption.options)
            if (option.getName().equals(storageName))
                storage.setSelection(StorageOption.options.indexOf(option));
        // Delivers the selection to the spinner's listener, which is expected to start the account
        // picker.
        ShadowLooper.idleMainLooper();
        // The picker must be the next activity started for a result, under request code 2.
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        // The picker covers the app, which starts again before it gets the answer.
        controller.pause().stop().restart();
        // The answer holds only the account name, in the AccountManager extra that an account
        // chooser returns.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // Idling after resume runs the account task's main-thread callbacks before the form is
        // inspected.
        controller.resume();
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void choosesYouTubeAccountInManualForm() {
        ReCamMain main = chooseAccount(false, "YouTube");
        // The form shows the account_name string, a space, then the chosen account.
        assertEquals(getString(R.string.account_name) + " " + ACCOUNT, ((TextView) main.findViewById(R.id.cloud_info)).getText().toString());
        // The account task got a token for YouTube and needed nothing from the user.
        assertTrue(ShadowGoogleAuthUtil.tokens.containsKey(ACCOUNT + " oauth2: https://www.googleapis.com/auth/youtube"));
        // A null result means no consent or Play services screen was started after the picker.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void accountTaskStartsRecoverableRequestsWithItsRequestCode() {
        // Access not yet granted: the consent request comes back to the form, and cancelling it
        // falls back to the first storage option.
        ShadowGoogleAuthUtil.needsConsent.add(ACCOUNT);
        // The consent need is added before the flow, so it is the token request made inside
        // chooseAccount that needs it.
        ReCamMain main = chooseAccount(false, "Google Drive");
        IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        // The consent request and, below, the update request both use code 4, the code the test
        // passes to the task.
        assertEquals(4, consent.requestCode);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, ((Spinner) main.findViewById(R.id.storage_spinner)).getSelectedItemPosition());

        // Play services out of date: its error dialog leads to the update with the same code.
        ShadowPlayServicesUtil.status = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        // A credential made outside the form lets the task run again after the Play services
        // status has been changed.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(main, Arrays.asList("https://www.googleapis.com/auth/youtube"));
        // The last argument is the request code the task must reuse when the update screen is
        // started.
        new YouTubeAccountTask(main, credential.setSelectedAccountName(ACCOUNT), 4).execute();
        ShadowLooper.idleMainLooper();
        // With AsyncTasks inline, the error dialog is showing once the main looper is idled.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicking the positive button is expected to start the update screen for a result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void deniedAccountsPermissionResetsJobStorage() {
        // Denied before the form opens; chooseAccount still answers the picker, and the form then
        // asks for the permission under code 3.
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        ReCamMain main = chooseAccount(true, "Google Drive");
        // The spinner keeps Google Drive until the permission answer arrives.
        assertEquals("Google Drive", ((StorageOption) ((Spinner) main.findViewById(R.id.storage_spinner)).getSelectedItem()).getName());
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        // The denial is delivered by calling the callback directly, as the system would after its
        // permission dialog.
        main.onRequestPermissionsResult(3, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, ((Spinner) main.findViewById(R.id.storage_spinner)).getSelectedItemPosition());
    }

    private String getString(int id) {
        return app.getString(id);
    }

    /**
     * Sets only the name and the created and recording times; each upload test sets its own
     * accounts.
     */
    private static RecordJob job(String name) {
        RecordJob job = new RecordJob();
        job.setName(name);
        job.setCreatedTime(new Date());
        job.setRecTime(new Date());
        return job;
    }

    /** Ends a recording of the job into a file with the given content; returns the started service. */
    private Intent endRecording(RecordJob job, byte[] content) throws Exception {
        // Destroying AudioRecordingService below is expected to hand this job and file to an
        // upload service, so both static fields are set before it is built.
        RecordingService.currentJob = job;
        // The file is named after the job, which gives Porch.mp4 in the Drive test.
        RecordingService.outputFile = new File(Environment.getExternalStorageDirectory(), job.getName() + ".mp4");
        FileOutputStream out = new FileOutputStream(RecordingService.outputFile);
        out.write(content);
        out.close();
        // Only create and destroy run, with no start command, so no recording is made and the
        // destroy is what starts the upload.
        Robolectric.buildService(AudioRecordingService.class).create().destroy();
        // Null when no upload service was started, which the stop-request test checks.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs an upload service on the intent until its background thread is done. */
    private void upload(Class<? extends Service> service, Intent intent) {
        // startCommand returns before the upload finishes; the loop then idles the service's
        // background looper, found by a thread name containing the service's simple name.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // Only live threads are idled, so a looper whose thread has ended is skipped.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && looper.getThread().getName().contains(service.getSimpleName()))
                shadowOf(looper).idle();
    }

    @Test
    public void uploadsRecordingsToYouTube() throws Exception {
        // Two jobs for one account check that a second request is queued behind the first, not
        // dropped.
        RecordJob job = job("Garden"), next = job("Gate");
        job.setYouTubeAccount(ACCOUNT);
        next.setYouTubeAccount(ACCOUNT);
        byte[] content = "garden video".getBytes(), nextContent = "gate video".getBytes();
        Intent intent = endRecording(job, content), nextIntent = endRecording(next, nextContent);
        // Only a YouTube account is set, so finishing the recording starts YouTubeUploadService.
        assertEquals(YouTubeUploadService.class.getName(), intent.getComponent().getClassName());
        // The second request comes while the first waits its turn.
        ServiceController<YouTubeUploadService> service = Robolectric.buildService(YouTubeUploadService.class, intent).create();
        // The private looper field is read by reflection so its queue can be paused.
        Looper looper = ReflectionHelpers.getField(service.get(), "looper");
        // While paused, the looper holds both start commands before either one runs.
        shadowOf(looper).pause();
        service.startCommand(0, 1).withIntent(nextIntent).startCommand(0, 2);
        // Idling runs both queued requests.
        shadowOf(looper).idle();
        // Unpaused so later work posted to the looper runs as soon as it is posted.
        shadowOf(looper).unPause();
        // find matches by content, so the two uploads are told apart without knowing their keys.
        GoogleApis.Upload video = find(content);
        // A YouTube upload carries the job name as snippet.title in its JSON resource.
        assertEquals("Garden", video.resource.getAsJsonObject("snippet").get("title").getAsString());
        assertEquals(ACCOUNT, video.account);
        assertEquals("Gate", find(nextContent).resource.getAsJsonObject("snippet").get("title").getAsString());
        // Destroyed after its requests, the service ends its thread.
        service.destroy();
        // Waits at most five seconds for the thread to end.
        looper.getThread().join(5000);
        assertFalse(looper.getThread().isAlive());
    }

    @Test
    public void uploadsRecordingToDrive() throws Exception {
        RecordJob job = job("Porch");
        job.setDriveAccount(ACCOUNT);
        byte[] content = "porch video".getBytes();
        Intent intent = endRecording(job, content);
        assertEquals(GoogleDriveUploadService.class.getName(), intent.getComponent().getClassName());
        // upload idles the Drive service's thread until the upload has run.
        upload(GoogleDriveUploadService.class, intent);
        GoogleApis.Upload file = find(content);
        // A Drive upload is checked by its kind and by its file name, which is the job name plus
        // .mp4.
        assertEquals("drive#file", file.resource.get("kind").getAsString());
        assertEquals("Porch.mp4", file.resource.get("name").getAsString());
    }

    @Test
    public void driveUploadWithoutAccessMarksJobAndNotifies() throws Exception {
        RecordJob job = job("Shed");
        job.setDriveAccount(ACCOUNT);
        // The job is stored first so the failed upload has a stored job to mark inactive.
        JobStore.save(app, Collections.singletonList(job));
        // The consent need is expected to make the Drive token request fail for this account.
        ShadowGoogleAuthUtil.needsConsent.add(ACCOUNT);
        // One byte of content is enough, since only the failure is checked.
        upload(GoogleDriveUploadService.class, endRecording(job, new byte[1]));
        assertFalse(JobStore.load(app).get(0).isActive());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects notification id 1002 for the failed Drive upload, with the drive_upload
        // string as its title.
        assertEquals(getString(R.string.drive_upload),
                shadowOf(notifications).getNotification(1002).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void recordingServiceUploadsToYouTubeFirstAndNotAfterStopRequest() throws Exception {
        RecordJob job = job("Both");
        job.setYouTubeAccount(ACCOUNT);
        job.setDriveAccount(ACCOUNT);
        // With both accounts set, the service started when the recording ends is
        // YouTubeUploadService.
        assertEquals(YouTubeUploadService.class.getName(), endRecording(job, new byte[1]).getComponent().getClassName());

        // Set again for the stop request, which names the job in its stopObject bundle.
        RecordingService.currentJob = job;
        Bundle stop = new Bundle();
        stop.putString("JobName", job.getName());
        // A stopObject extra holding JobName makes this command a stop request; the service is
        // created, started and destroyed in one chain.
        Robolectric.buildService(AudioRecordingService.class, new Intent().putExtra("stopObject", stop)).create().startCommand(0, 1).destroy();
        // After a stop request, no upload service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Searches every upload recorded by GoogleApis and compares whole byte arrays; when none
     * matches, it fails with the content shown as text.
     */
    private static GoogleApis.Upload find(byte[] content) {
        for (GoogleApis.Upload upload : GoogleApis.uploads.values())
            if (Arrays.equals(content, upload.content.toByteArray()))
                return upload;
        throw new AssertionError(new String(content) + " not uploaded");
    }
}
