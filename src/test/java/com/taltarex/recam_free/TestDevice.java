/*
 * Builds that device from Robolectric's shadows: camera info and camcorder profiles for each
 * camera id, then the external storage state.
 */
package com.taltarex.recam_free;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;

import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device the tests and the launcher run on: a back and a front camera with a few camcorder
 * profiles each, and mounted external storage.
 */
public class TestDevice {

    public static void setUp() {
        // Camera 0 has low, high and 480p profiles, camera 1 only low and high.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shadow keeps the general storage state and the state for each directory apart, so
        // both are set.
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
    }

    private static void addCamera(int id, int facing, int orientation, int... qualities) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        for (int quality : qualities) {
            // Every quality gets the same 30 fps, 640x480 H.264 video at 1000000 bit/s with mono
            // 44100 Hz AAC at 96000 bit/s, so only the quality value tells the profiles apart.
            ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(
                    30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000000, 30,
                    640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
    }
}
