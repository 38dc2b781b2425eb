package com.taltarex.recam_free.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// PLACEHOLDER, to be written for real
public class GoogleDriveUploadService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
