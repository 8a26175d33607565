/*
 * Runs a foreground service that holds a partial wake lock and a package-broadcast receiver for
 * its whole lifetime, and records package changes into the T_HISTORY and T_APP tables. onCreate
 * acquires the wake lock and registers the receiver, and onDestroy undoes both. onStartCommand
 * posts the ongoing notification on every start and may run initial data loading. recordHistory
 * reads the stored T_APP row, builds the new state from the package manager (or reuses the stored
 * state for type 3), inserts a history row, then updates T_APP and may post a notification, all
 * inside one database transaction.
 */
package net.raltatia.app_history.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import compat.getPackageInfoCompat
import core.AppPrefs
import core.PackageReceiver
import database.DatabaseManager
import database.initialData
import helper.drawableToBitmap
import helper.notifyHistory
import net.raltatia.app_history.R
import net.raltatia.app_history.model.DataHistory
import net.raltatia.app_history.ui.ActivityMain
import tools.checkPermissions
import tools.getRecentChange
import tools.nextNotificationId
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.Collections
import kotlin.math.min

class ServiceAppMonitor : Service() {
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so it is non-null only while this service is
         * alive; it is a plain var with no locking.
         */
        var instance: ServiceAppMonitor? = null
    }
    /**
     * Created in onCreate; recordHistory reads isRecordEnabled from it, so recordHistory must not
     * run before onCreate.
     */
    private lateinit var mPrefs: AppPrefs
    private var wakeLock: PowerManager.WakeLock? = null
    private val syncList = Collections.synchronizedList(ArrayList<Any>())
    /**
     * Built at field initialization with this service as its second argument; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private val packageReceiver = PackageReceiver(8, this)

    override fun onCreate() {
        super.onCreate()
        instance = this

        mPrefs = AppPrefs(this)

        //パワーマネージャー
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        //パーシャルウェイクロック
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:app_history")
        // Acquired without a timeout, so the CPU stays awake until onDestroy releases it.
        wakeLock?.acquire()

        //受信レシーバー
        var filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED)
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED)
        filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED)
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of the actions above.
        filter.addDataScheme("package")
        // Highest priority, so this receiver is ordered ahead of lower-priority receivers for
        // ordered broadcasts.
        filter.priority = Int.MAX_VALUE
        registerReceiver(packageReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()

        //登録解除
        try {
            // unregisterReceiver throws if the receiver is not registered; the error is only
            // printed, so the wake lock below is still released.
            unregisterReceiver(packageReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //ウェイクロック解放
        wakeLock?.release()
        instance = null
    }

    /**
     * Binding is not supported; returning null means clients can only start this service.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //通知チャンネルの生成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only on the first start; later starts find it by id and skip
            // creation.
            if(notificationManager.getNotificationChannel("net.raltatia.app_history.service.ServicePackage")==null) {
                // Low importance with lights, vibration, badge and sound all turned off keeps the
                // persistent notification quiet.
                val notificationChannel = NotificationChannel(
                    "net.raltatia.app_history.service.ServicePackage",
                    getString(R.string.channel_package),
                    NotificationManager.IMPORTANCE_LOW
                )
                notificationChannel.enableLights(false)
                notificationChannel.enableVibration(false)
                notificationChannel.setShowBadge(false)
                notificationChannel.setSound(null, null)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }

        //インテントの生成
        val serviceIntent = Intent(this, ActivityMain::class.java)
        // Tapping the notification opens ActivityMain in a fresh task, clearing any task that
        // already exists.
        serviceIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        //通知の生成
        val builder = NotificationCompat.Builder(this, "net.raltatia.app_history.service.ServicePackage")
        builder.setSmallIcon(R.drawable.ic_baseline_android_24)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText(getString(R.string.msg_service_package))
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0 and refreshes its
        // extras on each start.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, serviceIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        builder.setOngoing(true)
        builder.setWhen(0)

        //フォアグランドサービスとして設定
        val notification = builder.build()
        // Called on every start command with the same id 2, so the one ongoing notification is
        // replaced rather than duplicated.
        startForeground(2, notification)

        //初期処理
        if (intent != null) {
            // Only the INITIAL_DATA action runs initialData; any other action, or the null intent
            // of a sticky restart, just keeps the service in the foreground.
            when (intent.action) {
                "net.raltatia.app_history.action.INITIAL_DATA" -> initialData(this)
            }
        }

        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand with a null intent.
        return START_STICKY    }

    /**
     * Synchronized on the service instance, so concurrent calls run one at a time and each sees
     * the T_APP state left by the previous call. historyType chooses the path: 2 to 6 read the
     * stored T_APP row first, 3 reuses that row instead of querying the package manager, 5 and 6
     * only change enabled, 1, 2 and 4 replace the T_APP row, and 3 marks it deleted.
     */
    @Synchronized fun recordHistory(historyType: Int, packageName: String?) {
        val pm = packageManager
        // Gates the history insert and the T_APP changes. It turns false when types 2 to 6 find no
        // stored row, when type 5 or 6 finds enabled already in its target state, or when the new
        // name is blank.
        var isValid = true
        var oldVersionCode = 0L
        var oldAppName: String? = ""
        var oldVersionName: String? = ""
        var oldPermissions = ""
        var oldAppIcon : ByteArray? = null
        var oldLaunchFlg = 0
        var oldEnabled = 0
        var oldSystemFlg = 0
        var newAppIcon : ByteArray? = null
        var newAppName: String? = ""
        var newVersionCode = 0L
        var newVersionName: String? = ""
        var newPermissions: String? = ""
        var newLaunchFlg = 0
        var newSystemFlg = 0
        var newEnabled = 0
        var recentChange: String? = ""

        //サイズ取得
        val iconWidth = resources.getDimension(android.R.dimen.app_icon_size).toInt()
        val iconHeight = resources.getDimension(android.R.dimen.app_icon_size).toInt()

        var db: SQLiteDatabase? = null
        try {
            // If getting the database throws, db stays null and the finally block skips closing
            // it.
            db = DatabaseManager.getInstance(this).writableDatabase

            //トランザクション開始
            db.beginTransactionNonExclusive()

            //旧情報の取得
            if (historyType in 2..6) {
                // Reads by column position from SELECT *, so this depends on T_APP's column order:
                // index 1 is the icon through index 8 enabled.
                db.rawQuery(" SELECT * FROM T_APP WHERE package_name = ?", arrayOf(packageName))?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        oldAppIcon = cursor.getBlob(1)
                        oldAppName = cursor.getString(2)
                        oldVersionCode = cursor.getLong(3)
                        oldVersionName = cursor.getString(4)
                        oldPermissions = cursor.getString(5)
                        oldLaunchFlg = cursor.getInt(6)
                        oldSystemFlg = cursor.getInt(7)
                        oldEnabled = cursor.getInt(8)
                    } else {
                        // With no stored row, types 2 to 6 write no history; type 3 also ends with
                        // a blank new name, and its deleted update matches no rows.
                        isValid = false
                    }
                }
            }

            //新情報の取得＆アプリ情報取得
            if (historyType == 3) {
                //旧情報を設定
                newAppName = oldAppName
                newAppIcon = oldAppIcon
                newVersionCode = oldVersionCode
                newVersionName = oldVersionName
                newPermissions = oldPermissions
                newLaunchFlg = oldLaunchFlg
                newSystemFlg = oldSystemFlg
                newEnabled = oldEnabled
            } else {
                //アプリ情報が取得できるかチェック
                val packageInfoFlag = PackageManager.GET_PERMISSIONS or PackageManager.GET_META_DATA
                // If this call throws, the outer catch skips everything below and the transaction
                // is never marked successful, so nothing is written.
                val packageInfo = getPackageInfoCompat(pm, packageName, packageInfoFlag)

                //アイコン
                try {
                    val drawable = packageInfo.applicationInfo.loadIcon(pm)
                    var bitmap = drawableToBitmap(drawable)
                    if (bitmap != null) {
                        //リサイズ
                        val bmpWidth = bitmap.width
                        val bmpHeight = bitmap.height
                        // Shrinks only when a side reaches the target, using the smaller ratio to
                        // keep the aspect. Example: 192x144 with target 96 gives ratios 0.5 and
                        // 0.667, min 0.5, result 96x72; a 48x48 icon is kept as is.
                        if (bmpWidth >= iconWidth || bmpHeight >= iconHeight) {
                            var scaleWidth = iconWidth.toFloat() / bmpWidth
                            val scaleHeight = iconHeight.toFloat() / bmpHeight
                            scaleWidth = min(scaleWidth, scaleHeight)

                            //マトリクスを設定
                            val matrix = Matrix().apply {
                                postScale(scaleWidth, scaleWidth)
                            }
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true)
                        }
                        //bitmapをPNG形式でbyte配列に圧縮
                        val outputStream = ByteArrayOutputStream()
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                        newAppIcon = outputStream.toByteArray()
                    }
                } catch (e: Exception) {
                    //取得できない場合はデフォルトアイコン
                    val defaultDrawable = ResourcesCompat.getDrawable(resources, android.R.drawable.sym_def_app_icon, null)
                    var bitmap = if (defaultDrawable != null) drawableToBitmap(defaultDrawable) else null
                    if (bitmap != null) {
                        //リサイズ
                        val bmpWidth = bitmap.width
                        val bmpHeight = bitmap.height
                        if (bmpWidth >= iconWidth || bmpHeight >= iconHeight) {
                            var scaleWidth = iconWidth.toFloat() / bmpWidth
                            val scaleHeight = iconHeight.toFloat() / bmpHeight
                            scaleWidth = min(scaleWidth, scaleHeight)

                            //マトリクスを設定
                            val matrix = Matrix().apply {
                                postScale(scaleWidth, scaleWidth)
                            }
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true)
                        }
                        //bitmapをPNG形式でbyte配列に圧縮
                        val outputStream = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                        newAppIcon = outputStream.toByteArray()
                    }
                }

                //アプリ名
                try {
                    // If any step here throws, the remaining fields keep their defaults ("" or 0);
                    // a failed label leaves the name blank, which invalidates the record.
                    newAppName = packageInfo.applicationInfo.loadLabel(pm).toString()

                    //バージョンコード,バージョン名
                    newVersionCode = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
                    newVersionName = packageInfo.versionName

                    //権限情報
                    newPermissions = packageInfo.requestedPermissions?.joinToString(separator = "\n")

                    //起動可能フラグ
                    newLaunchFlg = if (pm.getLaunchIntentForPackage(packageName) != null) 1 else 0

                    //システムアプリフラグ
                    newSystemFlg = if ((packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) 1 else 0

                    //無効フラグ
                    newEnabled = if (packageInfo.applicationInfo.enabled) 1 else 0
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }
            // Type 5 later sets enabled to 1, so it is skipped when the stored value is already 1;
            // type 6 is the mirror case for 0. Example: oldEnabled 1 with type 5 gives no history
            // row and no update.
            if (historyType == 5 && oldEnabled == 1) {
                isValid = false
            }
            if (historyType == 6 && oldEnabled == 0) {
                isValid = false
            }
            // Covers both a failed label load and type 3 with no stored row, where the copied old
            // name is still "".
            if (newAppName.isNullOrBlank()) {
                isValid = false
            }

            //有効なデータのみ登録
            if (isValid) {
                //考慮が必要な項目のみ設定
                val values = ContentValues()
                values.put("package_name", packageName)
                values.put("history_type", historyType)
                // Old-state columns are written only for types 2, 3 and 4; for other types they
                // are left to the table's defaults.
                if (historyType == 2 || historyType == 3 || historyType == 4) {
                    if (oldAppIcon != null) values.put("old_app_icon", oldAppIcon) else values.putNull("old_app_icon")
                    if (oldAppName.isNullOrBlank()) values.putNull("old_app_name") else values.put("old_app_name", oldAppName)
                    values.put("old_version_code", oldVersionCode)
                    if (oldVersionName.isNullOrBlank()) values.putNull("old_version_name") else values.put("old_version_name", oldVersionName)
                    if (oldPermissions.isNullOrBlank()) values.putNull("old_permissions") else values.put("old_permissions", oldPermissions)
                }
                if (newAppIcon == null) values.putNull("new_app_icon") else values.put("new_app_icon", newAppIcon)
                if (newAppName.isNullOrBlank()) values.putNull("new_app_name") else values.put("new_app_name", newAppName)
                values.put("new_version_code", newVersionCode)
                if (newVersionName.isNullOrBlank()) values.putNull("new_version_name") else values.put("new_version_name", newVersionName)
                if (newPermissions.isNullOrBlank()) values.putNull("new_permissions") else values.put("new_permissions", newPermissions)
                values.put("launch_flg", newLaunchFlg)
                values.put("system_flg", newSystemFlg)
                values.put("enabled", newEnabled)
                // Only type 2 looks up recent_change; the same value is also carried into the
                // notification data.
                if (historyType != 2) {
                    values.putNull("recent_change")
                } else {
                    recentChange = getRecentChange(this, packageName)
                    if (recentChange.isNullOrBlank()) values.putNull("recent_change") else values.put("recent_change", recentChange)
                }
                db.insert("T_HISTORY", null, values)
            }

            //直近(3秒以内)の履歴種別7があれば削除
            if (historyType == 1) {
                // Removes type-7 rows for this package whose history_time is at most 3 seconds
                // before now, compared as whole seconds. Example: history_time 10:00:00 and now
                // 10:00:02 give 2, so the row is deleted. This runs for type 1 even when isValid
                // is false.
                val whereString = "package_name = ? AND history_type = 7 AND (CAST(strftime('%s', CURRENT_TIMESTAMP) as integer) - CAST(strftime('%s', history_time) as integer)) <= 3"
                db.delete("T_HISTORY", whereString, arrayOf(packageName))
            }

            //アプリ情報の更新または追加
            if (isValid && (historyType == 1 || historyType == 2 || historyType == 4)) {
                //アプリ情報の削除
                db.delete("T_APP", "package_name = ?", arrayOf(packageName))

                //アプリ情報の追加
                val values = ContentValues()
                values.put("package_name", packageName)
                if (newAppIcon == null) values.putNull("app_icon") else values.put("app_icon", newAppIcon)
                if (newAppName.isNullOrBlank()) values.putNull("app_name") else values.put("app_name", newAppName)
                values.put("version_code", newVersionCode)
                if (newVersionName.isNullOrBlank()) values.putNull("version_name") else values.put("version_name", newVersionName)
                if (newPermissions.isNullOrBlank()) values.putNull("permissions") else values.put("permissions", newPermissions)
                values.put("launch_flg", newLaunchFlg)
                values.put("system_flg", newSystemFlg)
                values.put("enabled", newEnabled)
                values.put("deleted", 0)
                db.insert("T_APP", null, values)
            }

            //有効状態の更新
            if (isValid && (historyType == 5 || historyType == 6)) {
                val values = ContentValues()
                values.put("enabled", if (historyType == 5) 1 else 0)
                // Only the enabled column changes; the rest of the stored row is kept for later
                // comparisons.
                db.update("T_APP", values, "package_name = ?", arrayOf(packageName))
            }

            //削除フラグの設定
            if (historyType == 3) {
                val values = ContentValues()
                values.put("deleted", 1)
                db.update("T_APP", values, "package_name = ?", arrayOf(packageName))
            }

            //通知処理
            if (historyType == 2 || historyType == 4) {
                // A notification is posted only when recording is enabled in preferences and
                // checkPermissions accepts the old and new permission arrays.
                if (mPrefs.isRecordEnabled) {
                    //権限情報を配列に変換
                    var oldPermissionArray: Array<String>? = null
                    if (!oldPermissions.isNullOrBlank()) {
                        oldPermissionArray = oldPermissions.split("\n").toTypedArray()
                    }
                    var newPermissionArray: Array<String>? = null
                    if (!newPermissions.isNullOrBlank()) {
                        newPermissionArray = newPermissions.split("\n").toTypedArray()
                    }
                    //権限情報をチェック
                    if (checkPermissions(oldPermissionArray, newPermissionArray)) {
                        //通知
                        val data = DataHistory()
                        // recno is 0 because the id of the inserted history row is not captured.
                        data.recno = 0
                        data.packageName = packageName
                        data.historyType = historyType
                        data.oldAppIcon = oldAppIcon
                        data.oldAppName = oldAppName
                        data.oldVersionCode = oldVersionCode
                        data.oldVersionName = oldVersionName
                        data.oldPermissions = oldPermissionArray
                        data.newAppIcon = newAppIcon
                        data.newAppName = newAppName
                        data.newVersionCode = newVersionCode
                        data.newVersionName = newVersionName
                        data.newPermissions = newPermissionArray
                        data.systemFlg = newSystemFlg
                        data.enabled = newEnabled
                        data.recentChange = recentChange
                        notifyHistory(this, data, nextNotificationId())
                    }
                }
            }

            //トランザクション成功
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // Any exception skips setTransactionSuccessful, so the transaction is not marked
            // successful.
            e.printStackTrace()
        } finally {
            // Runs whether or not the work succeeded, handing the database back through
            // DatabaseManager.close.
            if (db != null) DatabaseManager.close(db)
        }
    }
}
