package com.taltarex.recam_free.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import com.taltarex.recam_free.R;
import com.taltarex.recam_free.ReCamMain;
import com.taltarex.recam_free.data.JobStore;
import com.taltarex.recam_free.util.NotificationHelper;
import com.taltarex.recam_free.util.YouTubeHelper;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The {@link com.taltarex.recam_free.services.YouTubeUploadService} uploads video to YouTube.
 */
public class YouTubeUploadService extends Service {

	/**
	 * Created once per service instance and shared by every YouTube client built in handleMessage.
	 */
	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = new GsonFactory();

	// Reattempt upload 3 times with 60 seconds between each attempt
	private static final int UPLOAD_MAX_REATTEMPTS = 3;
	private static final int UPLOAD_REATTEMPT_WAIT_TIME_MS = 60000;
	// Sleep interval between checks for YouTube status
	private static final int POLLING_WAIT_TIME_MS = 60000;
	// We'll wait at most 20 mins for YouTube to be done processing the
	// uploaded video
	private static final int POLLING_TIMEOUT_SECONDS = 60 * 20;
	// Holds the time polling started
	private static long lastPollTime;

	// Whether timeoutInSeconds have passed since startTime
	private static boolean isTimedOut(long startTime, int timeoutInSeconds) {
		// Example: a 1200 s timeout compares the elapsed time against 1,200,000 ms.
		return System.currentTimeMillis() - startTime >= timeoutInSeconds * 1000;
	}

	GoogleAccountCredential credential;

	// Reattempts count
	private int uploadAttempts;

	// The Looper object used by the handler
	private Looper looper;

	// The Handler that runs the uploads on the background thread
	private UploadHandler handler;

	// Simple helper method to sleep on a thread for amount in millis
	private static void sleep(int millis) throws InterruptedException {
		Log.d("YoutubeUploadService",
				String.format("Sleeping for [%d] ms ...", millis));
		Thread.sleep(millis);
		Log.d("YoutubeUploadService",
				String.format("Sleeping for [%d] ms ... done", millis));
	}

	// Uploads a video to YouTube with reattempts, then waits for it to be
	// processed
	private void uploadWithRetries(Uri videoUri, String recordingJobPath,
			String recordingFileName, String recordingJobName, YouTube youtube)
			throws InterruptedException {
		// Each job starts with all its reattempts
		uploadAttempts = 0;
		// Loop until the upload succeeds or the reattempts are used up
		while (true) {
			Log.i("YoutubeUploadService",
					String.format("Uploading [%s] to YouTube",
							videoUri.toString()));
			String strVideoId = uploadVideo(videoUri, recordingJobPath,
					recordingFileName, recordingJobName, youtube);
			// Video ID is present so video upload was successful. Wait for video
			// to be processed
			if (strVideoId != null) {
				Log.i("YoutubeUploadService",
						String.format("Uploaded video with ID: %s", strVideoId));
				// Processing is awaited on the handler thread, so the thread stays busy for up to
				// about 20 minutes after a successful upload and queued jobs wait behind it.
				waitForProcessing(strVideoId, youtube);
				break;
			} else {
				Log.e("YoutubeUploadService",
						String.format("Failed to upload %s",
								videoUri.toString()));
				// Increment uploadAttempts until the Max boundary to retry
				// uploading
				if (uploadAttempts++ < UPLOAD_MAX_REATTEMPTS) {
					// Post-increment compares the old count, so with a maximum of 3 the upload
					// runs up to 4 times: the first try plus 3 retries, each after a 60 s wait.
					Log.i(
							"YoutubeUploadService",
							String.format(
									"Will retry to upload the video ([%d] out of [%d] reattempts)",
									uploadAttempts, UPLOAD_MAX_REATTEMPTS));
					sleep(UPLOAD_REATTEMPT_WAIT_TIME_MS);
				} else if (uploadAttempts >= UPLOAD_MAX_REATTEMPTS) {
					// Show an error indicating upload failure
					showUploadError(recordingJobName);
					// Reached on the fourth failure, when uploadAttempts has become 4; the job is
					// marked and a notification shown before the loop ends.
					Log.e(
							"YoutubeUploadService",
							String.format(
									"Giving up on trying to upload %s after %d attempts",
									videoUri.toString(), uploadAttempts));
					break;
				}
			}
		}
	}

	// Waits for YouTube status to transform to processed from uploaded.
	private void waitForProcessing(String strVideoId, YouTube youtube)
			throws InterruptedException {
		// The timeout runs from the start of polling, not from the start of the upload.
		boolean isVideoProcessed = false;
		// Keep looping until timeout occurs or video is processed
		lastPollTime = System.currentTimeMillis();
		while (!isVideoProcessed) {
			isVideoProcessed = YouTubeHelper.checkVideoProcessed(strVideoId, youtube);
			// Video is done processing
			if (isVideoProcessed) {
				return;
			}
			// Video is still processing. Wait for some time before attempting
			// again.
			Log.d("YoutubeUploadService", String.format(
					"Video [%s] is not processed yet, will retry after [%d] seconds",
					strVideoId, POLLING_WAIT_TIME_MS / 1000));
			// The timeout is checked after each status check and before sleeping, so a 1200 s
			// limit with 60 s waits allows about 21 checks.
			if (isTimedOut(lastPollTime, POLLING_TIMEOUT_SECONDS)) {
				Log.d("YoutubeUploadService", String.format(
						"Bailing out polling for processing status after [%d] seconds",
						POLLING_TIMEOUT_SECONDS));
				break;
			}
			sleep(POLLING_WAIT_TIME_MS);
		}
	}

