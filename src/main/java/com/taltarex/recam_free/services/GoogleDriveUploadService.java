package com.taltarex.recam_free.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.taltarex.recam_free.R;
import com.taltarex.recam_free.ReCamMain;
import com.taltarex.recam_free.data.JobStore;
import com.taltarex.recam_free.util.NotificationHelper;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Uploads a recording to the Google Drive of the intent's account, under its file name. Start
 * requests are handled one at a time on a background thread, and the service stops after the last.
 */
public class GoogleDriveUploadService extends IntentService {

	public GoogleDriveUploadService() {
		super("GoogleDriveUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String recordingJobName = intent.getStringExtra("recording_job_name");
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
				Arrays.asList("https://www.googleapis.com/auth/drive.file"));
		credential.setSelectedAccountName(intent.getStringExtra("accountName"));
		Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
				.setApplicationName(getString(R.string.app_name)).build();
		File file = new File().setName(intent.getStringExtra("recording_file_name"));
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(intent.getData());
			// Recordings are MPEG-4 files.
			drive.files().create(file, new InputStreamContent("video/mp4", in)).execute();
			Log.i("GoogleDriveUploadService", "Uploaded " + intent.getStringExtra("recording_job_path"));
		} catch (IOException e) {
			Log.e("GoogleDriveUploadService", "Upload of " + intent.getStringExtra("recording_job_path") + " failed", e);
			showUploadError(recordingJobName);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Marks the job as YouTubeUploadService does, and shows the Drive upload error. */
	private void showUploadError(String recordingJobName) {
		JobStore.updateJobByName(this, recordingJobName);
		Intent contentIntent = new Intent(this, ReCamMain.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationHelper.showNotificationWithId(this,
				PendingIntent.getActivity(this, 999, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT),
				getString(R.string.drive_upload), getString(R.string.drive_access_issue),
				null, R.drawable.recam_icon, true, false, 1002);
	}
}
