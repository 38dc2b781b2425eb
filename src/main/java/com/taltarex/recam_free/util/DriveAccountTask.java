package com.taltarex.recam_free.util;

import android.app.Activity;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;

import java.io.IOException;

/**
 * Checks that the account can be used for Google Drive: it reads the Drive user of the account.
 */
public class DriveAccountTask extends AccountTask {
    public DriveAccountTask(Activity activity, GoogleAccountCredential credential, int requestCode) {
        super(activity, credential, requestCode);
    }

    @Override
    protected void checkAccount() throws IOException {
        new Drive.Builder(transport, jsonFactory, credential).setApplicationName(appName).build()
                .about().get().setFields("user").execute();
    }
}
