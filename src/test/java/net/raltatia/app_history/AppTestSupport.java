/*
 * Base class for Robolectric tests. Before each test it installs a WorkManager whose executors run
 * work on the calling thread. After each test it waits for queued disk and main-thread work,
 * closes both databases and clears the HistoryDatabase and HistoryStore singletons by reflection.
 * Helpers install fake packages, record changes through WorkerMain and read HistoryDatabase rows
 * as text.
 */
package net.raltatia.app_history;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.history.AppExecutors;
import app.history.HistoryDatabase;
import app.history.HistoryStore;

import net.raltatia.app_history.worker.WorkerMain;

/**
 * The host's part for the tests: WorkManager runs work at once (a device initializes it from the
 * manifest's startup provider), and the app's singletons start afresh for each test.
 */
public abstract class AppTestSupport {
    protected Context context;

    @Before
    public void setUpHost() {
        context = RuntimeEnvironment.getApplication();
        // Runnable::run for both executors makes enqueued work finish before enqueue returns, so a
        // test can check the database right after record.
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    @After
    public void tearDownHost() throws Exception {
        // Draining comes first so no queued task reaches a database after it is closed.
        drain();
        WorkManagerImpl.getInstance(context).getWorkDatabase().close();
        // Clearing the delegate lets the next test's setUpHost install a new WorkManager.
        WorkManagerImpl.setDelegate(null);
        HistoryDatabase.getInstance(context).close();
        // resetSingleton relies on a static field named exactly "instance"; getDeclaredField
        // throws NoSuchFieldException otherwise.
        resetSingleton(HistoryDatabase.class);
        resetSingleton(HistoryStore.class);
    }

    private static void resetSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what the disk executor and the main looper have queued, until both are idle. */
    protected static void drain() throws InterruptedException {
        // Three rounds are run because a disk task can post to the main looper, which can queue
        // further disk work. Each round waits up to 20 seconds for a marker task to run on the
        // disk executor, then idles the looper. A wait that times out moves on without failing.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AppExecutors.getInstance().getDiskIoExecutor().execute(done::countDown);
            done.await(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A page's list, laid out so that each of its rows is bound. */
    protected static RecyclerView laidOutPage(FragmentActivity activity, String tag) throws InterruptedException {
        // Draining first lets the page finish loading before its fragment and list are looked up.
        drain();
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(R.id.RV_MAIN);
        // An exact 480x4000 size followed by layout makes the RecyclerView bind rows, which an
        // unmeasured list would not.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected PackageInfo install(String packageName, String label, String versionName, long versionCode, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        // With no permissions given, requestedPermissions stays null rather than an empty array.
        info.requestedPermissions = permissions.length == 0 ? null : permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }

    /** Queues a change as the app does and runs it. */
    protected void record(String packageName, int type) {
        WorkerMain.enqueueUpdate(context, packageName, type);
        // The work has already run on the synchronous executors; idling runs whatever it posted to
        // the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The history types recorded for a package, oldest first, e.g. "12" for installed then updated. */
    protected String history(String packageName) {
        // Each type is appended as its text, so types 1 then 2 read "12".
        StringBuilder types = new StringBuilder();
        for (List<String> row : rows("SELECT history_type FROM T_HISTORY WHERE package_name = ? ORDER BY recno", packageName)) {
            types.append(row.get(0));
        }
        return types.toString();
    }

    /** Each row of a query as its columns' texts. */
    protected List<List<String>> rows(String sql, String... args) {
        List<List<String>> rows = new ArrayList<>();
        try (Cursor cursor = HistoryDatabase.getInstance(context).getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Blob columns such as icons read as "blob", so rows compare by whether a blob
                    // is present, not by its bytes.
                    row.add(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "blob" : cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
