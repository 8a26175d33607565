/*
 * Stand-in for the versioned key-value store library, which no registry serves: int values kept
 * across restarts in a private SharedPreferences file of the given name, with the stored version
 * checked on open as SQLiteOpenHelper does for a database.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionedDatabaseHelper {
    private static final String VERSION_KEY = "version";
    private final SharedPreferences prefs;

    public VersionedDatabaseHelper(Context context, String name, int version) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        int storedVersion = prefs.getInt(VERSION_KEY, 0);
        if (storedVersion == 0) {
            onCreate(version);
        } else if (storedVersion < version) {
            onUpgrade(storedVersion, version);
        } else if (storedVersion > version) {
            onDowngrade(storedVersion, version);
        }
        if (storedVersion != version) {
            prefs.edit().putInt(VERSION_KEY, version).apply();
        }
    }

    protected void onCreate(int version) {
    }

    protected void onUpgrade(int oldVersion, int newVersion) {
    }

    protected void onDowngrade(int oldVersion, int newVersion) {
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
