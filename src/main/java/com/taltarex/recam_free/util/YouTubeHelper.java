package com.taltarex.recam_free.util;

import android.content.Context;
import android.net.Uri;

import com.google.api.services.youtube.YouTube;

import java.io.InputStream;

// PLACEHOLDER, to be written for real
public class YouTubeHelper {
    public static String uploadVideo(YouTube youtube, InputStream in, long size, Uri uri, String path, String fileName, String jobName, Context context) {
        return null;
    }

    public static boolean checkVideoProcessed(String id, YouTube youtube) {
        return false;
    }
}
