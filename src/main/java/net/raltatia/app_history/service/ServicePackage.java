/*
 * A service that watches package events while it runs and turns each one into a numeric history
 * type. onCreate registers the receiver for six package actions with the package data scheme, and
 * onDestroy unregisters it. onStartCommand creates a silent notification channel on Android O and
 * later, then puts the service in the foreground. The receiver maps events to types 1 to 7 and
 * passes them with the package name to WorkerMain.enqueueUpdate. A removal that both replaces the
 * package and clears its data stores 4 in HistoryTypePrefs, so the next REPLACED broadcast records
 * 4 instead of 2 and resets the stored value to 0.
 */
package net.raltatia.app_history.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.history.HistoryTypePrefs;

import net.raltatia.app_history.R;
import net.raltatia.app_history.ui.ActivityMain;
import net.raltatia.app_history.worker.WorkerMain;

import app.flags.AppUtils;

public class ServicePackage extends Service {
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras may be null, so each branch that reads them checks first. The data string has
            // the form package:<name>; with the eight-character prefix cut off,
            // "package:com.example" becomes "com.example", and a missing data string gives "".
            Bundle bundle = intent.getExtras();
            // History type to record; 0 means nothing is recorded
            int histType = 0;
            // Strip the "package:" scheme prefix
            String packageName = (intent.getDataString() != null
                    ? intent.getDataString().substring (8) : "");

            // Only a fresh install records 1. An ADDED that is part of an update is skipped here,
            // because the REPLACED branch records it.
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                    && bundle != null
                    && !bundle.getBoolean(Intent.EXTRA_REPLACING)) {
                histType = 1;
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                HistoryTypePrefs prefs = new HistoryTypePrefs(context);
                // The marker is one stored value, not tied to a package name. It is used up here,
                // so only the first REPLACED after it records 4, and any other update records 2.
                if (prefs.getHistoryType() == 4) {
                    prefs.setHistoryType(0);
                    histType = 4;
                } else {
                    histType = 2;
                }
            } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())) {
                // A plain REMOVED does not match here. It falls to the next branch and records
                // nothing unless it sets the marker.
                histType = 3;
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                if (bundle != null
                        && bundle.getBoolean(Intent.EXTRA_REPLACING)
                        && bundle.getBoolean(Intent.EXTRA_DATA_REMOVED)) {
                    // No type is set, so nothing is queued for this broadcast; the REPLACED
                    // broadcast that follows is the one recorded.
                    new HistoryTypePrefs(context).setHistoryType(4);
                }
            } else if (Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {
                boolean enabled;
                try {
                    // Reads the package's current enabled state. If the lookup throws, for example
                    // because the package is gone, the broadcast is dropped with nothing queued.
                    enabled = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo.enabled;
                } catch (Exception ignore) {
                    return;
                }
                histType = (enabled ? 5 : 6);
            } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())) {
                histType = 7;
            }

            // Zero means the action was not one the receiver records.
            if (histType > 0) {
                WorkerMain.enqueueUpdate(context, packageName, histType);
            }

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only by starting it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        // Package broadcasts carry a package: data URI, and a filter with actions but no data
        // scheme does not match them.
        filter.addDataScheme("package");
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(packageReceiver, filter);
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering throws if the receiver is not registered. Catching it keeps
            // super.onDestroy running.
            unregisterReceiver(packageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id is the class name, and the channel is created only if it does not
            // exist, so repeated starts reuse it.
            if (nm != null && nm.getNotificationChannel(getClass().getName()) == null) {
                NotificationChannel channel =
                        new NotificationChannel(getClass().getName(),
                                getString(R.string.channel_package),
                                NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.enableLights(false);
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                nm.createNotificationChannel(channel);
            }
        }

        // The same class-name id ties the notification to the channel above. Versions before O
        // have no channels and do not use it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getClass().getName());
        builder.setSmallIcon(R.drawable.ic_service_running);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.msg_service_package));
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), ActivityMain.class), AppUtils.getPendingIntentFlags()));
        builder.setWhen(0L);
        // Every start posts under the fixed id 2, so repeated starts replace one notification
        // instead of adding more.
        startForeground(2, builder.build());

        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the receiver again through onCreate.
        return START_STICKY;
    }
}
