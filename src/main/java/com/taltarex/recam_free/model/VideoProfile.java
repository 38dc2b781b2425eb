/*
 * Defines nine video quality choices, each holding a CamcorderProfile quality constant, and
 * computes which of them each camera supports. loadProfiles empties profilesByCamera, then for
 * every camera index keeps the entries of `all` for which CamcorderProfile.hasProfile is true.
 * Each camera's list keeps the order of `all`. Labels come from AppContext.context when the class
 * initializes.
 */
package com.taltarex.recam_free.model;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.util.SparseArray;

import com.taltarex.recam_free.R;
import com.taltarex.recam_free.util.AppContext;

import java.util.ArrayList;
import java.util.List;

public class VideoProfile extends NamedItem {
    public static final VideoProfile low = new VideoProfile(0, AppContext.context.getString(R.string.low), CamcorderProfile.QUALITY_LOW);
    public static final VideoProfile high = new VideoProfile(1, AppContext.context.getString(R.string.high), CamcorderProfile.QUALITY_HIGH);
    public static final VideoProfile qcif = new VideoProfile(2, AppContext.context.getString(R.string.qcif), CamcorderProfile.QUALITY_QCIF);
    public static final VideoProfile cif = new VideoProfile(3, AppContext.context.getString(R.string.cif), CamcorderProfile.QUALITY_CIF);
    public static final VideoProfile fourEightyP = new VideoProfile(4, AppContext.context.getString(R.string.four_eighty_p), CamcorderProfile.QUALITY_480P);
    public static final VideoProfile sevenTwentyP = new VideoProfile(5, AppContext.context.getString(R.string.seven_twenty_p), CamcorderProfile.QUALITY_720P);
    public static final VideoProfile tenEightyP = new VideoProfile(6, AppContext.context.getString(R.string.ten_eighty_p), CamcorderProfile.QUALITY_1080P);
    public static final VideoProfile qvga = new VideoProfile(7, AppContext.context.getString(R.string.qvga), CamcorderProfile.QUALITY_QVGA);
    /**
     * Below Lollipop this entry holds the 1080P constant, and it is also left out of `all` there.
     */
    public static final VideoProfile fourK = new VideoProfile(8, AppContext.context.getString(R.string.four_k), Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? CamcorderProfile.QUALITY_1080P : CamcorderProfile.QUALITY_2160P);

    /**
     * Keyed by camera index; each value is the list of profiles that camera supports, in the order
     * of `all`.
     */
    public static final SparseArray<List<VideoProfile>> profilesByCamera = new SparseArray<>();

    private Integer quality;

    public VideoProfile(int id, String name, Integer quality) {
        super(id, name);
        this.quality = quality;
    }

    public static void loadProfiles() {
        profilesByCamera.clear();

        // Camera indices run from 0 up to the device's camera count, which matches the ids
        // CameraItem assigns.
        for(int i = 0; i < Camera.getNumberOfCameras(); i++) {
            loadProfilesFor(i);
        }
    }

    private static void loadProfilesFor(int cameraId) {
        List<VideoProfile> options = new ArrayList<>();

        for(int i = 0; i < all.length; i++) {
            // Null entries are skipped; on pre-Lollipop devices that is the 4K slot.
            if(all[i] != null && CamcorderProfile.hasProfile(cameraId, all[i].getQuality()))
                options.add(all[i]);
        }

        profilesByCamera.put(cameraId, options);
    }

    /**
     * Static fields initialize in the order they are written, so this array must stay below the
     * profile constants or it would capture nulls.
     */
    private static final VideoProfile[] all = new VideoProfile[] {
            VideoProfile.low,
            VideoProfile.high,
            VideoProfile.qcif,
            VideoProfile.cif,
            VideoProfile.fourEightyP,
            VideoProfile.sevenTwentyP,
            VideoProfile.tenEightyP,
            VideoProfile.qvga,
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : VideoProfile.fourK
    };

    public Integer getQuality() {
        return quality;
    }
}
