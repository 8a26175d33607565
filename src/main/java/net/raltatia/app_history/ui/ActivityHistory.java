/*
 * Shows the history of one app, passed in the launching intent, on tab pages, with a banner ad at
 * the bottom. The page count and the tab titles both come from the arr_page_title_history array.
 * PagerAdapter creates one HistoryPageFragment per page and hands it the page number and the same
 * record. Page 0 loads the app's history records on the disk I/O executor, groups them by date
 * into sections, and supports pull-to-refresh and long-press deletion from the T_HISTORY table;
 * the other pages list the record's new permissions. The banner is rebuilt on each configuration
 * change and follows the activity's pause, resume and destroy calls.
 */
package net.raltatia.app_history.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.dialog.material.ThemedAlertBuilder;
import app.flags.AppUtils;
import app.history.AppExecutors;
import app.history.HistoryDatabase;
import app.history.HistoryRepository;
import app.history.Result;

import adapter.HistoryAdapter;

import ui.dialog.DetailAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.raltatia.app_history.R;
import net.raltatia.app_history.model.DataDetail;
import net.raltatia.app_history.model.DataHistory;

// 変更履歴・アクセス権限表示画面
public class ActivityHistory extends AppCompatActivity {

    /**
     * Record for the app being shown. It is set in onCreate from the intent and read by the menu,
     * the toolbar and PagerAdapter when it creates pages.
     */
    private DataHistory pHistory = null;
    /**
     * Current banner. It stays null until setupAd first assigns it, which is why the lifecycle
     * methods check it, and each later setupAd call replaces it.
     */
    private AdView adView = null;
    /**
     * Container that holds the banner. It is found in setupViews before the first setupAd call,
     * because setupAd clears it and adds the banner to it.
     */
    private FrameLayout adContainer = null;

    // ---------------------------------------------------------------------------------
    // 画面終了時のアニメーション無効
    // ---------------------------------------------------------------------------------
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    // ---------------------------------------------------------------------------------
    // 起動時の処理
    // ---------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 広告初期化
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // 履歴情報の取得
        pHistory = getIntent().getParcelableExtra("data_history");

