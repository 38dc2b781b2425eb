package com.taltarex.recam_free.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.taltarex.recam_free.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

/**
 * Checks in the background that the credential's account can be used for one Google service, by
 * a light call to it that gets a token on the way. When the user must act first, the request is
 * started from the activity with the given request code: granting access, or Play services' own
 * error dialog.
 */
public abstract class AccountTask extends AsyncTask<Void, Void, IOException> {
    protected final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    protected final JsonFactory jsonFactory = new GsonFactory();
    protected final GoogleAccountCredential credential;
    protected final String appName;
    private final Activity activity;
    private final int requestCode;

    protected AccountTask(Activity activity, GoogleAccountCredential credential, int requestCode) {
        this.activity = activity;
        this.credential = credential;
        this.requestCode = requestCode;
        this.appName = activity.getString(R.string.app_name);
    }

    /** Makes the service call that checks the account. */
    protected abstract void checkAccount() throws IOException;

    @Override
    protected IOException doInBackground(Void... params) {
        try {
            checkAccount();
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    /** Runs on the UI thread. */
    @Override
    protected void onPostExecute(IOException e) {
        // The Play services case is a kind of UserRecoverableAuthIOException, so it is tested first.
        if (e instanceof GooglePlayServicesAvailabilityIOException) {
            int status = ((GooglePlayServicesAvailabilityIOException) e).getConnectionStatusCode();
            GoogleApiAvailability.getInstance().getErrorDialog(activity, status, requestCode).show();
        } else if (e instanceof UserRecoverableAuthIOException) {
            activity.startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), requestCode);
        } else if (e != null) {
            Log.e(getClass().getSimpleName(), "Account check failed", e);
        }
    }
}
