package com.taltarex.recam_free.services;

import android.media.MediaRecorder;

/**
 * Records sound from the microphone.
 */
public class AudioRecordingService extends RecordingService {

    @Override
    protected void configure(MediaRecorder recorder) {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }
}
