/*
 * Binds one row holder of a date section to three entries in turn, checking that each bind sets
 * its own visibility and long-press state instead of keeping the previous entry's. Entries of type
 * 0 and type 1 alternate, and the long-press callback records the positions it receives.
 */
package net.raltatia.app_history.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import net.raltatia.app_history.R;
import net.raltatia.app_history.model.DataHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistorySectionTest {

    /**
     * Builds an enabled entry for One on a fixed date and time; only the type varies.
     */
    private static DataHistory entry(int type) {
        DataHistory history = new DataHistory();
        history.setHistoryType(type);
        history.setNewAppName("One");
        history.setHistoryDate("2020-01-02");
        history.setHistoryTime("12:00:00");
        history.setEnabled(1);
        return history;
    }

    @Test
    public void aRecycledRowShowsItsOwnLabelsAndLongPress() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        List<Integer> longPressed = new ArrayList<>();
        HistorySection section = new HistorySection(activity, "2020-01-02",
                new ArrayList<>(Arrays.asList(entry(0), entry(1), entry(0))),
                (view, sectionName, position) -> longPressed.add(position));
        FrameLayout list = new FrameLayout(activity);
        View row = LayoutInflater.from(activity).inflate(R.layout.row_history_item, list, false);
        list.addView(row);
        // The holder is made once and rebound for positions 0, 1 and 2, as a RecyclerView would
        // reuse it.
        RecyclerView.ViewHolder holder = section.getItemViewHolder(row);

        section.onBindItemViewHolder(holder, 0);
        // A type-0 row hides its date and time.
        assertEquals(View.GONE, row.findViewById(R.id.TV_DATETIME).getVisibility());
        // The same holder now shows an installed app: its date and type come back.
        section.onBindItemViewHolder(holder, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.TV_DATETIME).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.TV_TYPE).getVisibility());
        row.performLongClick();
        // The long press reports position 1, the one currently bound.
        assertEquals(Arrays.asList(1), longPressed);

        // A type-0 row has no long press, even on a holder that had one.
        section.onBindItemViewHolder(holder, 2);
        row.performLongClick();
        assertEquals(Arrays.asList(1), longPressed);
    }
}
