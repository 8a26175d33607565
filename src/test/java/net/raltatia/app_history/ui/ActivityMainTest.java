/*
 * Exercises the main screen along two startup paths. With no stored agreement, the first start
 * shows a dialog. Accepting it saves the preference, starts the package service, loads installed
 * apps into T_APP and opens the usage-access settings; the apps page and the settings menu are
 * checked next. With agreement already stored, no dialog appears, and the history page groups
 * records by date, newest first. A click on a record opens its detail screen, and a confirmed
 * long-press dialog deletes it.
 */
package net.raltatia.app_history.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import net.raltatia.app_history.AppTestSupport;
import net.raltatia.app_history.MyApplication;
import net.raltatia.app_history.R;
import net.raltatia.app_history.model.DataHistory;
import net.raltatia.app_history.service.ServicePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest extends AppTestSupport {

    @Test
    public void firstStartAsksAgreementThenStartsTheMonitorAndLoadsTheAppList() throws Exception {
        install("com.example.one", "One", "1.0", 1);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ViewPager2 pager = activity.findViewById(R.id.VP_MAIN);
        // Three pages, with the usage tab third.
        assertEquals(3, pager.getAdapter().getItemCount());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Usage", tabs.getTabAt(2).getText().toString());

        // Usage access stays at its default mode, so after agreeing the screen sends the user to
        // the usage-access settings.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the click before the preference, the service start and
        // T_APP are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("agree_permissions", false));
        // The started-service and started-activity queues are popped in order, so each getNext
        // call reads one start.
        assertEquals(ServicePackage.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // rows returns one list per row with one string per column, so the single matching row
        // gives [[One]].
        assertEquals(Arrays.asList(Arrays.asList("One")), rows("SELECT app_name FROM T_APP WHERE package_name = 'com.example.one'"));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The apps page lists what was loaded; its rows open the package screen.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView apps = laidOutPage(activity, "f1");
        // One section with no title, its header collapsed; enabled apps by name, this app first.
        assertEquals(0, apps.findViewHolderForAdapterPosition(0).itemView.getLayoutParams().height);
        // Position 0 is the collapsed header and position 1 this app, so One lands at 2.
        View one = apps.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("One", text(one, R.id.TV_APP_NAME));
        // App rows hide the type label that history rows show.
        assertEquals(View.GONE, one.findViewById(R.id.TV_TYPE).getVisibility());
        one.performClick();
        assertEquals(ActivityHistory.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.M_SETTING);
        assertEquals(ActivitySetting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyListGroupsByDateOpensTheDetailAndDeletesOnLongPress() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("agree_permissions", true).commit();
        install("com.example.one", "One", "1.0", 1);
        install("com.example.two", "Two", "1.0", 1);
        record("com.example.one", 1);
        record("com.example.two", 1);
        // Moving One's record to 2020-01-02 puts the two records in different date sections, since
        // Two keeps today's time.
        app.history.HistoryDatabase.getInstance(context).getWritableDatabase()
                .execSQL("UPDATE T_HISTORY SET history_time = '2020-01-02 12:00:00' WHERE package_name = 'com.example.one'");

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        RecyclerView list = laidOutPage(activity, "f0");
        // Newest first: today's section with Two, then 2020-01-02's with One.
        assertEquals(4, list.getAdapter().getItemCount());
        // Positions: 0 today's header, 1 Two, 2 the 2020-01-02 header, 3 One.
        View header = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("2020-01-02", text(header, R.id.TV_TITLE));
        View one = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("One", text(one, R.id.TV_APP_NAME));
        assertEquals("Installed", text(one, R.id.TV_TYPE));

        one.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), opened.getComponent().getClassName());
        // The click passes the record itself as the data_history extra.
        assertEquals("com.example.one", ((DataHistory) opened.getParcelableExtra("data_history")).getPackageName());

        one.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK stands on the negative button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<List<String>> left = rows("SELECT package_name FROM T_HISTORY");
        // Only the long-pressed record is deleted; Two's row stays.
        assertEquals(Arrays.asList(Arrays.asList("com.example.two")), left);
        // Removing One's only record also drops its section header, leaving today's header and
        // Two.
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(dialog.isShowing());
    }
}
