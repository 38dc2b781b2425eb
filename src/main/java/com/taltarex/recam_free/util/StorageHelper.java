package com.taltarex.recam_free.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's external storage volumes: the primary one first, then any secondary ones
 * that the system names in SECONDARY_STORAGE.
 */
public class StorageHelper {

    public static class StorageEntry {
        public final String path;
        public final boolean readOnly;

        public StorageEntry(String path, boolean readOnly) {
            this.path = path;
            this.readOnly = readOnly;
        }
    }

    public static List<StorageEntry> getStorageEntries() {
        List<StorageEntry> entries = new ArrayList<>();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            entries.add(new StorageEntry(Environment.getExternalStorageDirectory().getAbsolutePath(),
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)));
        }
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(File.pathSeparator)) {
                File dir = new File(path);
                if (dir.isDirectory())
                    entries.add(new StorageEntry(dir.getAbsolutePath(), !dir.canWrite()));
            }
        }
        return entries;
    }
}
