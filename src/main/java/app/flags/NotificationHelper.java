/*
 * Posts a high-importance notification when an app's permissions change, and opens the system
 * settings for a notification channel. postChangedPermissionNotification first makes sure the
 * changed_permissions channel exists, then builds the notification, getting back a two-element
 * array of id and Notification, and posts it under that id. Tapping the notification opens
 * ActivityDetail with the DataHistory as an extra. From Android 8.0 sound and importance come from
 * the channel; on earlier versions the builder takes priority, sound and vibration from app
 * preferences.
 */
package app.flags;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.history.AppPreferences;

import net.raltatia.app_history.R;
import net.raltatia.app_history.model.DataHistory;
import net.raltatia.app_history.ui.ActivityDetail;

/**
 * アプリ関連の通知を管理するヘルパークラス
 */
public class NotificationHelper {

    /**
     * <code>NotificationManager</code>を返します。
     * Android 8.0 (API 26) 以降では、通知チャネルIDが<code>changed_permissions</code>の
     * <code>NotificationChannel</code>が存在しない場合に新規作成して登録します。
     *
     * @param context コンテキスト
     * @return <code>NotificationManager</code>インスタンス, またはnull
     */
    @Nullable
    public static NotificationManager ensureNotificationChannel(@NonNull Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; earlier versions just get the manager back.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 存在しない場合、作成してシステムに登録する
            if (notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel("changed_permissions");
                // The channel is created only when absent, so its name and importance are fixed at
                // first creation and later calls leave the user's channel settings alone.
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel("changed_permissions",
                            context.getString(R.string.str_change_permission),
                            NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
        return notificationManager;
    }

    /**
     * パーミッションの変化に関する<code>Notification</code>インスタンスを生成して返します
     *
     * @param context     コンテキスト
     * @param dataHistory データ履歴
     * @param id          通知ID
     * @return <code>[通知ID(Int), Notificationインスタンス(Notification)]</code>の配列インスタンス
     */
    private static Object[] buildChangedPermissionNotification(@NonNull Context context,
                                                               @NonNull DataHistory dataHistory,
                                                               int id) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "changed_permissions");
        try {
            // The large icon is the changed app's icon. If the package is gone or the conversion
            // fails, the error is printed and the notification is built without it.
            builder.setLargeIcon(AppUtils.drawableToBitmap(context.getPackageManager().getApplicationIcon(dataHistory.getPackageName())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setTicker(context.getString(R.string.app_name));
        builder.setContentTitle(dataHistory.getNewAppName());
        builder.setContentText(context.getString(R.string.msg_change_permission));
        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);
        // Intent 生成
        Intent intent = new Intent(context, ActivityDetail.class);
        // CLEAR_TOP clears activities above an existing ActivityDetail in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data_history", dataHistory);
        // PendingIntent 生成
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, AppUtils.getPendingIntentFlags());
        builder.setContentIntent(pendingIntent);
        // Before API 26, priority, sound and vibration are set on each notification because there
        // is no channel to hold them.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // Android 7.1 以前の場合
            builder.setPriority(Notification.PRIORITY_HIGH);
            AppPreferences appPreferences = new AppPreferences(context);
            // サウンド設定があれば設定, なければデフォルト
            if (!TextUtils.isEmpty(appPreferences.getNotificationRingtone())) {
                builder.setSound(Uri.parse(appPreferences.getNotificationRingtone()), AudioManager.STREAM_NOTIFICATION);
            }
            // バイブレーションの有無
            builder.setDefaults(appPreferences.isVibrationEnabled() ?
                    Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS :
                    Notification.DEFAULT_LIGHTS);
        }
        // The id is boxed into the array and unboxed by the caller's cast.
        return new Object[]{id, builder.build()};
    }

    /**
     * パーミッションの変化に関する通知を表示します。
     *
     * @param context     コンテキスト
     * @param dataHistory データ履歴
     * @param id          通知ID
     */
    public static void postChangedPermissionNotification(final Context context,
                                                         final DataHistory dataHistory,
                                                         final int id) {
        // 通知チャネルを生成
        final NotificationManager notificationManager = ensureNotificationChannel(context);
        // Builderインスタンスの生成
        final Object[] notification = buildChangedPermissionNotification(context, dataHistory, id);
        // 通知を表示
        notificationManager.notify((int) notification[0], (Notification) notification[1]);
    }

    /**
     * アプリのチャネル設定画面を開きます。
     * @param context コンテキスト
     * @param channelId 通知チャネルID
     */
    public static void openChannelSettings(@NonNull final Context context,
                                           @NonNull final String channelId) {
        // The channel settings screen exists only from API 26; earlier versions do nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                // 通知チャネルが未作成の場合は作成する
                if ("changed_permissions".equals(channelId)) {
                    ensureNotificationChannel(context);
                }
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // エクストラに情報を追加
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
                // Both extras are needed so the system can pick the app and the channel.
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);
                if (context instanceof Activity) ((Activity) context).overridePendingTransition(0, 0);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

}
