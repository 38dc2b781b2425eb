package com.taltarex.recam_free.services;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;

/**
 * Records pictures from the job's camera with sound from its microphone.
 */
public class AudioVideoRecordingService extends VideoRecordingService {

    @Override
    protected void configure(MediaRecorder recorder) {
        CamcorderProfile profile = openCamera(recorder);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setProfile(profile);
    }
}
