/*
 * Builds a three-record history for one package, then opens the package's history screen and
 * checks both pager pages. The first page lists the changes newest first with per-type details.
 * The second lists the permissions passed in, with labels and descriptions looked up in the
 * package manager. Pages are found by ViewPager2's fragment tags "f0" and "f1", so the second page
 * is read only after the pager moves to it and the main looper runs.
 */
package net.raltatia.app_history.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import net.raltatia.app_history.AppTestSupport;
import net.raltatia.app_history.R;
import net.raltatia.app_history.model.DataHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityHistoryTest extends AppTestSupport {

    /**
     * Returns the bound view at a position; it fails with a NullPointerException if that row has
     * not been laid out, so callers pass lists from laidOutPage.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void showsThePackageHistoryAndItsPermissions() throws Exception {
        install("com.example.one", "One", "1.0", 1, "android.permission.CAMERA");
        record("com.example.one", 1);
        // The update adds a permission, so the update row has a permission change to show.
        android.content.pm.PackageInfo updated = install("com.example.one", "One", "2.0", 2, "android.permission.CAMERA", "com.example.permission.OWN");
        record("com.example.one", 2);
        // Reinstalling with enabled set to false makes the package disabled when type 6 is
        // recorded.
        updated.applicationInfo.enabled = false;
        shadowOf(context.getPackageManager()).installPackage(updated);
        record("com.example.one", 6);
        // Only CAMERA gets a PermissionInfo, so the two permission rows cover both a known and an
        // unknown lookup.
        PermissionInfo camera = new PermissionInfo();
        camera.name = "android.permission.CAMERA";
        camera.packageName = "android";
        camera.nonLocalizedLabel = "take pictures";
        camera.nonLocalizedDescription = "Lets the app use the camera.";
        shadowOf(context.getPackageManager()).addPermissionInfo(camera);

        DataHistory history = new DataHistory();
        history.setPackageName("com.example.one");
        history.setNewAppName("One");
        // The permissions page shows this extra's new permissions.
        history.setNewPermissions(new String[]{"android.permission.CAMERA", "com.example.permission.OWN"});
        ActivityHistory activity = Robolectric.buildActivity(ActivityHistory.class,
                new Intent(context, ActivityHistory.class).putExtra("data_history", history)).setup().get();
        assertEquals("One", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Permissions", tabs.getTabAt(1).getText().toString());

        // Newest first: disabled, updated, installed.
        RecyclerView changes = laidOutPage(activity, "f0");
        // One leading row plus the three records.
        assertEquals(4, changes.getAdapter().getItemCount());
        View disabled = row(changes, 1);
        assertEquals("Disabled", text(disabled, R.id.TV_TYPE));
        assertEquals("Ver 2.0", text(disabled, R.id.TV_VERSION));
        assertEquals(View.VISIBLE, disabled.findViewById(R.id.TV_DISABLE).getVisibility());
        // The disabled row shows the disable marker and hides the permission-change marker.
        assertEquals(View.GONE, disabled.findViewById(R.id.TV_CHANGE_PERMISSION).getVisibility());
        View update = row(changes, 2);
        assertEquals("Updated", text(update, R.id.TV_TYPE));
        // The version text joins the old and new version names with an arrow.
        assertEquals("Ver 1.0 → 2.0", text(update, R.id.TV_VERSION));
        // The update changed the permissions from CAMERA to CAMERA plus OWN, so its row shows the
        // permission-change marker and keeps the disable marker invisible rather than gone.
        assertEquals(View.VISIBLE, update.findViewById(R.id.TV_CHANGE_PERMISSION).getVisibility());
        assertEquals(View.INVISIBLE, update.findViewById(R.id.TV_DISABLE).getVisibility());

        ((ViewPager2) activity.findViewById(R.id.VP_MAIN)).setCurrentItem(1, false);
        // Idling lets the pager create the second page's fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView permissions = laidOutPage(activity, "f1");
        assertEquals(3, permissions.getAdapter().getItemCount());
        // The label and description come from the registered PermissionInfo, not from the
        // permission name.
        assertEquals("take pictures", text(row(permissions, 1), R.id.TV_PERMISSION_NAME));
        assertEquals("Lets the app use the camera.", text(row(permissions, 1), R.id.TV_PERMISSION_DESCRIPTION));
        // A permission the package manager does not know shows its own name and no description.
        assertEquals("com.example.permission.OWN", text(row(permissions, 2), R.id.TV_PERMISSION_NAME));
        assertEquals(View.GONE, row(permissions, 2).findViewById(R.id.TV_PERMISSION_DESCRIPTION).getVisibility());
    }
}
