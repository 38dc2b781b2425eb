package com.taltarex.recam_free.util;

import android.app.Activity;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.youtube.YouTube;

import java.io.IOException;
import java.util.Arrays;

/**
 * Checks that the account can be used for YouTube: it reads the account's own channel.
 */
public class YouTubeAccountTask extends AccountTask {
    public YouTubeAccountTask(Activity activity, GoogleAccountCredential credential, int requestCode) {
        super(activity, credential, requestCode);
    }

    @Override
    protected void checkAccount() throws IOException {
        new YouTube.Builder(transport, jsonFactory, credential).setApplicationName(appName).build()
                .channels().list(Arrays.asList("id")).setMine(true).execute();
    }
}