	private String uploadVideo(Uri videoUri, String recordingJobPath,
			String recordingFileName, String recordingJobName, YouTube youtube) {
		long fileSize = 0;
		InputStream fileInputStream = null;
		ParcelFileDescriptor fileDescriptor = null;
		try {
			fileDescriptor = getContentResolver().openFileDescriptor(videoUri, "r");
			fileSize = fileDescriptor.getStatSize();
			fileInputStream = getContentResolver()
					.openInputStream(videoUri);
			return YouTubeHelper.uploadVideo(youtube,
					fileInputStream, fileSize, videoUri, recordingJobPath,
					recordingFileName, recordingJobName, this);
		} catch (FileNotFoundException e) {
			// A file that cannot be opened returns null, which uploadWithRetries counts as a
			// failed attempt and retries.
			Log.e(getApplicationContext().toString(), e.getMessage());
		} finally {
			// The stream and descriptor are closed whether the helper returned or threw.
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
				if (fileDescriptor != null) {
					fileDescriptor.close();
				}
			} catch (IOException ignored) {
			}
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null; // not using bind, so... return null
	}

	/**
	 * Initialize {@link #looper} and {@link #handler} to deal with Intents
	 * asynchronously
	 */
	@Override
	public void onCreate() {
		// Create a separate HandlerThread to run on, as the call to an upload in
		// YouTube will block for an unspecified amount of time
		HandlerThread thread = new HandlerThread("YouTubeUploadServiceStart",
				Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper, which waits until the thread's looper
		// exists.
		thread.start();

		this.looper = thread.getLooper();
		// All start requests are handled one at a time on this background thread, in arrival
		// order.
		this.handler = new UploadHandler(looper);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		looper.quit();
		Log.i("YoutubeUploadService",
				this.getClass().getSimpleName() + " destroyed.");
	}

	/**
	 * Send Intents to {@link #handler} for processing
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("YoutubeUploadService",
				this.getClass().getSimpleName() + " onStartCommand.");
		// For each start request, send a message to start a job and deliver the
		// start ID so we know which request we're stopping when we finish the
		// job
		Message msg = handler.obtainMessage();
		// Each message carries its startId so stopSelf(startId) only stops the service if no later
		// start request has arrived.
		msg.arg1 = startId;
		// Each message carries its own intent, so a queued message works on the intent it was sent
		// with.
		msg.obj = intent;
		handler.sendMessage(msg);

		// If we get killed after returning from here, don't restart
		return START_NOT_STICKY;
	}

	private final class UploadHandler extends Handler {
		/**
		 * A constructor which takes a {@link android.os.Looper} to send {@link android.os.Message}s to
		 *
		 * @param looper the {@link android.os.Looper} to send {@link android.os.Message}s to
		 */
		public UploadHandler(Looper looper) {
			super(looper);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			Intent currentIntent = (Intent) msg.obj;
			Uri videoUri = currentIntent.getData();
			String accountName = currentIntent
					.getStringExtra("accountName");
			String recordingJobPath = currentIntent
					.getStringExtra("recording_job_path");
			String recordingFileName = currentIntent
					.getStringExtra("recording_file_name");
			String recordingJobName = currentIntent
					.getStringExtra("recording_job_name");

			credential = GoogleAccountCredential.usingOAuth2(
					getApplicationContext(),
					Arrays.asList("https://www.googleapis.com/auth/youtube"));
			credential.setSelectedAccountName(accountName);
			// The backoff governs retries when obtaining the OAuth token for the selected account.
			credential.setBackOff(new ExponentialBackOff());

			String appName = getResources().getString(R.string.app_name);

			YouTube youtube = new YouTube.Builder(httpTransport, jsonFactory,
					credential).setApplicationName(appName).build();
			// An interrupt ends the upload or polling early; stopSelf below still runs.
			try {
				uploadWithRetries(videoUri, recordingJobPath,
						recordingFileName, recordingJobName, youtube);
			} catch (InterruptedException e) {
				// Ignore for now
			}

			// Stop the service using the startId, so that we don't stop the
			// service in the middle of handling another job
			stopSelf(msg.arg1);
		}
	}

	/**
	 * Request code 999 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras
	 * on each call.
	 */
	protected PendingIntent createContentIntent() {
		// Creates an Intent for the ReCamMain Activity
		final Intent contentIntent = new Intent(this, ReCamMain.class);

		contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
		// existing ReCamMain.
		contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Creates a PendingIntent for opening the ReCamMain Activity
		return PendingIntent.getActivity(this,
				999,
				contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Spawns a new {@link android.app.Notification} to notify the user that the upload failed.
	 *
	 * @param recordingJobName the name of the recording job whose upload failed.
	 */
	public void showUploadError(String recordingJobName) {
		// The fixed id 1001 makes repeated upload failures replace the same notification.
		JobStore.updateJobByName(this, recordingJobName);
		NotificationHelper.showNotificationWithId(
				YouTubeUploadService.this,
				createContentIntent(),
				getString(R.string.youtube_upload),
				getString(R.string.youtube_access_issue),
				null, R.drawable.recam_icon, true, false, 1001);
	}
}
