package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings: its default SharedPreferences, shared by the activity, the adapter and the
 * playback service.
 */
public final class SettingsPrefs {

    public static SharedPreferences getPreferences(Context pContext) {
        return PreferenceManager.getDefaultSharedPreferences(pContext);
    }
}
