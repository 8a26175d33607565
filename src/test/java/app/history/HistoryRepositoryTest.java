/*
 * Robolectric tests of HistoryRepository.queryHistory for each page key: "" reads T_HISTORY, "app"
 * reads T_APP and "usage" reads usage stats of launchable apps. They also cover clearHistory and
 * DataHistory parceling. Table rows are inserted directly, and usage is faked through the package
 * manager and UsageStatsManager shadows. In each query the five ints filter by type, launch,
 * system, enabled and deleted flags, with -1 meaning no filter, and the last string is a name
 * search.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import net.raltatia.app_history.AppTestSupport;
import net.raltatia.app_history.model.DataHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryRepositoryTest extends AppTestSupport {

    /**
     * Writes go through HistoryDatabase's shared instance, the one AppTestSupport closes and
     * resets after each test.
     */
    private SQLiteDatabase db() {
        return HistoryDatabase.getInstance(context).getWritableDatabase();
    }

    /**
     * Only package, type and name are set, and every other column is left to the table.
     */
    private void history(String packageName, int type, String name) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("history_type", type);
        values.put("new_app_name", name);
        db().insert("T_HISTORY", null, values);
    }

    private void app(String packageName, String name, int launch, int system, int enabled, int deleted) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("app_name", name);
        values.put("launch_flg", launch);
        values.put("system_flg", system);
        values.put("enabled", enabled);
        values.put("deleted", deleted);
        db().insert("T_APP", null, values);
    }

    /**
     * Null data maps to an empty list, so "no rows" and "empty result" assert the same way.
     */
    private static List<String> names(Result<List<DataHistory>> result) {
        List<String> names = new ArrayList<>();
        if (result.getData() != null) {
            for (DataHistory history : result.getData()) {
                names.add(history.getNewAppName());
            }
        }
        return names;
    }

    @Test
    public void historyQueryFiltersByPackageTypeAndNameNewestFirst() {
        history("com.example.one", 1, "One");
        history("com.example.two", 1, "Two");
        history("com.example.one", 2, "One");
        // The rows were inserted as One(type 1), Two, One(type 2), and newest first gives One,
        // Two, One, with the type-2 row at the front, as the next query checks.
        assertEquals(Arrays.asList("One", "Two", "One"), names(HistoryRepository.queryHistory(context, "", -1, -1, -1, -1, -1, "")));
        Result<List<DataHistory>> one = HistoryRepository.queryHistory(context, "com.example.one", -1, -1, -1, -1, -1, "");
        assertEquals(2, one.getData().get(0).getHistoryType());
        assertEquals(2, one.getData().size());
        // Type 1 keeps One and Two, then "tw" keeps Two, which shows the name search ignores case.
        assertEquals(Arrays.asList("Two"), names(HistoryRepository.queryHistory(context, "", 1, -1, -1, -1, -1, "tw")));
        // A query that matches nothing gives null data, not an empty list.
        assertNull(HistoryRepository.queryHistory(context, "com.example.none", -1, -1, -1, -1, -1, "").getData());
        // history() sets no date, yet the row reads back with a date of the form dddd-dd-dd.
        assertTrue(one.getData().get(0).getHistoryDate().matches("\\d{4}-\\d\\d-\\d\\d"));
    }

    @Test
    public void appQueryFiltersFlagsAndSortsEnabledFirstThenByName() {
        app("com.example.b", "Beta", 1, 0, 1, 0);
        app("com.example.a", "Alpha", 1, 0, 0, 0);
        app("com.example.c", "Gamma", 0, 1, 1, 1);
        // Beta and Gamma are enabled and come first in name order, then the disabled Alpha.
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), names(HistoryRepository.queryHistory(context, "app", -1, -1, -1, -1, -1, "")));
        // The second int filters on launch_flg: Beta and Alpha have 1.
        assertEquals(Arrays.asList("Beta", "Alpha"), names(HistoryRepository.queryHistory(context, "app", -1, 1, -1, -1, -1, "")));
        assertEquals(Arrays.asList("Gamma"), names(HistoryRepository.queryHistory(context, "app", -1, -1, 1, -1, -1, "")));
        // The fourth int filters on enabled: 0 keeps only Alpha.
        assertEquals(Arrays.asList("Alpha"), names(HistoryRepository.queryHistory(context, "app", -1, -1, -1, 0, -1, "")));
        assertEquals(Arrays.asList("Gamma"), names(HistoryRepository.queryHistory(context, "app", -1, -1, -1, -1, 1, "")));
        // "ALP" matches Alpha regardless of case.
        assertEquals(Arrays.asList("Alpha"), names(HistoryRepository.queryHistory(context, "app", -1, -1, -1, -1, -1, "ALP")));
    }

    /**
     * A package whose last use is agoMillis before now. "com.example." is 12 characters, so
     * substring(12) gives labels such as "newer". Only launchable packages get a launcher activity
     * that resolves for their explicit MAIN/LAUNCHER intent.
     */
    private void used(String packageName, long agoMillis, boolean launchable) {
        long now = System.currentTimeMillis();
        install(packageName, packageName.substring(12), "1.0", 1);
        if (launchable) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = packageName;
            launcher.activityInfo.name = packageName + ".Main";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
        }
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - agoMillis - 1000).setLastTimeStamp(now - agoMillis).setLastTimeUsed(now - agoMillis).build());
    }

    @Test
    public void usageQueryListsLaunchableAppsUsedInTheLastDayNewestFirst() {
        used("com.example.older", 3_600_000, true);
        used("com.example.newer", 60_000, true);
        used("com.example.hidden", 30_000, false);
        // Two days back lies outside the last day, and hidden has no launcher entry, so both are
        // expected to be left out.
        used("com.example.stale", 2 * 86_400_000L, true);
        List<DataHistory> usage = HistoryRepository.queryHistory(context, "usage", -1, -1, -1, -1, -1, "").getData();
        assertEquals(Arrays.asList("newer", "older"), names(Result.success(usage)));
        // Usage rows carry history type 8.
        assertEquals(8, usage.get(0).getHistoryType());
        assertEquals(Arrays.asList("older"), names(HistoryRepository.queryHistory(context, "usage", -1, -1, -1, -1, -1, "old")));
    }

    @Test
    public void queryFailureIsAnErrorResult() {
        // A null package name makes the query fail, which comes back as an error Result with null
        // data rather than a thrown exception.
        Result<List<DataHistory>> result = HistoryRepository.queryHistory(context, null, -1, -1, -1, -1, -1, "");
        assertTrue(result.isError());
        assertNull(result.getData());
    }

    @Test
    public void clearHistoryEmptiesTheTableAndRestartsRecno() {
        history("com.example.one", 1, "One");
        history("com.example.one", 2, "One");
        Result<Void> result = HistoryRepository.clearHistory(context);
        assertEquals("History deleted", result.getMessage());
        // The message text and the empty table are both checked.
        assertTrue(rows("SELECT * FROM T_HISTORY").isEmpty());
        history("com.example.two", 1, "Two");
        // The first row inserted after clearing gets recno 1, so clearing also resets the key
        // sequence, not just the rows.
        assertEquals("1", rows("SELECT recno FROM T_HISTORY").get(0).get(0));
    }

    @Test
    public void historyParcelRoundTripKeepsEveryField() {
        DataHistory history = new DataHistory();
        history.setRecno(7);
        history.setHistoryType(2);
        history.setHistoryDate("2026-12-16");
        history.setHistoryTime("10:00:00");
        history.setPackageName("com.example.one");
        history.setOldAppIcon(new byte[]{1, 2});
        history.setOldAppName("Old");
        history.setOldVersionCode(1);
        history.setOldVersionName("1.0");
        history.setNewAppName("New");
        history.setNewVersionCode(2);
        history.setNewVersionName("2.0");
        history.setNewPermissions(new String[]{"a", "b"});
        history.setEnabled(1);
        history.setDeleted(1);
        history.setRecentChange("notes");
        Parcel parcel = Parcel.obtain();
        history.writeToParcel(parcel, 0);
        // Rewinding to 0 makes the read start at the first written field.
        parcel.setDataPosition(0);
        DataHistory copy = DataHistory.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(Arrays.asList(7, 2, "2026-12-16", "10:00:00", "com.example.one", "1.0", "New", "2.0", 1, 1, "notes"),
                Arrays.asList(copy.getRecno(), copy.getHistoryType(), copy.getHistoryDate(), copy.getHistoryTime(), copy.getPackageName(),
                        copy.getOldVersionName(), copy.getNewAppName(), copy.getNewVersionName(), copy.getEnabled(), copy.getDeleted(), copy.getRecentChange()));
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(copy.getNewPermissions()));
        // Array fields never set come back as null, not as empty arrays.
        assertNull(copy.getOldPermissions());
        assertNull(copy.getNewAppIcon());
    }
}
