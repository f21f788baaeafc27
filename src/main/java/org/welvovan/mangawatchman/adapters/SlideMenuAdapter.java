/*
 * Builds one list from several ArrayAdapter sections, with a caption header row before each
 * section's items. Position-based methods walk the sections in order, subtracting each section's
 * item count plus one header until the position falls inside a section. They then delegate to that
 * section's adapter with the index shifted by one. Headers share a single view type, each
 * section's types are shifted past those of earlier sections, and header views cache their title
 * TextView in the view tag.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.welvovan.common.DebugUtils;
import org.welvovan.mangawatchman.R;

public class SlideMenuAdapter extends BaseAdapter {
    static final String TAG = "SlideMenuAdapter";

    class Section {
        String caption;
        ArrayAdapter adapter;
        Section(String caption, ArrayAdapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }

    protected final LayoutInflater inflater;
    private List<Section> sections = new ArrayList<>();
    public static int TYPE_SECTION_HEADER = 0;

    public SlideMenuAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public SlideMenuAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Empties and notifies each ArrayAdapter before dropping all sections.
     */
    public void clear() {
        for (final Section section : sections) {
            section.adapter.clear();
            section.adapter.notifyDataSetChanged();
        }
        sections.clear();
        notifyDataSetChanged();
    }

    /**
     * Sections appear in the order they are added.
     */
    public void addSection(String caption, ArrayAdapter adapter) {
        sections.add(new Section(caption, adapter));
    }

    /**
     * A header position returns the Section object, not an item. Example: with sections of 3 and 1
     * items, position 4 is the second header (4 - 4 = 0) and position 5 is its item 0.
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
        Log.i(TAG, "getCount=" + String.valueOf(total));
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
     * Example: if the first section has 2 items and 2 types, position 4 becomes 1 in the second
     * section. A child type of 0 there reports 0 + 1 + 2 = 3.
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
     * Header rows are disabled so they cannot be clicked.
     */
    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    /**
     * Header positions are built locally with the section number; item positions are delegated
     * with their in-section index. Null is returned past the end.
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
     * A recycled view is reused only when its tag holds a TextView. Otherwise slide_menu_section
     * is inflated and its text_title view is stored as the tag, so later reuse skips the lookup.
     */
    private View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
        TextView textViewItem;
        if (convertView != null && convertView.getTag() instanceof TextView) {
            textViewItem = (TextView) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.slide_menu_section, null);
            textViewItem = ((TextView) convertView.findViewById(R.id.text_title));
            convertView.setTag(textViewItem);
        }
        textViewItem.setText(caption);

        return convertView;
    }

    /**
     * Ids equal positions and so change whenever sections change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
