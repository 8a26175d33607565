/*
 * Main screen: three tab pages in a ViewPager2, each a history list fragment keyed by one PAGES
 * entry and titled from arr_page_title_main. On every start until the user has accepted the
 * permission notice, a dialog that cannot be cancelled is shown. Accepting it stores the flag,
 * starts the package monitor service, queues the first app-list build and opens the usage access
 * settings when that access is missing. The options menu leads to the settings screen.
 */
package net.raltatia.app_history.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;

import app.dialog.material.ThemedAlertBuilder;
import app.flags.AppUtils;
import restart.RestartTask;

import net.raltatia.app_history.R;
import net.raltatia.app_history.model.DataHistory;
import net.raltatia.app_history.worker.WorkerMain;

// メイン画面: 変更履歴・アプリ一覧・利用履歴
public class ActivityMain extends AppCompatActivity {

    /** Package names that HistoryRepository.queryHistory reads as all history, installed apps and usage. */
    private static final String[] PAGES = {"", "app", "usage"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The toolbar becomes the action bar, so the menu inflated in onCreateOptionsMenu appears
        // on it.
        setSupportActionBar(findViewById(R.id.toolbar));

        final ViewPager2 viewPager = findViewById(R.id.VP_MAIN);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // Each page gets a fresh DataHistory that carries only the page key in its package
                // name, so position 1 gives "app" and position 2 gives "usage".
                DataHistory history = new DataHistory();
                history.setPackageName(PAGES[position]);
                return ActivityHistory.HistoryPageFragment.newInstance(0, history);
            }

            @Override
            public int getItemCount() {
                // The page count comes from PAGES, and titles[position] below assumes
                // arr_page_title_main has an entry for each page.
                return PAGES.length;
            }
        });
        final String[] titles = getResources().getStringArray(R.array.arr_page_title_main);
        new TabLayoutMediator(findViewById(R.id.tabs), viewPager,
                (tab, position) -> tab.setText(titles[position])).attach();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is set only in the OK handler, so the dialog comes back on each onCreate,
        // rotations included, until OK is tapped.
        if (!prefs.getBoolean("agree_permissions", false)) {
            final ThemedAlertBuilder builder = new ThemedAlertBuilder(this);
            builder.setTitleResource(R.string.msg_agree_title);
            builder.setMessageResource(R.string.msg_agree_permissions);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // apply writes to disk in the background, but the in-memory value changes at once,
                // so a recreate right after this already reads true.
                prefs.edit().putBoolean("agree_permissions", true).apply();
                new RestartTask(this).run();
                // An empty package name makes WorkerMain build the app list.
                WorkerMain.enqueueUpdate(this, "", 0);
                // The settings screen opens only when usage access is missing; otherwise the
                // dialog just closes.
                if (!AppUtils.hasUsageStatsPermission(this)) {
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                }
            });
            builder.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.M_SETTING) {
            startActivity(new Intent(this, ActivitySetting.class));
            return true;
        }
        // Items other than settings go to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
