/*
 * Records package changes into a SQLite history through WorkManager jobs. enqueueUpdate packs a
 * package name and history type into a unique work chain, and doWork routes tagged jobs either to
 * a full app-list refresh or to recordChange. recordChange reads the stored T_APP row, reads the
 * live PackageManager state, and decides whether to write a T_HISTORY row. Within one transaction
 * it then updates T_APP and may post a permission-change notification. T_APP holds the last known
 * state per package and is the baseline that the next change is compared against.
 */
package net.raltatia.app_history.worker;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.work.WorkManager;

import app.history.AppPreferences;

import app.history.HistoryDatabase;

import app.history.HistoryRepository;

import app.flags.AppUtils;

import app.flags.IdGenerator;

import app.flags.NotificationHelper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.raltatia.app_history.model.DataHistory;

public class WorkerMain extends Worker {
    private final Context context;

    /**
     * The context is kept so that recordChange and doWork can reach PackageManager, resources,
     * preferences and the database.
     */
    public WorkerMain(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * パッケージ名と履歴タイプごとのユニークな処理として履歴更新を登録する
     * @param packageName パッケージ名
     * @param historyType 履歴タイプ
     */
    public static void enqueueUpdate(Context context, String packageName, int historyType) {
        // The keys "package_name" and "history_type" must match what doWork reads back.
        Data inputData = new Data.Builder()
            .putString("package_name", packageName)
            .putInt("history_type", historyType)
            .build();

        // Only this request carries the UPDATE_DATABASE tag, which is what doWork checks before
        // doing anything.
        OneTimeWorkRequest updateRequest = new OneTimeWorkRequest.Builder(WorkerMain.class)
            .addTag("net.raltatia.app_history.work.UPDATE_DATABASE")
            .setInputData(inputData)
            .build();
        // The cleanup request has no tag, so if it ever ran, doWork would skip the update branch
        // and return success.
        OneTimeWorkRequest cleanupRequest = buildCleanupRequest();
        // The unique name joins package and type, for example "com.example.app.2". REPLACE cancels
        // any chain with that name that has not finished, including the waiting 3650-day request,
        // so repeated events for the same package and type keep only the newest chain.
        WorkManager.getInstance(context).enqueueUniqueWork(packageName + "." + historyType, ExistingWorkPolicy.REPLACE, Arrays.asList(updateRequest, cleanupRequest));
    }

    /**
     * 初期遅延3650日のリクエストを作成する
     * @return 作成したリクエスト
     */
    private static OneTimeWorkRequest buildCleanupRequest() {
        // The delay keeps this second link of the chain waiting, so the unique work stays
        // unfinished after the update request completes.
        return new OneTimeWorkRequest.Builder(WorkerMain.class)
                .setInitialDelay(3650L, TimeUnit.DAYS)
                .build();
    }

    /**
     * 履歴更新
     * @param packageName パッケージ名
     * @param historyType 履歴タイプ
     */
    private synchronized void recordChange(String packageName, int historyType) {
        // Both are declared outside the try so the finally block can close the cursor and end the
        // transaction on every path.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        PackageManager pm = context.getPackageManager();

        // 更新前のステータス(有効/無効に変化が無い場合の履歴更新抑止用)
        byte[] oldAppIcon = null;
        String oldAppName = "";
        String oldPermissions = "";
        long oldVersionCode = 0L;
        String oldVersionName = "";
        int oldLaunchFlag = 0;
        int oldSystemFlag = 0;
        int oldEnabled = 0;

        // Cleared by any rule below that suppresses the history row; later blocks that rewrite
        // T_APP also check it.
        boolean recordFlag = true;

        Resources resources = context.getResources();
        // getDimension returns pixels as a float, and the cast truncates it; every icon is scaled
        // to this square before being stored.
        int iconSize = (int) resources.getDimension(android.R.dimen.app_icon_size);
        try {
            db = HistoryDatabase.getInstance(context).getWritableDatabase();
            // All reads and writes below share this transaction, and it is marked successful only
            // at the very end, so an exception anywhere skips that step.
            db.beginTransactionNonExclusive();

            // 登録済みのアプリ情報を取得
            if (historyType == 2 || historyType == 3 || historyType == 4 || historyType == 5 || historyType == 6) {
                String sql = " SELECT * FROM T_APP" +
                        " WHERE package_name = ?";
                // Types 2 to 6 compare against the stored row; type 1 has no previous state to
                // read.
                cursor = db.rawQuery(sql, new String[]{packageName});

                // Columns are read by position 1 to 8, so this mapping depends on T_APP's column
                // order. A package with no stored row cannot produce a before/after history and is
                // not recorded.
                if (cursor.moveToFirst()) {
                    oldAppIcon = cursor.getBlob(1);
                    oldAppName = cursor.getString(2);
                    oldVersionCode = cursor.getLong(3);
                    oldVersionName = cursor.getString(4);
                    oldPermissions = cursor.getString(5);
                    oldLaunchFlag = cursor.getInt(6);
                    oldSystemFlag = cursor.getInt(7);
                    oldEnabled = cursor.getInt(8);
                } else {
                    recordFlag = false;
                }
                cursor.close();
            }

            // 新しい状態を取得する（アンインストール以外）
            byte[] newAppIcon = null;
            String newAppName = "";
            String newPermissions = "";
            long newVersionCode = 0L;
            String newVersionName = "";
            int newLaunchFlag = 0;
            int newSystemFlag = 0;
            int newEnabled = 0;

            if (historyType != 3) {
                // If the package is not installed, this throws, the outer catch logs the error,
                // and the transaction is never marked successful.
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    try {
                        Bitmap appBitmap = AppUtils.drawableToBitmap(packageInfo.applicationInfo.loadIcon(pm));
                        newAppIcon = AppUtils.bitmapToBytes(AppUtils.scaleBitmap(appBitmap, iconSize, iconSize));
                    } catch (Exception e) {
                        // Any failure while loading or converting the real icon falls back to the
                        // platform default icon at the same size.
                        Bitmap defaultBitmap = AppUtils.drawableToBitmap(ResourcesCompat.getDrawable(context.getResources(), android.R.drawable.sym_def_app_icon, null));
                        newAppIcon = AppUtils.bitmapToBytes(AppUtils.scaleBitmap(defaultBitmap, iconSize, iconSize));
                    }

                    // 取得に失敗した項目以降は初期値のまま
                    try {
                        newAppName = packageInfo.applicationInfo.loadLabel(pm).toString();
                        newVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
                        newVersionName = packageInfo.versionName;
                        String[] permissions = packageInfo.requestedPermissions;
                        if (permissions != null) {
                            newPermissions = TextUtils.join("\n", permissions);
                        }
                        newLaunchFlag = (pm.getLaunchIntentForPackage(packageName) != null) ? 1 : 0;
                        int flags = packageInfo.applicationInfo.flags;
                        if ((flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                            newSystemFlag = 1;
                        }
                        newEnabled = packageInfo.applicationInfo.enabled ? 1 : 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // For uninstall (type 3) the package can no longer be queried, so the "new" state
                // is the stored one. With no stored row the name is "", which also blocks
                // recording.
                newAppIcon = oldAppIcon;
                newAppName = oldAppName;
                newVersionCode = oldVersionCode;
                newVersionName = oldVersionName;
                newPermissions = oldPermissions;
                newLaunchFlag = oldLaunchFlag;
                newSystemFlag = oldSystemFlag;
                newEnabled = oldEnabled;
            }

            if (historyType == 5 && oldEnabled == 1) {
                recordFlag = false;
            }
            if (historyType == 6 && oldEnabled == 0) {
                recordFlag = false;
            }
            if (TextUtils.isEmpty(newAppName)) {
                recordFlag = false;
            }

            String recentChange = "";
            // 履歴に書き込み
            if (recordFlag) {
                ContentValues historyValues = new ContentValues();
                historyValues.put("package_name", packageName);
                historyValues.put("history_type", historyType);
                // Old values are written only for types 2, 3 and 4; for other types those columns
                // are left to the table's defaults.
                if (historyType == 2 || historyType == 3 || historyType == 4) {
                    if (oldAppIcon == null) {
                        historyValues.putNull("old_app_icon");
                    } else {
                        historyValues.put("old_app_icon", oldAppIcon);
                    }
                    if (TextUtils.isEmpty(oldAppName)) {
                        historyValues.putNull("old_app_name");
                    } else {
                        historyValues.put("old_app_name", oldAppName);
                    }
                    // An empty name, version name or permission string is stored as NULL rather
                    // than "", but the version code is always written, even when it is 0.
                    historyValues.put("old_version_code", oldVersionCode);
                    if (TextUtils.isEmpty(oldVersionName)) {
                        historyValues.putNull("old_version_name");
                    } else {
                        historyValues.put("old_version_name", oldVersionName);
                    }
                    if (TextUtils.isEmpty(oldPermissions)) {
                        historyValues.putNull("old_permissions");
                    } else {
                        historyValues.put("old_permissions", oldPermissions);
                    }
                }
                if (newAppIcon == null) {
                    historyValues.putNull("new_app_icon");
                } else {
                    historyValues.put("new_app_icon", newAppIcon);
                }
                if (TextUtils.isEmpty(newAppName)) {
                    historyValues.putNull("new_app_name");
                } else {
                    historyValues.put("new_app_name", newAppName);
                }
                historyValues.put("new_version_code", newVersionCode);
                if (TextUtils.isEmpty(newVersionName)) {
                    historyValues.putNull("new_version_name");
                } else {
                    historyValues.put("new_version_name", newVersionName);
                }
                if (TextUtils.isEmpty(newPermissions)) {
                    historyValues.putNull("new_permissions");
                } else {
                    historyValues.put("new_permissions", newPermissions);
                }
                historyValues.put("launch_flg", newLaunchFlag);
                historyValues.put("system_flg", newSystemFlag);
                historyValues.put("enabled", newEnabled);
                if (historyType == 2) {
                    // Only type 2 fetches a description; for every other type recentChange stays
                    // "" and the column is NULL.
                    recentChange = AppUtils.fetchStoreDescription(context, packageName);
                    if (TextUtils.isEmpty(recentChange)) {
                        historyValues.putNull("recent_change");
                    } else {
                        historyValues.put("recent_change", recentChange);
                    }
                } else {
                    historyValues.putNull("recent_change");
                }
                db.insert("T_HISTORY", null, historyValues);
            }

            // 3秒以内に登録された履歴タイプ7の履歴を削除
            if (historyType == 1) {
                // strftime('%s') turns both timestamps into whole seconds. For example, a type 7
                // row at 10:00:01 with the current time 10:00:04 gives 3 ≤ 3 and is deleted, while
                // one at 10:00:00 gives 4 and is kept.
                db.delete(
                    "T_HISTORY",
                    "package_name = ? AND history_type = 7 AND (CAST(strftime('%s', CURRENT_TIMESTAMP) as integer) - CAST(strftime('%s', history_time) as integer)) <= 3",
                    new String[]{packageName}
                );
            }

            // DBにアプリ情報を保存
            if (recordFlag && (historyType == 1 || historyType == 2 || historyType == 4)) {
                // Delete followed by insert replaces the whole row, so each package keeps at most
                // one T_APP row through this path, and it is written only when a history row was
                // written.
                db.delete("T_APP", "package_name = ?", new String[]{packageName});

                ContentValues appValues = new ContentValues();
                appValues.put("package_name", packageName);
                if (newAppIcon == null) {
                    appValues.putNull("app_icon");
                } else {
                    appValues.put("app_icon", newAppIcon);
                }
                if (TextUtils.isEmpty(newAppName)) {
                    appValues.putNull("app_name");
                } else {
                    appValues.put("app_name", newAppName);
                }
                appValues.put("version_code", newVersionCode);
                if (TextUtils.isEmpty(newVersionName)) {
                    appValues.putNull("version_name");
                } else {
                    appValues.put("version_name", newVersionName);
                }
                if (TextUtils.isEmpty(newPermissions)) {
                    appValues.putNull("permissions");
                } else {
                    appValues.put("permissions", newPermissions);
                }
                appValues.put("launch_flg", newLaunchFlag);
                appValues.put("system_flg", newSystemFlag);
                appValues.put("enabled", newEnabled);
                appValues.put("deleted", 0);
                db.insert("T_APP", null, appValues);
            }

            // DBに アプリ有効/無効を保存
            if (recordFlag && (historyType == 5 || historyType == 6)) {
                ContentValues appValues = new ContentValues();
                // Only the enabled column changes, so icon, name, version and permissions keep
                // their stored values.
                appValues.put("enabled", (historyType == 5) ? 1 : 0);
                db.update("T_APP", appValues, "package_name = ?", new String[]{packageName});
            }

            // アンインストール
            if (historyType == 3) {
                // This update does not depend on recordFlag, so the deleted mark is set whenever a
                // T_APP row exists, even if no history row was written.
                ContentValues appValues = new ContentValues();
                appValues.put("deleted", 1);
                db.update("T_APP", appValues, "package_name = ?", new String[]{packageName});
            }

            // 権限に変更があれば通知を行う
            if ((historyType == 2 || historyType == 4)
                    && new AppPreferences(context).isNotificationEnabled()) {

                // Empty permission strings become null arrays rather than a one-element array
                // holding "". AppUtils.isDifferent therefore compares null against a list when
                // permissions appear or disappear.
                String[] oldPermissionList = null;
                if (!TextUtils.isEmpty(oldPermissions)) {
                    oldPermissionList = oldPermissions.split("\n");
                }
                String[] newPermissionList = null;
                if (!TextUtils.isEmpty(newPermissions)) {
                    newPermissionList = newPermissions.split("\n");
                }

                if (AppUtils.isDifferent(oldPermissionList, newPermissionList)) {
                    DataHistory pushData = new DataHistory();
                    // Record number 0 is used because this object is built for the notification
                    // and is not read back from T_HISTORY.
                    pushData.setRecno(0);
                    pushData.setPackageName(packageName);
                    pushData.setHistoryType(historyType);
                    pushData.setOldAppIcon(oldAppIcon);
                    pushData.setOldAppName(oldAppName);
                    pushData.setOldVersionCode(oldVersionCode);
                    pushData.setOldVersionName(oldVersionName);
                    pushData.setOldPermissions(oldPermissionList);
                    pushData.setNewAppIcon(newAppIcon);
                    pushData.setNewAppName(newAppName);
                    pushData.setNewVersionCode(newVersionCode);
                    pushData.setNewVersionName(newVersionName);
                    pushData.setNewPermissions(newPermissionList);
                    pushData.setSystemFlg(newSystemFlag);
                    pushData.setEnabled(newEnabled);
                    pushData.setRecentChange(recentChange);
                    // IdGenerator.nextId gives each notification its own id.
                    NotificationHelper.postChangedPermissionNotification(context, pushData, IdGenerator.nextId());
                }
            }
            // Marked successful only after every step above has run; the finally block then ends
            // the transaction and closes any cursor still open.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            HistoryDatabase.logException(context, e);
        } finally {
            HistoryDatabase.closeCursor(cursor);
            HistoryDatabase.endTransactionSafely(db);
        }

    }

    /**
     * WorkManager calls this for both requests in a chain, so the tag check is what separates real
     * updates from the untagged delayed request.
     */
    @Override
    public ListenableWorker.Result doWork() {
        try {
            Data inputData = getInputData();

            if (getTags().contains("net.raltatia.app_history.work.UPDATE_DATABASE")) {
                // アプリ情報更新
                String packageName = inputData.getString("package_name");
                // The default of 0 applies when the key is missing.
                int historyType = inputData.getInt("history_type", 0);
                // An empty or missing package name means a request to rebuild the whole app list
                // instead of recording one package.
                if (TextUtils.isEmpty(packageName)) {
                    // パッケージ名が無い場合はアプリ一覧を更新
                    HistoryRepository.refreshAppList(context);
                } else {
                    // 履歴更新
                    recordChange(packageName, historyType);
                }
            }
        } catch (Exception e) {
            // recordChange catches and logs its own exceptions, so failure is returned only for
            // errors thrown outside it, such as those from refreshAppList or from reading the
            // input.
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }

        // Untagged requests also reach this line, so they finish as successful without doing any
        // work.
        return ListenableWorker.Result.success();
    }
}
