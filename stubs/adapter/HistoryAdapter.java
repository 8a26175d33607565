/*
 * Stand-in for the sectioned RecyclerView adapter library, which no registry serves: an adapter
 * over named sections in the order added, each shown as its header row, then its item rows.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import sections.Section;

/**
 * Maps list positions onto the sections in the order they were added, with each section shown as a
 * header row followed by its content rows. Unlike the library, this stub always gives every
 * section a header and never a footer, and it ignores section visibility and loading or failed
 * states.
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    /** A number for each section ever added: view type = number * 2, + 1 for its item rows. */
    private final Map<Section, Integer> sectionNumbers = new IdentityHashMap<>();
    private int sectionsAdded = 0;

    public String addSection(Section section) {
        // Tags count up from section0, unlike the library, whose addSection uses a random UUID as
        // the tag.
        String tag = "section" + sectionsAdded;
        putSection(tag, section);
        return tag;
    }

    public void putSection(String tag, Section section) {
        sections.put(tag, section);
        sectionNumbers.put(section, sectionsAdded++);
    }

    public void removeSection(String tag) {
        Section section = sections.remove(tag);
        if (section != null && !sections.containsValue(section)) {
            sectionNumbers.remove(section);
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            count += 1 + section.getContentItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (Section section : sections.values()) {
            int rows = 1 + section.getContentItemsTotal();
            if (position < rows) {
                return sectionNumbers.get(section) * 2 + (position == 0 ? 0 : 1);
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException("No row at " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (Map.Entry<Section, Integer> entry : sectionNumbers.entrySet()) {
            if (entry.getValue() == viewType / 2) {
                Section section = entry.getKey();
                boolean header = viewType % 2 == 0;
                View view = LayoutInflater.from(parent.getContext()).inflate(header
                        ? section.getParameters().getHeaderResourceId()
                        : section.getParameters().getItemResourceId(), parent, false);
                return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
            }
        }
        throw new IllegalArgumentException("No section for view type " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (Section section : sections.values()) {
            int rows = 1 + section.getContentItemsTotal();
            if (position < rows) {
                if (position == 0) {
                    section.onBindHeaderViewHolder(holder);
                } else {
                    section.onBindItemViewHolder(holder, position - 1);
                }
                return;
            }
            position -= rows;
        }
    }
}
