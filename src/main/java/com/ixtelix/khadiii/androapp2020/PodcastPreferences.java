/*
 * Reads the playback mode from the default shared preferences, so any component with a Context can
 * get it.
 */
package com.ixtelix.khadiii.androapp2020;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    private static final String KEY_PLAYBACK_MODE = "playback_mode";

    /**
     * The stored playback mode (its name in the default preferences), STREAM when none is stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, null);
        // A missing key skips valueOf. A stored name that matches no constant throws and reaches
        // the same STREAM default.
        if (name != null) {
            try {
                return PlaybackMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Not a mode name: fall back to the default.
            }
        }
        return PlaybackMode.STREAM;
    }
}
