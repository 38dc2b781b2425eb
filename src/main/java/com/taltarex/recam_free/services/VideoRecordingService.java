package com.taltarex.recam_free.services;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

/**
 * Records pictures from the job's camera, without sound.
 */
public class VideoRecordingService extends RecordingService {

    @Override
    public void onCreate() {
        super.onCreate();
        watchOrientation();
    }

    @Override
    protected void configure(MediaRecorder recorder) {
        CamcorderProfile profile = openCamera(recorder);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(profile.fileFormat);
        recorder.setVideoFrameRate(profile.videoFrameRate);
        recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        recorder.setVideoEncodingBitRate(profile.videoBitRate);
        recorder.setVideoEncoder(profile.videoCodec);
    }
}
