/*
 * Runs the recording work through record() and checks the rows it writes to T_HISTORY and T_APP,
 * the notification for changed permissions, and the cases that write nothing. Each recording reads
 * the package as currently installed, so the tests reinstall a package with new details before
 * recording the next type. T_APP keeps per-app state between recordings, such as the version,
 * enabled and deleted columns.
 */
package net.raltatia.app_history.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import app.history.HistoryDatabase;

import net.raltatia.app_history.AppTestSupport;
import net.raltatia.app_history.R;
import net.raltatia.app_history.model.DataHistory;
import net.raltatia.app_history.ui.ActivityDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkerMainTest extends AppTestSupport {

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void recordsHistoryAndAppRowsAndRebuildsTheListWithoutPackageName() {
        install("com.example.one", "One", "1.0", 1, "android.permission.CAMERA", "android.permission.INTERNET");
        record("com.example.one", 1);
        // Permissions are stored joined by newlines in declaration order, and old_app_name stays
        // null for a fresh install.
        assertEquals(Arrays.asList(Arrays.asList("1", "One", "1.0", "1", "android.permission.CAMERA\nandroid.permission.INTERNET", null)),
                rows("SELECT history_type, new_app_name, new_version_name, new_version_code, new_permissions, old_app_name FROM T_HISTORY"));
        // An installed app's row has enabled 1 and deleted 0.
        assertEquals(Arrays.asList(Arrays.asList("One", "1.0", "android.permission.CAMERA\nandroid.permission.INTERNET", "1", "0")),
                rows("SELECT app_name, version_name, permissions, enabled, deleted FROM T_APP WHERE package_name = 'com.example.one'"));

        install("com.example.other", "Other", "3.1", 31);
        // An empty package name with type 0 rebuilds T_APP from the installed packages, so Other
        // gets a row without any history record; having no permissions, its permissions column is
        // null.
        record("", 0);
        assertEquals(Arrays.asList(Arrays.asList("Other", "3.1", "31", null)),
                rows("SELECT app_name, version_name, version_code, permissions FROM T_APP WHERE package_name = 'com.example.other'"));
    }

    @Test
    public void updateWithOtherPermissionsPostsANotificationThatOpensTheDetail() {
        install("com.example.one", "One", "1.0", 1, "android.permission.CAMERA");
        record("com.example.one", 1);
        install("com.example.one", "One", "2.0", 2, "android.permission.CAMERA", "android.permission.READ_CONTACTS");
        // The update adds READ_CONTACTS, changing the permission set.
        record("com.example.one", 2);

        // No store host is reachable here: the update is recorded all the same, with no description.
        assertEquals(Arrays.asList(Arrays.asList("2", "1.0", "2.0", "android.permission.CAMERA", null)),
                rows("SELECT history_type, old_version_name, new_version_name, old_permissions, recent_change FROM T_HISTORY WHERE history_type = 2"));
        assertEquals("2.0", rows("SELECT version_name FROM T_APP").get(0).get(0));

        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        // The single notification is posted on the changed_permissions channel.
        assertEquals("changed_permissions", posted.get(0).getChannelId());
        // Its tap intent carries the record as data_history, which the detail screen shows.
        Intent intent = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(ActivityDetail.class.getName(), intent.getComponent().getClassName());
        ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class, intent).setup().get();
        assertEquals("One", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        DataHistory shown = intent.getParcelableExtra("data_history");
        assertEquals(Arrays.asList("android.permission.CAMERA", "android.permission.READ_CONTACTS"), Arrays.asList(shown.getNewPermissions()));

        // Same permissions in another order, or notifications turned off: no notification.
        install("com.example.one", "One", "3.0", 3, "android.permission.READ_CONTACTS", "android.permission.CAMERA");
        // The same set in another order is recorded as type 2 but posts nothing, so the comparison
        // ignores order.
        record("com.example.one", 2);
        // Turning the preference off suppresses the notification for the next change.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notification_permission", false).commit();
        install("com.example.one", "One", "4.0", 4);
        record("com.example.one", 4);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        // Every recording here is kept: 1, 2, 2, 4; only notifications were suppressed.
        assertEquals("1224", history("com.example.one"));
    }

    @Test
    public void suppressionRulesForEnableDisableMissingRowAndEmptyName() {
        install("com.example.one", "One", "1.0", 1);
        // No T_APP row exists yet, so this 5 is dropped.
        record("com.example.one", 5);
        record("com.example.one", 1);
        record("com.example.one", 5);
        record("com.example.one", 6);
        record("com.example.one", 6);
        record("com.example.one", 5);
        // Traced: the first 5 is dropped, 1 kept, the next 5 dropped, 6 kept, the second 6 dropped
        // and the last 5 kept, giving 165; a type that repeats the state already held writes
        // nothing.
        assertEquals("165", history("com.example.one"));
        // The last kept 5 leaves enabled at 1.
        assertEquals("1", rows("SELECT enabled FROM T_APP").get(0).get(0));

        install("com.example.nameless", "", "1.0", 1);
        // An app with an empty label records nothing of either type and gets no T_APP row.
        record("com.example.nameless", 1);
        record("com.example.nameless", 7);
        assertEquals("", history("com.example.nameless"));
        assertTrue(rows("SELECT * FROM T_APP WHERE package_name = 'com.example.nameless'").isEmpty());
    }

    @Test
    public void uninstallMarksTheAppDeletedAndInstallDropsAFreshDataClearedRow() {
        install("com.example.one", "One", "1.0", 1, "android.permission.CAMERA");
        // A type-7 row written within 3 s before an install is removed by it, so the history is 1
        // alone.
        record("com.example.one", 7);
        record("com.example.one", 1);
        assertEquals("1", history("com.example.one"));

        record("com.example.one", 7);
        // A type-7 row older than 3 s stays.
        HistoryDatabase.getInstance(context).getWritableDatabase()
                .execSQL("UPDATE T_HISTORY SET history_time = datetime(history_time, '-60 seconds') WHERE history_type = 7");
        record("com.example.one", 1);
        // The aged 7 stays between the two installs, giving 1, 7, 1.
        assertEquals("171", history("com.example.one"));

        shadowOf(context.getPackageManager()).deletePackage("com.example.one");
        // The package is deleted first, so the type-3 recording sees it gone.
        record("com.example.one", 3);
        // Both names are One and new_permissions holds CAMERA although the package is gone, so
        // these values come from stored data.
        assertEquals(Arrays.asList(Arrays.asList("3", "One", "One", "android.permission.CAMERA")),
                rows("SELECT history_type, old_app_name, new_app_name, new_permissions FROM T_HISTORY WHERE history_type = 3"));
        // The app row stays, marked deleted.
        assertEquals("1", rows("SELECT deleted FROM T_APP").get(0).get(0));
    }
}
