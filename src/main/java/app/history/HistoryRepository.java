/*
 * Serves three kinds of app lists from one query method and maintains the two tables behind them.
 * queryHistory picks its source from packageName: "app" reads the T_APP snapshot, "usage" asks
 * UsageStatsManager for apps used in the last day, and any other value reads change records from
 * T_HISTORY, narrowed to that package unless it is empty. refreshAppList replaces T_APP from
 * PackageManager inside one transaction, and clearHistory empties T_HISTORY. Each method catches
 * its exceptions and returns them as an error Result carrying the exception message.
 */
package app.history;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import app.flags.AppUtils;
import net.raltatia.app_history.R;
import net.raltatia.app_history.model.DataHistory;

public class HistoryRepository {
    /**
     * Deletes every history row and, in the same transaction, the table's sqlite_sequence entry,
     * so the AUTOINCREMENT counter resets and the next inserted recno starts again at 1. If either
     * statement throws, the transaction is never marked successful and endTransactionSafely rolls
     * both back.
     */
    public static Result<Void> clearHistory(Context context) {
        SQLiteDatabase db = null;
        try {
            db = HistoryDatabase.getInstance(context).getWritableDatabase();
            db.beginTransactionNonExclusive();

            db.execSQL("DELETE FROM T_HISTORY");
            db.execSQL("DELETE FROM sqlite_sequence WHERE name='T_HISTORY'");
            db.setTransactionSuccessful();

            return Result.successMessage(context.getString(R.string.msg_delete_history_data_completed));
        } catch (Exception ex) {
            return Result.error(ex.getMessage());
        } finally {
            HistoryDatabase.endTransactionSafely(db);
        }
    }

    /**
     * Each int filter of -1 or less is skipped and 0 or more adds an equality condition; type
     * applies only to T_HISTORY, while launchFlg, systemFlg, enabled and deleted apply only to
     * T_APP. A non-empty searchText matches part of the app name. packageName must be non-null:
     * equals would throw inside the try and the call would return an error result.
     */
    public static Result<List<DataHistory>> queryHistory(Context context,String packageName,int type,int launchFlg,int systemFlg,int enabled,int deleted,String searchText) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<Object> whereArgs = new ArrayList<>();
        StringBuilder builder = new StringBuilder();

