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
        // A non-null instance is taken to mean the service is running, so start is called only
        // when it is absent, never a second time.
        if (ServiceAppMonitor.instance == null) {
            withContext(Dispatchers.IO) {
                ServiceAppMonitor.Companion.start(context)
            }
        }
        // Success is returned whether or not a start was needed; an exception from start fails the
        // work instead.
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val n_m = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channel settings cannot be changed after creation, so edits here reach only installs
            // where the channel does not exist yet.
            if (n_m.getNotificationChannel("net.raltatia.app_history.WorkerAppMonitor") == null) {
                val ch_1 = NotificationChannel("net.raltatia.app_history.WorkerAppMonitor", context.getString(R.string.channel_name_worker), NotificationManager.IMPORTANCE_NONE)
                ch_1.setShowBadge(true)
                ch_1.enableLights(true)
                ch_1.setLightColor(Color.YELLOW)
                ch_1.enableVibration(true)
                ch_1.vibrationPattern = longArrayOf(100, 200, 100)

                n_m.createNotificationChannel(ch_1)
            }
        }
        // This channel ID must match the one created above.
        val ntf = NotificationCompat.Builder(context, "net.raltatia.app_history.WorkerAppMonitor")
        ntf.setSmallIcon(R.drawable.ic_stat_info_24px)
        ntf.setContentTitle(context.getString(R.string.app_name))
        ntf.setContentText(context.getString(R.string.msg_running))
        // Android 12 and later require PendingIntents to declare mutability.
        ntf.setContentIntent(PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        ntf.setWhen(0)
        ntf.setOngoing(true)
        val  info: ForegroundInfo = ForegroundInfo(1, ntf.build())
        return info
    }

}
