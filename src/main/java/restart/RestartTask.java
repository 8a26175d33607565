/*
 * Starts ServicePackage as a foreground service through ContextCompat, using whichever start call
 * the running API level needs, from the context given at construction.
 */
package restart;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import net.raltatia.app_history.service.ServicePackage;

/**
 * Starts the package monitor as a foreground service.
 */
public final class RestartTask implements Runnable {
    private final Context context;

    public RestartTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        ContextCompat.startForegroundService(context, new Intent(context, ServicePackage.class));
    }
}