        try {
            db = HistoryDatabase.getInstance(context).getReadableDatabase();

            if (packageName.equals("app")) {
                // アプリ一覧の取得
                builder.append(" SELECT * FROM T_APP");
                // 0 = 0 is always true, so each optional filter below can be appended as " AND
                // ..." without tracking whether it is the first condition.
                builder.append(" WHERE 0 = 0");

                if (launchFlg > -1) {
                    builder.append(" AND launch_flg = ?");
                    // Values are bound as strings through rawQuery's selection arguments, e.g.
                    // launchFlg 1 supplies "1" for its placeholder; whereArgs must be added in the
                    // same order the placeholders appear.
                    whereArgs.add(String.valueOf(launchFlg));
                }

                if (systemFlg > -1) {
                    builder.append(" AND system_flg = ?");
                    whereArgs.add(String.valueOf(systemFlg));
                }

                if (enabled > -1) {
                    builder.append(" AND enabled = ?");
                    whereArgs.add(String.valueOf(enabled));
                }

                if (deleted > -1) {
                    builder.append(" AND deleted = ?");
                    whereArgs.add(String.valueOf(deleted));
                }

                if (! TextUtils.isEmpty(searchText)) {
                    builder.append(" AND app_name LIKE ?");
                    // Wrapping the text in % lets LIKE match anywhere in the name, and SQLite's
                    // LIKE ignores ASCII case, so "cam" matches "Camera"; % or _ typed in
                    // searchText act as wildcards too.
                    whereArgs.add("%" + searchText + "%");
                }

                // An empty whereArgs is passed as null, meaning the query has no bound arguments.
                cursor = db.rawQuery(builder.toString(),whereArgs.size() == 0 ? null : whereArgs.toArray(new String[0]));

                if (cursor.getCount() > 0) {
                    List<DataHistory> dataHistoryList = new ArrayList<>(cursor.getCount());
                    DataHistory dataHistory;
                    while (cursor.moveToNext()) {
                        dataHistory = new DataHistory();
                        dataHistory.setPackageName(cursor.getString(0));
                        dataHistory.setNewAppIcon(cursor.getBlob(1));
                        dataHistory.setNewAppName(cursor.getString(2));
                        dataHistory.setNewVersionCode(cursor.getLong(3));
                        dataHistory.setNewVersionName(cursor.getString(4));
                        if (TextUtils.isEmpty(cursor.getString(5))) {
                            dataHistory.setNewPermissions(null);
                        } else {
                            // refreshAppList stores permissions joined with newlines, so splitting
                            // on "\n" restores the array; null or empty text gives null rather
                            // than an empty array.
                            dataHistory.setNewPermissions(cursor.getString(5).split("\n"));
                        }
                        dataHistory.setLaunchFlg(cursor.getInt(6));
                        dataHistory.setSystemFlg(cursor.getInt(7));
                        dataHistory.setEnabled(cursor.getInt(8));
                        dataHistory.setDeleted(cursor.getInt(9));
                        dataHistoryList.add(dataHistory);
                    }
                    // The query has no ORDER BY, so the list order comes only from this
                    // comparator.
                    Collections.sort(dataHistoryList,new DataHistory.AppListComparator());
                    return Result.success(dataHistoryList);
                }

                // No matching T_APP row gives a success with null data, not an empty list.
                return Result.success(null);
            } else if (packageName.equals("usage")) {
                // 利用履歴の取得
                PackageManager packageManager = context.getPackageManager();
                Resources resources = context.getResources();
                // Both sides use the launcher icon size, so every icon is scaled to a square.
                int iconWidth = (int)resources.getDimension(android.R.dimen.app_icon_size);
                int iconHeight = (int)resources.getDimension(android.R.dimen.app_icon_size);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String thisPackageName = context.getPackageName();

                UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);

                if (usageStatsManager != null) {
                    long endTime = System.currentTimeMillis();
                    // The stats cover the last 24 hours; the loop below re-checks each package's
                    // lastTimeUsed against the same bound and leaves out this app's own package.
                    long startTime = endTime - TimeUnit.DAYS.toMillis(1);
                    Map<String,UsageStats> map = usageStatsManager.queryAndAggregateUsageStats(startTime,endTime);

                    if (map != null) {
                        // The negated comparison orders keys newest first. Keys are last-used
                        // times in milliseconds, so two packages with exactly the same time keep
                        // only the one put last.
                        SortedMap<Long,UsageStats> sortedMap = new TreeMap<>(new Comparator<Long>() {
                            @Override
                            public int compare(Long t1 ,Long t2) {
                                return t1.compareTo(t2) * -1;
                            }
                        });
                        for (Map.Entry<String,UsageStats> entry : map.entrySet()) {
                            if ((endTime - entry.getValue().getLastTimeUsed()) <= TimeUnit.DAYS.toMillis(1)) {
                                if ((! entry.getValue().getPackageName().equals(thisPackageName))) {
                                    sortedMap.put(entry.getValue().getLastTimeUsed(),entry.getValue());
                                }
                            }
                        }

                        Intent launchIntent;
                        PackageInfo packageInfo;
                        String label;
                        String lastUsedTime;
                        List<DataHistory> dataHistoryList = new ArrayList<>(sortedMap.size());
                        DataHistory dataHistory;

                        for (Map.Entry<Long,UsageStats> entry : sortedMap.entrySet()) {
                            try {
                                // A package that can no longer be looked up throws here; the catch
                                // below prints it and moves on to the next entry, so one missing
                                // package does not fail the whole list.
                                packageInfo = packageManager.getPackageInfo(entry.getValue().getPackageName(),PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);

                                launchIntent = packageManager.getLaunchIntentForPackage(entry.getValue().getPackageName());
                                // Only packages with a launcher entry are listed, which is why
                                // launch_flg is set to 1 for every row built here.
                                if (launchIntent != null) {
                                    label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                                    // String.contains is case-sensitive, unlike the LIKE filter
                                    // used by the two database branches.
                                    if (TextUtils.isEmpty(searchText) || label.contains(searchText)) {
                                        dataHistory = new DataHistory();
                                        dataHistory.setPackageName(entry.getValue().getPackageName());
                                        // Rows from usage stats are tagged with history type 8 and
                                        // only their new_* fields are filled.
                                        dataHistory.setHistoryType(8);
                                        // The format gives yyyy-MM-dd HH:mm:ss in the default time
                                        // zone; characters 0 to 9 are the date and index 11 onward
                                        // the time, skipping the space at index 10.
                                        lastUsedTime = sdf.format(new Date(entry.getValue().getLastTimeUsed()));
                                        dataHistory.setHistoryDate(lastUsedTime.substring(0,10));
                                        dataHistory.setHistoryTime(lastUsedTime.substring(11));
                                        dataHistory.setNewAppIcon(AppUtils.bitmapToBytes(AppUtils.scaleBitmap(AppUtils.drawableToBitmap(packageInfo.applicationInfo.loadIcon(packageManager)),iconWidth,iconHeight)));
                                        dataHistory.setNewAppName(label);
                                        dataHistory.setNewVersionCode(PackageInfoCompat.getLongVersionCode(packageInfo));
                                        dataHistory.setNewVersionName(packageInfo.versionName);
                                        dataHistory.setNewPermissions(packageInfo.requestedPermissions);
                                        dataHistory.setLaunchFlg(1);
                                        dataHistory.setSystemFlg((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM ? 1 : 0);
                                        dataHistory.setEnabled(packageInfo.applicationInfo.enabled ? 1 : 0);
                                        dataHistoryList.add(dataHistory);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // When stats exist this returns a list even if no package passed the
                        // filters, so this branch can succeed with an empty list.
                        return Result.success(dataHistoryList);
                    }
                }
                return Result.success(null);
            } else {
                // 変更・削除履歴の取得
                builder.append(" SELECT");
                builder.append(" THIS.*,");
                // Adds the local form of history_time as column 18, after the table's own columns
                // at 0 to 17; the loop below takes the date and time from it.
                builder.append(" datetime(THIS.history_time, 'localtime') AS history_local_time");
                builder.append(" FROM T_HISTORY THIS");
                builder.append(" WHERE 0 = 0");

                if (! TextUtils.isEmpty(packageName)) {
                    builder.append(" AND THIS.package_name = ?");
                    whereArgs.add(packageName);
                }

                if (type > -1) {
                    builder.append(" AND THIS.history_type = ?");
                    whereArgs.add(String.valueOf(type));
                }

                if (! TextUtils.isEmpty(searchText)) {
                    builder.append(" AND THIS.new_app_name LIKE ?");
                    whereArgs.add("%" + searchText + "%");
                }

                // recno grows with each insert, so this puts the newest records first and the
                // limit below keeps the latest ones.
                builder.append(" ORDER BY THIS.recno DESC");

                if (TextUtils.isEmpty(packageName)) {
                    // 全件取得時はデータ取得を制限する。
                    builder.append(" LIMIT 999");
                }

                cursor = db.rawQuery(builder.toString(),whereArgs.size() == 0 ? null : whereArgs.toArray(new String[0]));
                if (cursor.getCount() > 0) {
                    List<DataHistory> dataHistoryList = new ArrayList<>(cursor.getCount());
                    DataHistory dataHistory;
                    while (cursor.moveToNext()) {
                        dataHistory = new DataHistory();
                        dataHistory.setRecno(cursor.getInt(0));
                        dataHistory.setPackageName(cursor.getString(1));
                        dataHistory.setHistoryType(cursor.getInt(2));
                        // Index 18 is history_local_time, not the UTC history_time at index 3, so
                        // displayed dates and times are local.
                        dataHistory.setHistoryDate(cursor.getString(18).substring(0,10));
                        dataHistory.setHistoryTime(cursor.getString(18).substring(11));
                        dataHistory.setOldAppIcon(cursor.getBlob(4));
                        dataHistory.setOldAppName(cursor.getString(5));
                        dataHistory.setOldVersionCode(cursor.getLong(6));
                        dataHistory.setOldVersionName(cursor.getString(7));
                        if (TextUtils.isEmpty(cursor.getString(8))) {
                            dataHistory.setOldPermissions(null);
                        } else {
                            dataHistory.setOldPermissions(cursor.getString(8).split("\n"));
                        }
                        dataHistory.setNewAppIcon(cursor.getBlob(9));
                        dataHistory.setNewAppName(cursor.getString(10));
                        dataHistory.setNewVersionCode(cursor.getLong(11));
                        dataHistory.setNewVersionName(cursor.getString(12));
                        if (TextUtils.isEmpty(cursor.getString(13))) {
                            dataHistory.setNewPermissions(null);
                        } else {
                            dataHistory.setNewPermissions(cursor.getString(13).split("\n"));
                        }
                        dataHistory.setLaunchFlg(cursor.getInt(14));
                        dataHistory.setSystemFlg(cursor.getInt(15));
                        dataHistory.setEnabled(cursor.getInt(16));
                        dataHistory.setRecentChange(cursor.getString(17));
                        dataHistoryList.add(dataHistory);
                    }
                    return Result.success(dataHistoryList);
                }
            }

            // Only the T_HISTORY branch falls through to here, when its query found no rows.
            return Result.success(null);
        } catch (Exception ex) {
            return Result.error(ex.getMessage());
        } finally {
            // The usage branch never opens a cursor, so cursor can still be null here, which
            // closeCursor allows.
            HistoryDatabase.closeCursor(cursor);
        }
    }

    /**
     * Replaces the whole T_APP snapshot: the delete and every insert share one transaction, so an
     * exception that reaches the outer catch rolls back the delete as well and the previous
     * snapshot stays.
     */
    public static Result<Void> refreshAppList(Context context) {
        SQLiteDatabase db = null;
        try {
            db = HistoryDatabase.getInstance(context).getWritableDatabase();
            db.beginTransactionNonExclusive();
            db.delete("T_APP",null,null);

            PackageManager packageManager = context.getPackageManager();
            Resources resources = context.getResources();
            int iconWidth = (int)resources.getDimension(android.R.dimen.app_icon_size);
            int iconHeight = (int)resources.getDimension(android.R.dimen.app_icon_size);
            List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            PackageInfo packageInfo;
            ContentValues contentValues;

            for (ApplicationInfo applicationInfo : installedApps) {
                // This lookup sits outside the inner try blocks, so if it throws, for example
                // because a package was removed after the list was read, the whole refresh returns
                // an error and nothing is committed.
                packageInfo = packageManager.getPackageInfo(applicationInfo.packageName,PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    contentValues = new ContentValues();
                    contentValues.put("package_name",applicationInfo.packageName);
                    try {
                        contentValues.put("app_icon",AppUtils.bitmapToBytes(AppUtils.scaleBitmap(AppUtils.drawableToBitmap(applicationInfo.loadIcon(packageManager)),iconWidth,iconHeight)));
                    } catch (Exception ex) {
                        // 読み込みエラーの場合は、デフォルトのアプリアイコンを設定する。
                        contentValues.put("app_icon",AppUtils.bitmapToBytes(AppUtils.scaleBitmap(AppUtils.drawableToBitmap(ResourcesCompat.getDrawable(context.getResources(),android.R.drawable.sym_def_app_icon,null)),iconWidth,iconHeight)));
                    }
                    // An exception anywhere in this block skips only this package; the loop
                    // continues and the transaction still commits for the others.
                    try {
                        contentValues.put("app_name",applicationInfo.loadLabel(packageManager).toString());
                        contentValues.put("version_code",PackageInfoCompat.getLongVersionCode(packageInfo));
                        contentValues.put("version_name",packageInfo.versionName);
                        if (packageInfo.requestedPermissions == null) {
                            contentValues.putNull("permissions");
                        } else {
                            // Joined with newlines so queryHistory can split the stored text back
                            // into the array.
                            contentValues.put("permissions",TextUtils.join("\n",packageInfo.requestedPermissions));
                        }
                        contentValues.put("launch_flg",packageManager.getLaunchIntentForPackage(applicationInfo.packageName) == null ? 0 : 1);
                        contentValues.put("system_flg",(applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM ? 1 : 0);
                        contentValues.put("enabled",applicationInfo.enabled ? 1 : 0);
                        // Every row written here comes from the installed list, so deleted is
                        // always 0.
                        contentValues.put("deleted",0);
                        db.insert("T_APP",null,contentValues);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            db.setTransactionSuccessful();
            return Result.successMessage(context.getString(R.string.msg_set_initial_data_completed));
        } catch (Exception ex) {
            return Result.error(ex.getMessage());
        } finally {
            HistoryDatabase.endTransactionSafely(db);
        }
    }
}
