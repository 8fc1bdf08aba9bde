/*
 * Reads the app preferences, with a default for each value.
 */
package com.valrolia.candycamera;

import android.content.SharedPreferences;

public class SettingsReader {
    SharedPreferences prefs;

    public SettingsReader(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * The target is stored as a string: a missing key gives "400", and a non-numeric value such as
     * "abc" also falls back to 400.
     */
    public int getTargetMs() {
        int targetMs = 400;
        try {
            return Integer.parseInt(this.prefs.getString("targetMs", "400"));
        } catch (NumberFormatException e) {
            return targetMs;
        }
    }

    public boolean getShowFps() {
        return this.prefs.getBoolean("showFps", false);
    }

    public boolean getShowDistortGrid() {
        return this.prefs.getBoolean("showDistortGrid", false);
    }

    /**
     * Tutorial messages are on unless they are turned off.
     */
    public boolean getShowTutorialMessages() {
        return this.prefs.getBoolean("showTutorialMessages", true);
    }
}
