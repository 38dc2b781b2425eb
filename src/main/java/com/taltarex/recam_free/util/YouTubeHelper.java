package com.taltarex.recam_free.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The YouTube Data API calls of YouTubeUploadService.
 */
public class YouTubeHelper {
    /**
     * Uploads the video (resumable) with the job's name as its title.
     *
     * @return the new video's id, or null when the upload failed
     */
    public static String uploadVideo(YouTube youtube, InputStream in, long size, Uri uri, String path, String fileName, String jobName, Context context) {
        Video video = new Video().setSnippet(new VideoSnippet().setTitle(jobName));
        InputStreamContent content = new InputStreamContent("video/*", new BufferedInputStream(in));
        content.setLength(size);
        try {
            // With media content the client uploads in a resumable session.
            return youtube.videos().insert(Arrays.asList("snippet"), video, content).execute().getId();
        } catch (IOException e) {
            Log.e("YouTubeHelper", "Upload of " + path + " failed", e);
            return null;
        }
    }

    /** Whether YouTube reports the video as processed; false also when it cannot be asked. */
    public static boolean checkVideoProcessed(String id, YouTube youtube) {
        try {
            List<Video> videos = youtube.videos().list(Arrays.asList("status")).setId(Arrays.asList(id)).execute().getItems();
            return videos != null && !videos.isEmpty() && "processed".equals(videos.get(0).getStatus().getUploadStatus());
        } catch (IOException e) {
            Log.e("YouTubeHelper", "Status of video " + id + " unknown", e);
            return false;
        }
    }
}
