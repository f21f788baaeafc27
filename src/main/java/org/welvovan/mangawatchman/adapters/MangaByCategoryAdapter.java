/*
 * Flattens a list of captioned sections into one list, where each section adds a header row
 * followed by the rows of its own ArrayAdapter. Sections are appended with addSection and dropped
 * together by clear. Every position lookup walks the sections in order, subtracting each section's
 * size until the position falls inside one. Headers are view type 0 and disabled. Item rows are
 * type 1 and are drawn by their section's adapter, while subclasses draw headers through
 * getHeaderView.
 */
package org.welvovan.mangawatchman.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.welvovan.common.DebugUtils;

public abstract class MangaByCategoryAdapter extends BaseAdapter {
	public static final String TAG = "LoaderCategoryAdapter";
	public final int TYPE_SECTION_HEADER = 0;

	private List<Section> sections = new ArrayList<Section>();

	class Section {
		String caption;
		ArrayAdapter adapter;

		Section(String caption, ArrayAdapter adapter) {
			this.caption = caption;
			this.adapter = adapter;
		}
	}

	/**
	 * Empties and notifies each section's adapter before dropping the sections, then tells this
	 * list to redraw.
	 */
	public void clear() {
		for (Section section : sections) {
			section.adapter.clear();
			section.adapter.notifyDataSetChanged();
		}
		sections.clear();
		this.notifyDataSetChanged();
	}

	public void addSection(String caption, ArrayAdapter adapter) {
		sections.add(new Section(caption, adapter));
	}

	@Override
	public Object getItem(int position) {
		// Each section takes one header row followed by the rows of its adapter.
		for (Section section : sections) {
			if (position == 0)
				return section;

			// Example with sections of 2 and 3 items: position 4 passes the first section (size 3)
			// and becomes 1, which maps to item 0 of the second section.
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return section.adapter.getItem(position - 1);

			position -= size;
		}

		return null;
	}
	@Override
	public int getCount() {
		// Each section counts its items plus one header, so sections of 2 and 3 items give 3 + 4 =
		// 7.
		int total = 0;
		for (Section section : sections)
			total += section.adapter.getCount() + 1;
		
		DebugUtils.Logging(2, TAG, "getCount="+String.valueOf(total));
		return total;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	@Override
	public int getItemViewType(int position) {
		for (int i = 0; i < sections.size(); i++) {
			Section section = (Section) sections.get(i);

			if (position == 0) {
				Log.i(TAG,"getItemViewType : 0");
				return TYPE_SECTION_HEADER;
			}

			int size = section.adapter.getCount() + 1;

			if (position < size) {
				Log.i(TAG,"getItemViewType : 01");
				return 1;
			}

			position -= size;
		}

		// Positions past the last row fall through to -1.
		return -1;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}
	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DebugUtils.Logging(2, TAG, "getView" + String.valueOf(position) + " _ "+convertView);
		// Counts the sections already passed, so getHeaderView gets the index of the section whose
		// header it draws.
		int type = 0;
		for (int i = 0; i < sections.size(); i++) {
			Section section = (Section) sections.get(i);

			if (position == 0)
				return getHeaderView(section.caption, type, convertView, parent);

			int size = section.adapter.getCount() + 1;

			if (position < size) {
				return section.adapter.getView(position - 1, convertView, parent);
			}

			position -= size;
			type++;
		}

		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}


	protected abstract View getHeaderView(String caption, int index,
			View convertView, ViewGroup parent);

}
