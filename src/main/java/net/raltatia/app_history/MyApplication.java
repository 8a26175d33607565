package net.raltatia.app_history;

import android.preference.PreferenceManager;

import android.app.Application;

import restart.RestartTask;

public final class MyApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        try {
            // Nothing below runs until agree_permissions is stored as true; a missing value counts
            // as false.
            if (getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), MODE_PRIVATE).getBoolean("agree_permissions", false)) {
                new RestartTask(this).run();
            }
        } catch (Exception e) {
            // Failures are only logged, so application startup continues.
            e.printStackTrace();
        }
    }
}
