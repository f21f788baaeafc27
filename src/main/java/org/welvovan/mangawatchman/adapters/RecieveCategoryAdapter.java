/*
 * Abstract sectioned list that shows several ChaptersAdapter instances one after another, each
 * preceded by a header row that a subclass builds through getHeaderView. Position lookups walk the
 * sections in order, skipping each section's count plus one header row until the position lands
 * inside one. Child view types are shifted past the single header type and past the types of
 * earlier sections. Group-item helpers act on the GroupItems collections held by the child
 * adapters.
 */
package org.welvovan.mangawatchman.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.welvovan.common.DebugUtils;
import org.welvovan.mangawatchman.items.ChapterItem;

public abstract class RecieveCategoryAdapter extends BaseAdapter {
    public static final String TAG = "DownloadHistoryCategoryAdapter";
    public static int TYPE_SECTION_HEADER = 0;

    class Section {
        String caption;
        ChaptersAdapter adapter;
        Section(String caption, ChaptersAdapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }
    /**
     * Sections in display order; their place in this list decides both row positions and view type
     * offsets.
     */
    private List<Section> sections = new ArrayList<>();

    /**
     * Each child adapter's mChapters is emptied and the adapter notified, so the children are left
     * empty as well as detached once the section list is cleared.
     */
    public void clear() {
        for (final Section section : sections) {
            section.adapter.mChapters.clear();
            section.adapter.notifyDataSetChanged();
        }
        sections.clear();
        notifyDataSetChanged();
    }

    public boolean containsInGroupItems(final ChapterItem value) {
        for (final Section section : sections) {
            if (section.adapter.GroupItems.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds to the first section whose adapter reports a non-negative position for the value; with
     * no match the value is not added anywhere.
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
     * Removal is limited to the first section whose adapter finds the value.
     */
    public void removeInGroupItems(final ChapterItem value) {
        for (final Section section : sections) {
            if (section.adapter.getPosition(value) >= 0) {
                section.adapter.GroupItems.remove(value);
                break;
            }
        }
    }

    /**
     * Sums GroupItems sizes over all sections; a value held by two sections counts twice.
     */
    public int getCountGroupItems() {
        int count = 0;
        for (final Section section : sections) {
            count+=section.adapter.GroupItems.size();
        }
        return count;
    }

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
     * Example: sections of 1 and 2 rows take positions 0 (header), 1, 2 (header) and 3-4. For 3,
     * subtracting 2 leaves 1, which is item 0 of the second adapter; for 2 it leaves 0, so the
     * second Section object is returned.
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
     * Example: with a first section of 3 rows and 1 type, position 5 becomes 1 in the second
     * section after subtracting 4. Its child type 0 is offset by 1 + 1, giving 2.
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
     * Header positions are reported as disabled, so they cannot be clicked.
     */
    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    /**
     * A header position calls getHeaderView with the section's zero-based number. Any other
     * position is delegated with its index inside the section; null comes back past the end.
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

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Subclasses build the header row; convertView, when given, was recycled from a row of the
     * header type.
     */
    abstract protected View getHeaderView(String caption, final int index, View convertView, ViewGroup parent);
}
