/*
 * Merges several ChaptersAdapter instances into one list, with a caption header row before each
 * section's rows. Each position-based method walks the sections in the order they were added. It
 * treats each section as its adapter's count plus one header row, and subtracts that size until
 * the position falls inside a section. Header rows share one view type, and each section's own
 * types are shifted past those of earlier sections. The group-item helpers read and change the
 * GroupItems collection held by each section's adapter, so that state lives in the child adapters,
 * not here.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.welvovan.common.DebugUtils;
import org.welvovan.common.android.CategoryAdapter;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.items.ChapterItem;

public class RecentChaptersAdapter extends CategoryAdapter {
    public static final String TAG = "RecentChaptersAdapter";
    /**
     * Header rows report this type; row types of sections are numbered from one above it.
     */
    public static int TYPE_SECTION_HEADER = 0;

    /**
     * Pairs a header caption with the adapter that supplies the rows shown below it.
     */
    class Section {
        String caption;
        ChaptersAdapter adapter;
        Section(String caption, ChaptersAdapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }

    /**
     * Either passed in or taken from the context's layout inflater service; used here only to
     * build header rows.
     */
    protected final LayoutInflater inflater;
    private List<Section> sections = new ArrayList<>();

    public RecentChaptersAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public RecentChaptersAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Each child adapter is notified before its section is dropped; the chapter data inside the
     * child adapters is not cleared here.
     */
    public void clear() {
        for (final Section section : sections) {
            section.adapter.notifyDataSetChanged();
        }
        sections.clear();
        notifyDataSetChanged();
    }

    /**
     * True if any section's GroupItems holds the value; false when there are no sections.
     */
    public boolean containsInGroupItems(final ChapterItem value) {
        for (final Section section : sections) {
            if (section.adapter.GroupItems.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first section whose adapter reports a non-negative position for the value receives
     * it; if no section matches, nothing is added.
     */
    public void addInGroupItems(final ChapterItem value) {
        for (final Section section : sections) {
            if (section.adapter.getPosition(value) >= 0) {
                section.adapter.GroupItems.add(value);
                break;
            }
        }
    }

    /**
     * Removes from the first section whose adapter finds the value only, even if a later section's
     * GroupItems also holds it.
     */
    public void removeInGroupItems(final ChapterItem value) {
        for (final Section section : sections) {
            if (section.adapter.getPosition(value) >= 0) {
                section.adapter.GroupItems.remove(value);
                break;
            }
        }
    }

    public int getCountGroupItems() {
        int count = 0;
        for (final Section section : sections) {
            count+=section.adapter.GroupItems.size();
        }
        return count;
    }

    /**
     * Concatenates every section's GroupItems in section order into a new list; a value held by
     * two sections appears twice.
     */
    public ArrayList<ChapterItem> generateGroupItems() {
        ArrayList<ChapterItem> list = new ArrayList<>();
        for (final Section section : sections) {
            list.addAll(section.adapter.GroupItems);
        }
        return list;
    }

    public void clearGroupItems() {
        for (final Section section : sections) {
            section.adapter.GroupItems.clear();
        }
    }

    public void addSection(String caption, ChaptersAdapter adapter) {
        sections.add(new Section(caption, adapter));
    }

    /**
     * Example: sections of 2 and 3 rows take positions 0 (header A), 1-2, 3 (header B) and 4-6.
     * For 4, the first section's size 3 is subtracted, leaving 1, which is item 0 of the second
     * adapter. A header position yields the Section object itself. A position past the end leaves
     * the last section as the result, and null is returned only when there are no sections.
     */
    public Object getItem(int position) {
        Object result = null;
        for (final Section section : sections) {
            result = section;
            if (position == 0) break;
            final int size = section.adapter.getCount() + 1;
            if (position < size) {
                result = section.adapter.getItem(position - 1);
                break;
            }
            position -= size;
        }
        return result;
    }

    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (final Section section : sections)
            total += section.adapter.getCount() + 1;
        DebugUtils.Logging(2, TAG, "getCount=" + String.valueOf(total));
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (final Section section : sections)
            total += section.adapter.getViewTypeCount();
        return total;
    }

    /**
     * Example: if the first section has 2 types, its rows report 1-2 and the second section's
     * types start at 3, so a second-section row whose child type is 1 reports 4. A position past
     * the end returns -1.
     */
    @Override
    public int getItemViewType(int position) {
        int typeOffset = TYPE_SECTION_HEADER + 1; // start counting from here
        for (final Section section : sections) {
            if (position == 0) return TYPE_SECTION_HEADER;
            final int size = section.adapter.getCount() + 1;
            if (position < size) return typeOffset + section.adapter.getItemViewType(position - 1);
            // otherwise jump into next section
            position -= size;
            typeOffset += section.adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    /**
     * Header rows are disabled, so they cannot be clicked or selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    /**
     * Header rows go to getHeaderView with the zero-based section number. Other rows are delegated
     * to the child adapter with the index inside that section, and the recycled view is passed
     * through unchanged. Returns null past the end.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DebugUtils.Logging(2, TAG, "getView" + String.valueOf(position) + " _ " + convertView);
        int sectionnum = 0;
        for (final Section section : sections) {
            if (position == 0) return getHeaderView(section.caption, sectionnum, convertView, parent);
            final int size = section.adapter.getCount() + 1;
            if (position < size) return section.adapter.getView(position - 1, convertView, parent);
            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    /**
     * Ids are positions, so an id names a row only until the sections change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The list recycles views by view type, so a convertView offered here came from another header
     * row and can be reused as the caption TextView. New headers are inflated from
     * download_history_cat without a parent.
     */
    @Override
    protected View getHeaderView(String caption, final int index, View convertView, ViewGroup parent) {
        TextView result;
        if (convertView == null) {
            result = (TextView)inflater.inflate(R.layout.download_history_cat, null);
        } else {
            result = (TextView)convertView;
        }
        result.setText(caption);
        return result;
    }
}
