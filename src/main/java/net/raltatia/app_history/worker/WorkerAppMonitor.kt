/*
 * Keeps ServiceAppMonitor running from WorkManager: doWork starts the service when no instance
 * exists, on the IO dispatcher, and always reports success. getForegroundInfo supplies the ongoing
 * notification WorkManager shows when it runs this work in the foreground. On Android O and later,
 * it first creates the notification channel if it does not exist.
 */
package net.raltatia.app_history.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.raltatia.app_history.R
import net.raltatia.app_history.service.ServiceAppMonitor

/**
 * ServiceAppMonitor が動いていなければ起動するワーカー。
 */
class WorkerAppMonitor(
        val context: Context,
        workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     *  サービスが未起動のときだけ起動する
     */
    override suspend fun doWork(): Result {
        // A null instance is taken to mean the service is not running, so a running service is
        // left alone.
        if (ServiceAppMonitor.instance == null) {
            withContext(Dispatchers.IO) {
                ServiceAppMonitor.Companion.start(context)
            }
        }
        // Success is returned whether or not a start was needed, so WorkManager never retries this
        // work.
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Notification channels exist only from Android O, and older versions ignore the channel
        // id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created once. Android keeps an existing channel's importance, lights
            // and vibration, so edits to the settings below do not reach installed devices.
            if (notificationManager.getNotificationChannel("net.raltatia.app_history.WorkerAppMonitor") == null) {
                val channel = NotificationChannel("net.raltatia.app_history.WorkerAppMonitor", context.getString(R.string.channel_name_worker), NotificationManager.IMPORTANCE_NONE)
                channel.setShowBadge(true)
                channel.enableLights(true)
                channel.setLightColor(Color.YELLOW)
                channel.enableVibration(true)
                channel.vibrationPattern = longArrayOf(100, 200, 100)

                notificationManager.createNotificationChannel(channel)
            }
        }
        val builder = NotificationCompat.Builder(context, "net.raltatia.app_history.WorkerAppMonitor")
        builder.setSmallIcon(R.drawable.ic_stat_info_24px)
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(context.getString(R.string.msg_running))
        builder.setContentIntent(PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        builder.setWhen(0)
        builder.setOngoing(true)
        // Notification id 1 is the id this foreground notification is posted and updated under.
        return ForegroundInfo(1, builder.build())
    }

}
