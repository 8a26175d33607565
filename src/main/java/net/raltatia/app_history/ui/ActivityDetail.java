/*
 * Shows the details of one history record passed in the launching intent under "data_history": the
 * app's icon and name in the toolbar, an optional section with its recent-change text, and a
 * section listing permissions. onCreate reads the record before setupContent builds the views. The
 * menu handlers hand the same record's package name to AppUtils, so pHistory must be set before
 * either of them runs. For history types 2 and 4 the permission list comes from comparing the old
 * and new permission arrays, marking each entry as deleted, added or unchanged; other types list
 * the new permissions unmarked.
 */
package net.raltatia.app_history.ui;

import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.flags.AppUtils;

import adapter.HistoryAdapter;

import ui.dialog.DetailAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import net.raltatia.app_history.R;
import net.raltatia.app_history.model.DataDetail;
import net.raltatia.app_history.model.DataHistory;

// 変更詳細画面
public class ActivityDetail extends AppCompatActivity {

    /**
     * Record being displayed. It stays null until onCreate reads it from the intent, and both
     * setupContent and every menu action dereference it.
     */
    private DataHistory pHistory = null;

    // ---------------------------------------------------------------------------------
    // 画面終了時のアニメーション無効
    // ---------------------------------------------------------------------------------
    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both the enter and exit animation right after finish makes the screen
        // close without a transition.
        overridePendingTransition(0, 0);
    }

    // ---------------------------------------------------------------------------------
    // 起動時の処理
    // ---------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // 履歴情報の取得
        pHistory = getIntent().getParcelableExtra("data_history");

        // 画面項目の設定
        setupContent();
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
        // Each handled branch consumes the event by returning true; any other id falls through to
        // the superclass.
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
    }

    // ---------------------------------------------------------------------------------
    // コンテンツの設定
    // ---------------------------------------------------------------------------------
    private void setupContent() {

        Window window = getWindow();
        // The translucent-status flag is cleared and system bar backgrounds are requested so that
        // setStatusBarColor takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The stored icon bytes are decoded to a Bitmap and wrapped in a drawable so they can show
        // in the navigation slot.
        toolbar.setNavigationIcon(new BitmapDrawable(getResources(), AppUtils.bytesToBitmap(pHistory.getNewAppIcon())));
        toolbar.setTitle(pHistory.getNewAppName());
        setSupportActionBar(toolbar);

        // 変更履歴・アクセス権限表示用リスト
        final RecyclerView recyclerView = findViewById(R.id.RV_MAIN);
        // Marks the list's own size as independent of its content, so adapter changes do not
        // trigger a re-measure of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        // 各セクションを設定
        final HistoryAdapter adapter = new HistoryAdapter();
        ArrayList<DataDetail> groupList;
        DataDetail dataDetail;

        // The change section is added only for non-empty change text; a null or empty text leaves
        // at most the permission section.
        if (!TextUtils.isEmpty(pHistory.getRecentChange())) {
            // 変更点セクション

            groupList = new ArrayList<>();

            dataDetail = new DataDetail();
            // Type 1 marks an entry carrying change text, and type 2 below marks a permission
            // entry; DetailAdapter receives both kinds under these numbers.
            dataDetail.setDetailType(1);
            dataDetail.setRecentChange(pHistory.getRecentChange());
            groupList.add(dataDetail);

            adapter.addSection(new DetailAdapter(getApplicationContext(), getString(R.string.str_new), groupList));
        }

        groupList = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        PermissionInfo pInfo;

        // For any history type other than 2 and 4, the new permissions are listed with both flags
        // at 0. Types 2 and 4 go through the comparison chain below, which picks a branch by which
        // arrays are non-null.
        if (pHistory.getHistoryType() != 2 && pHistory.getHistoryType() != 4) {
            // 現在のアクセス権限をそのまま表示

            if (pHistory.getNewPermissions() != null) {
                for (String current : pHistory.getNewPermissions()) {
                    dataDetail = new DataDetail();
                    dataDetail.setDetailType(2);
                    dataDetail.setPermission(current);

                    try {
                        // Looks up the system's label and description for the permission string.
                        // If the lookup throws, for example for a permission unknown on this
                        // device, the raw string becomes the display name and the description
                        // stays unset.
                        pInfo = packageManager.getPermissionInfo(current, PackageManager.GET_META_DATA);
                        dataDetail.setPermissionName(pInfo.loadLabel(packageManager).toString());
                        final CharSequence description = pInfo.loadDescription(packageManager);
                        if (description != null) {
                            dataDetail.setPermissionDescription(description.toString());
                        }
                    } catch (Exception e) {
                        dataDetail.setPermissionName(current);
                    }

                    dataDetail.setDeleted(0);
                    dataDetail.setAdded(0);
                    groupList.add(dataDetail);
                }
            }

        } else if ((pHistory.getOldPermissions() != null) && (pHistory.getNewPermissions() != null)) {
            // 新旧のアクセス権限を比較してセクション化

            // 削除された
            for (String old : pHistory.getOldPermissions()) {
                // Arrays.asList(...).contains is a linear scan, so this check costs about old size
                // times new size comparisons.
                if (!Arrays.asList(pHistory.getNewPermissions()).contains(old)) {
                    dataDetail = new DataDetail();
                    dataDetail.setDetailType(2);
                    dataDetail.setPermission(old);

                    try {
                        pInfo = packageManager.getPermissionInfo(old, PackageManager.GET_META_DATA);
                        dataDetail.setPermissionName(pInfo.loadLabel(packageManager).toString());
                        final CharSequence description = pInfo.loadDescription(packageManager);
                        if (description != null) {
                            dataDetail.setPermissionDescription(description.toString());
                        }
                    } catch (Exception e) {
                        dataDetail.setPermissionName(old);
                    }

                    dataDetail.setDeleted(1);
                    dataDetail.setAdded(0);
                    groupList.add(dataDetail);
                }
            }

            // 追加された
            for (String current : pHistory.getNewPermissions()) {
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

                dataDetail.setDeleted(0);
                dataDetail.setAdded(Arrays.asList(pHistory.getOldPermissions()).contains(current) ? 0 : 1);
                groupList.add(dataDetail);
            }

        } else if (pHistory.getOldPermissions() != null) {
            // 旧アクセス権限のみ（全て削除扱い）

            for (String old : pHistory.getOldPermissions()) {
                dataDetail = new DataDetail();
                dataDetail.setDetailType(2);
                dataDetail.setPermission(old);

                try {
                    pInfo = packageManager.getPermissionInfo(old, PackageManager.GET_META_DATA);
                    dataDetail.setPermissionName(pInfo.loadLabel(packageManager).toString());
                    final CharSequence description = pInfo.loadDescription(packageManager);
                    if (description != null) {
                        dataDetail.setPermissionDescription(description.toString());
                    }
                } catch (Exception e) {
                    dataDetail.setPermissionName(old);
                }

                dataDetail.setDeleted(1);
                dataDetail.setAdded(0);
                groupList.add(dataDetail);
            }

        } else if (pHistory.getNewPermissions() != null) {
            // 新アクセス権限のみ（全て追加扱い）

            for (String current : pHistory.getNewPermissions()) {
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

                dataDetail.setDeleted(0);
                dataDetail.setAdded(1);
                groupList.add(dataDetail);
            }

        }

        // The permission section is added only when at least one entry was built, so a record
        // without permissions shows no empty header.
        if (groupList.size() > 0) {
            adapter.addSection(new DetailAdapter(getApplicationContext(), getString(R.string.str_permission), groupList));
        }

        // Attached only after every section has been added.
        recyclerView.setAdapter(adapter);
    }

}