        // 画面項目の設定
        setupViews();
    }

    // ---------------------------------------------------------------------------------
    // オプションメニュー
    // ---------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    // ---------------------------------------------------------------------------------
    // オプションメニューが選択された
    // ---------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int menuId = item.getItemId();
        if (menuId == R.id.M_INFO) {
            // アプリ情報画面
            AppUtils.openAppSettings(this, pHistory.getPackageName());
            return true;

        } else if (menuId == R.id.M_PLAY) {
            // Google Play
            AppUtils.openMarketPage(this, pHistory.getPackageName());
            return true;

        } else if (menuId == R.id.M_SHARE) {
            // アプリ紹介
            AppUtils.shareApp(this, pHistory.getNewAppName(), pHistory.getPackageName());
            return true;

        } else if (menuId == R.id.M_RUN) {
            // アプリ起動
            AppUtils.launchApp(this, pHistory.getPackageName());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 画面終了時のアニメーション無効
        overridePendingTransition(0, 0);

        // Resumes the banner paused in onPause; this is skipped while no banner has been created
        // yet.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {

        // The banner is paused before the superclass call, mirroring onResume, which resumes it
        // after the superclass call.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------
    // 画面表示でタブのタイトルをセット
    // ---------------------------------------------------------------------------------
    private void setTabTitle(final TabLayout.Tab tab, final int position) {
        // The tab position indexes the same string array that sets the page count in
        // PagerAdapter.getItemCount, so every tab has a title.
        tab.setText(getResources().getStringArray(R.array.arr_page_title_history)[position]);
    }

    // ---------------------------------------------------------------------------------
    // 画面項目の設定
    // ---------------------------------------------------------------------------------
    private void setupViews() {

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(new BitmapDrawable(getResources(), AppUtils.bytesToBitmap(pHistory.getNewAppIcon())));
        toolbar.setTitle(pHistory.getNewAppName());
        setSupportActionBar(toolbar);

        // タブ, ViewPager
        final PagerAdapter pagerAdapter = new PagerAdapter(this);
        final ViewPager2 viewPager = findViewById(R.id.VP_MAIN);
        viewPager.setAdapter(pagerAdapter);

        final TabLayout tabLayout = findViewById(R.id.tabs);
        // The mediator creates one tab per adapter page and names it through setTabTitle; attach
        // comes after the pager has been given its adapter.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabTitle(tab, position)).attach();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Passing false switches pages without the smooth-scroll animation.
                viewPager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
            }
        });

        // 広告
        adContainer = findViewById(R.id.FL_AD);
        // adContainer must be assigned before this call, because setupAd puts the banner into it.
        setupAd();
    }

    // ---------------------------------------------------------------------------------
    // 画面構成の変更時に広告を再設定
    // ---------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A new banner is built so that AppUtils.getAdSize computes its size again for the new
        // configuration.
        setupAd();
    }

    // ---------------------------------------------------------------------------------
    // 画面下部の広告
    // ---------------------------------------------------------------------------------
    private void setupAd() {

        // Any exception while creating or loading the banner is printed and swallowed, so the
        // screen stays usable without an ad.
        try {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            // The previous banner is removed before the new one is added, leaving one banner view
            // in the container.
            adContainer.removeAllViews();
            adContainer.addView(adView);

            final AdSize adSize = AppUtils.getAdSize(this);
            // The size is set before loadAd is called.
            adView.setAdSize(adSize);

            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // タブに表示するフラグメント
    public static class HistoryPageFragment extends Fragment {

        private ProgressBar progressBar;
        private SwipeRefreshLayout swipeRefresh;
        private RecyclerView recyclerView;
        private HistoryAdapter adapter;
        /**
         * Sections keyed by their date string. It is used to find the section of a long-pressed
         * row when deleting, and it is rebuilt together with the adapter on each successful load.
         */
        private HashMap<String, HistorySection> sectionsByDate;
        /**
         * Date and in-section position of the row last long-pressed. Both are saved before the
         * confirm dialog opens so that deleteSelectedItem knows which row to remove.
         */
        private String selectedDate;
        private int selectedIndex;

        private void addDateGroup(final String searchDate, final List<DataHistory> itemList) {
            // Each date becomes one HistorySection whose long-press handler opens a confirm
            // dialog. Only the negative button, labelled OK, deletes; the positive button,
            // labelled cancel, just closes the dialog.
            sectionsByDate.put(searchDate, new HistorySection(getActivity(), searchDate, itemList, new HistorySection.OnItemLongClickListener() {

                @Override
                public void onItemLongClick(final View view, final String searchDate, final int position) {

                    selectedDate = searchDate;
                    selectedIndex = position;

                    final ThemedAlertBuilder builder = new ThemedAlertBuilder(requireContext());

                    builder.setTitleResource(R.string.msg_delete);
                    builder.setPositiveButton(android.R.string.cancel, null);
                    builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            deleteSelectedItem();
                        }
                    });

                    builder.show();
                }

            }));

            // sectionsByDate.put replaces any section already stored under the same date.
            adapter.putSection(searchDate, sectionsByDate.get(searchDate));
        }

        private void deleteSelectedItem() {

            // Section for the date saved by the long press. If there is none, nothing is deleted
            // from the table or from the list.
            final HistorySection section = sectionsByDate.get(selectedDate);
            SQLiteDatabase db = null;

            try {
                final HistoryDatabase dbHelper = HistoryDatabase.getInstance(getActivity());
                db = dbHelper.getWritableDatabase();
                db.beginTransactionNonExclusive();

                if (section != null) {
                    // The row is deleted by its recno, taken from the item at the saved position
                    // within that section.
                    db.delete("T_HISTORY",
                            "recno = ?",
                            new String[]{String.valueOf(section.getItem(selectedIndex).getRecno())});
                }

                db.setTransactionSuccessful();

            } catch (Exception e) {
                HistoryDatabase.logException(getActivity(), e);
                // The row stays on screen, as it does in the database.
                return;
            } finally {
                // Ends the transaction in every case; the delete is committed only if
                // setTransactionSuccessful was reached.
                HistoryDatabase.endTransactionSafely(db);
            }

            // The list is changed only after the database step succeeded, because the catch block
            // returns early.
            if (section != null) {
                section.removeItem(selectedIndex);

                // Removing the last row of a date also removes that date's section, so no empty
                // header remains.
                if (section.getContentItemsTotal() == 0) {
                    adapter.removeSection(selectedDate);
                }
            }

            // A full refresh is used because a row and possibly a whole section may have
            // disappeared.
            adapter.notifyDataSetChanged();
        }

        /**
         * Called on the main thread with the query result. A first load swaps the progress bar for
         * the list, while a refresh only stops the swipe spinner.
         */
        private void onHistoryLoaded(final boolean isFirst, final Result<List<DataHistory>> result) {

            if (isFirst) {
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                swipeRefresh.setRefreshing(false);
            }

            // On error the previous adapter and sections stay in place, so the earlier list
            // remains visible.
            if (result.isError()) {
                return;
            }

            // A new adapter and map replace the old ones on every successful load, so sections
            // from an earlier load never mix with new ones.
            adapter = new HistoryAdapter();
            sectionsByDate = new HashMap<>();

            if (result.getData() != null) {

                List<DataHistory> list = null;

                String searchDate = "-";
                // Consecutive records with the same history date share one list, and a new list
                // starts whenever the date differs from the previous record's date. Example: dates
                // D1, D1, D2 give a D1 section with two rows and a D2 section with one.
                for (final DataHistory history : result.getData()) {
                    if (!searchDate.equals(history.getHistoryDate())) {
                        if (list != null) {
                            addDateGroup(searchDate, list);
                        }

                        list = new ArrayList<>();
                    }

                    if (list != null) {
                        list.add(history);
                    }

                    searchDate = history.getHistoryDate();
                }

                // The last run of equal dates has no following date change to flush it, so it is
                // added after the loop.
                if (list != null) {
                    addDateGroup(searchDate, list);
                }
            }

            recyclerView.setAdapter(adapter);
        }

        /**
         * Runs on the disk I/O executor, keeping the query off the main thread. The result is
         * posted back to the main thread because onHistoryLoaded touches views.
         */
        private void loadHistory(final String packageName, final boolean isFirst) {

            // 履歴の一覧データを取得
            final Result<List<DataHistory>> result = HistoryRepository.queryHistory(getContext(), packageName, -1,
                    -1, -1, -1, -1, "");

            AppExecutors.getInstance().getMainThreadExecutor().execute(() -> onHistoryLoaded(isFirst, result));
        }

        // 新しいフラグメントを作る
        public static HistoryPageFragment newInstance(int pageNumber, DataHistory history) {

            // The page number and record travel as fragment arguments, so a fragment recreated by
            // the system gets the same values back.
            HistoryPageFragment fragment = new HistoryPageFragment();

            Bundle args = new Bundle();
            args.putInt("page", pageNumber);
            args.putParcelable("data_history", history);
            fragment.setArguments(args);

            return fragment;
        }

        // 履歴の一覧データを取得
        private void requestHistory(final boolean isFirst, final String packageName) {

            // A fragment that is no longer attached to an activity skips the load.
            if (getActivity() == null) {
                return;
            }

            // Only a first load hides the list behind the progress bar; a refresh keeps the list
            // visible under the swipe spinner.
            if (isFirst) {
                progressBar.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            AppExecutors.getInstance().getDiskIoExecutor().execute(() -> loadHistory(packageName, isFirst));
        }

        // アクセス権の一覧を表示
        private void showPermissions(final String[] permissions) {

            // The permission list is built synchronously on the calling thread, so this progress
            // bar is hidden again before the method returns.
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            final HistoryAdapter adapter = new HistoryAdapter();

            // A null permission array or a missing context leaves the adapter empty, so the page
            // shows an empty list.
            if (permissions != null) {

                final Context context = getContext();
                if (context != null) {

                    final ArrayList<DataDetail> groupList = new ArrayList<>();
                    final PackageManager packageManager = context.getPackageManager();
                    PermissionInfo pInfo;
                    DataDetail dataDetail;

                    for (final String current : permissions) {
                        dataDetail = new DataDetail();
                        dataDetail.setDetailType(2);
                        dataDetail.setPermission(current);

                        try {
                            pInfo = packageManager.getPermissionInfo(current, PackageManager.GET_META_DATA);
                            dataDetail.setPermissionName(pInfo.loadLabel(packageManager).toString());
                            final CharSequence description = pInfo.loadDescription(packageManager);
                            if (description != null) {
                                dataDetail.setPermissionDescription(description.toString());
                            }
                        } catch (Exception e) {
                            dataDetail.setPermissionName(current);
                        }

                        dataDetail.setAdded(0);
                        groupList.add(dataDetail);
                    }

                    if (groupList.size() > 0) {
                        adapter.addSection(new DetailAdapter(context, "", groupList));
                    }
                }
            }

            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(adapter);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_main, container, false);

            progressBar = view.findViewById(R.id.PB_MAIN);
            swipeRefresh = view.findViewById(R.id.SR_MAIN);
            recyclerView = view.findViewById(R.id.RV_MAIN);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

            Bundle args = getArguments();
            if (args != null) {
                // Page 0 shows the history list with pull-to-refresh; every other page shows the
                // record's new permissions with refresh disabled.
                int index = args.getInt("page");
                DataHistory history = args.getParcelable("data_history");

                if (history != null) {
                    if (index == 0) {
                        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                // A pull reloads without the progress bar, and onHistoryLoaded
                                // stops the spinner when the result arrives.
                                requestHistory(false, history.getPackageName());
                            }
                        });

                        requestHistory(true, history.getPackageName());

                    } else {
                        swipeRefresh.setEnabled(false);

                        showPermissions(history.getNewPermissions());
                    }
                }
            }

            return view;
        }
    }

    // タブのページ用アダプタ
    public class PagerAdapter extends FragmentStateAdapter {

        public PagerAdapter(final FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(final int position) {
            // Every page receives the activity's record; being an inner, non-static class is what
            // gives this adapter access to pHistory.
            return HistoryPageFragment.newInstance(position, pHistory);
        }

        @Override
        public int getItemCount() {
            // The page count equals the number of tab titles, so setTabTitle never indexes past
            // the end of the array.
            return getResources().getStringArray(R.array.arr_page_title_history).length;
        }

    }
}
