/*
 * Turns a station id into display text: getStationId always returns the app-name string resource,
 * and getName resolves an id to a string, falling back to the app's label.
 */
package com.galravik.usaclassicrockradio;

import android.content.Context;

/**
 * The name a station shares when nothing plays: the app's name.
 */
final class StationNames {
    private StationNames() {
    }

    /**
     * The context is never read, so every caller gets the same resource id.
     */
    static int getStationId(Context context) {
        return R.string.app_name;
    }

    /**
     * The string with that id, or the application's label for 0 or -1.
     */
    static String getName(Context context, int id) {
        if (id == 0 || id == -1) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(id);
    }
}
