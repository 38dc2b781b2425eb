/*
 * Builds the shared list of device cameras from android.hardware.Camera. loadCameras empties the
 * list, then adds one item per camera index with a label chosen by facing. Because each item's id
 * is its index and items are added in index order, CameraItem.cameras.get(id) returns the camera
 * with that id.
 */
package com.taltarex.recam_free.model;

import android.hardware.Camera;

import com.taltarex.recam_free.R;
import com.taltarex.recam_free.util.AppContext;

import java.util.ArrayList;
import java.util.List;

public class CameraItem extends NamedItem {

    private int facing;
    /**
     * Empty until loadCameras runs; each run rebuilds it from scratch.
     */
    public static final List<CameraItem> cameras = new ArrayList<>();

    public CameraItem(int id, String name, int facing) {
        super(id, name);
        this.facing = facing;
    }

    private static String labelFor(int facing) {
        String label;
        switch (facing) {
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                label = AppContext.context.getString(R.string.camera_front);
                break;
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                label = AppContext.context.getString(R.string.camera_back);
                break;
            default:
                // For a facing other than front or back, the generic label is followed by the raw
                // facing number.
                label = AppContext.context.getString(R.string.camera_label_generic) + String.valueOf(facing);
        }

        return label;
    }

    public static void loadCameras() {
        cameras.clear();

        int num = Camera.getNumberOfCameras();

        for(int i = 0; i < num; i++) {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, camInfo);

            CameraItem item = new CameraItem(i, labelFor(camInfo.facing), camInfo.facing);
            cameras.add(item);
        }
    }
}
