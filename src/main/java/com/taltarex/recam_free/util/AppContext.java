package com.taltarex.recam_free.util;

import android.content.Context;

/**
 * Keeps the application context for the option types, which read their names from resources
 * when their classes load.
 */
public class AppContext {
    public static Context context;

    public static void initialize(Context c) {
        context = c.getApplicationContext();
    }
}
