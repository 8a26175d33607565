/*
 * Provides one shared instance of the VersionedDatabaseHelper subclass named "app_history" at
 * version 1; its create, upgrade and downgrade hooks only pass through to the base class.
 */
package app.history;

import android.content.Context;

import storage.VersionedDatabaseHelper;

public class HistoryStore extends VersionedDatabaseHelper {
    private static HistoryStore instance;

    private HistoryStore(Context context) {
        super(context,"app_history",1);
    }

    /**
     * Synchronized lazy creation; later calls reuse the first instance.
     */
    public static synchronized HistoryStore getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryStore(context);
        }
        return instance;
    }

    @Override
    protected void onCreate(int version) {
        super.onCreate(version);
    }

    @Override
    protected void onUpgrade(int oldVersion,int newVersion) {
        super.onUpgrade(oldVersion,newVersion);
    }

    @Override
    protected void onDowngrade(int oldVersion,int newVersion) {
        super.onDowngrade(oldVersion,newVersion);
    }
}
