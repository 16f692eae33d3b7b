/*
 * Maps the PLAYER_TYPE string in the default shared preferences to PlayerType by name; a stored
 * name that is not a constant makes valueOf throw.
 */
package com.galravik.usaclassicrockradio;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences; the player type is streaming unless set otherwise.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
