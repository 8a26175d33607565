/*
 * Opens the detail screen for one update record and checks the list it builds: a "What's new"
 * header with the change notes, then a "Permissions" header with one row per permission. Old
 * permissions p.A, p.B and new p.B, p.C give removed p.A, kept p.B and added p.C, in that order.
 * The test checks each row's styling and that a long press copies the name to the clipboard.
 */
package net.raltatia.app_history.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.raltatia.app_history.R;
import net.raltatia.app_history.model.DataHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityDetailTest {

    @Test
    public void showsTheChangeNotesAndRemovedAddedAndKeptPermissions() {
        Context context = RuntimeEnvironment.getApplication();
        DataHistory history = new DataHistory();
        history.setPackageName("com.example.one");
        history.setNewAppName("One");
        // Type 2 is the update type, the case that carries change notes and both old and new
        // permission sets.
        history.setHistoryType(2);
        history.setRecentChange("Faster start");
        history.setOldPermissions(new String[]{"p.A", "p.B"});
        history.setNewPermissions(new String[]{"p.B", "p.C"});
        ActivityDetail activity = Robolectric.buildActivity(ActivityDetail.class,
                new Intent(context, ActivityDetail.class).putExtra("data_history", history)).setup().get();

        RecyclerView list = activity.findViewById(R.id.RV_MAIN);
        // The list is measured and laid out tall enough for all six rows, because
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Six rows: two headers, the notes row and three permission rows, one per name in the
        // union of both sets.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("What's new", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.TV_TITLE)).getText().toString());
        assertEquals("Faster start", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.TV_RECENT_CHANGE)).getText().toString());
        assertEquals("Permissions", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.TV_TITLE)).getText().toString());

        TextView removed = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.TV_PERMISSION_NAME);
        TextView kept = list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.TV_PERMISSION_NAME);
        TextView added = list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.TV_PERMISSION_NAME);
        assertEquals("p.A", removed.getText().toString());
        // The removed permission is struck through and red, and the kept one is plain black. For
        // the added one only the red colour is checked.
        assertNotEquals(0, removed.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(Color.RED, removed.getCurrentTextColor());
        assertEquals("p.B", kept.getText().toString());
        assertEquals(0, kept.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(Color.BLACK, kept.getCurrentTextColor());
        assertEquals("p.C", added.getText().toString());
        assertEquals(Color.RED, added.getCurrentTextColor());

        // A long press copies the permission.
        list.findViewHolderForAdapterPosition(5).itemView.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's first item holds the text of the pressed row, p.C.
        assertEquals("p.C", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
