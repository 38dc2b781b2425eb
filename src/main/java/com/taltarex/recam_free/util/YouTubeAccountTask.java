package com.taltarex.recam_free.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

// PLACEHOLDER, to be written for real
public class YouTubeAccountTask extends AsyncTask<Void, Void, Void> {
    public YouTubeAccountTask(Activity activity, GoogleAccountCredential credential, int requestCode) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
