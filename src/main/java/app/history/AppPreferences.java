/*
 * Reads and writes a few keys in the app's default SharedPreferences, each with a fallback that is
 * returned when the key was never stored.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

public class AppPreferences {
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs= PreferenceManager.getDefaultSharedPreferences(context);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    private String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value but no write result is returned.
        editor.apply();
    }

    public String getBuildId() {
        return getString("build_id","");
    }

    public boolean isNotificationEnabled() {
        // Notifications and vibration both count as on until a false value is stored.
        return getBoolean("notification_permission",true);
    }

    public String getNotificationRingtone() {
        // With no stored ringtone, the system's default notification sound URI is returned as a
        // string.
        return getString("notification_permission_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
    }

    public boolean isVibrationEnabled() {
        return getBoolean("notification_permission_vibration",true);
    }

    public void setBuildId(String value) {
        putString("build_id",value);
    }

    public void setNotificationRingtone(String value) {
        putString("notification_permission_ringtone",value);
    }
}
