package com.taltarex.recam_free.model;

import com.taltarex.recam_free.util.StorageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A place a recording can go. Device volumes are named by their path; the cloud options carry the
 * primary volume's path, where the recording is written before it is uploaded.
 */
public class StorageOption extends NamedItem {
    public static final List<StorageOption> options = new ArrayList<>();

    private String value;

    public StorageOption(int id, String name, String value) {
        super(id, name);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static void loadOptions() {
        options.clear();
        for (StorageHelper.StorageEntry entry : StorageHelper.getStorageEntries()) {
            if (!entry.readOnly)
                options.add(new StorageOption(options.size(), entry.path, entry.path));
        }
        String primary = options.isEmpty() ? "" : options.get(0).getValue();
        options.add(new StorageOption(options.size(), "YouTube", primary));
        options.add(new StorageOption(options.size(), "Google Drive", primary));
    }
}
