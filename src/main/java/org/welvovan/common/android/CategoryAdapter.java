/*
 * Presents several child adapters or single views as one list, with a header row in front of each
 * section. Each public method walks the sections in order and subtracts each section's size (items
 * plus one header) from the flat position until the position lands in a section. Child adapter
 * changes are forwarded through one shared observer, and subclasses supply the header view.
 */
package org.welvovan.common.android;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class CategoryAdapter extends BaseAdapter {
	protected List<Section> sections = new ArrayList<Section>();
	public final int TYPE_SECTION_HEADER = 0;
	/**
	 * Distinct view-type ids that the sections declared, seeded with the header type; a set, so a
	 * repeated id counts once.
	 */
	Set<Integer> itemTypes = new HashSet<Integer>();

	public CategoryAdapter() {
		itemTypes.add(TYPE_SECTION_HEADER);
	}

	public void clear() {
		sections.clear();
		notifyDataSetChanged();
	}

	public void addSection(String caption, BaseAdapter adapter) {
		adapter.registerDataSetObserver(observer);
		// The child's view-type count is used as this section's type id, so two adapters with
		// equal counts share one id.
		int iType = adapter.getViewTypeCount();
		itemTypes.add(iType);
		sections.add(new Section(caption, adapter, iType));
	}

	public void addSection(String caption, BaseAdapter adapter, int itemType) {
		adapter.registerDataSetObserver(observer);
		itemTypes.add(itemType);
		sections.add(new Section(caption, adapter, itemType));
	}

	/**
	 * View sections register no observer, because a fixed view never reports changes.
	 */
	public void addSection(String caption, View view, int itemType) {
		itemTypes.add(itemType);
		sections.add(new Section(caption, view, itemType));
	}

	boolean flagBusy = false;

	// Forwards section adapter changes, guarding against re-entrant notifications
	DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			if (!flagBusy) {
				flagBusy = true;
				try {
					notifyDataSetChanged();
				} finally {
					flagBusy = false;
				}
			}
		}
		@Override
		public void onInvalidated() {
			super.onInvalidated();
			if (!flagBusy) {
				flagBusy = true;
				try {
					notifyDataSetInvalidated();
				} finally {
					flagBusy = false;
				}
			}
		}
	};

	/**
	 * Example: sections of 3 and 2 items give position 0 as header A, 1 to 3 as A's items, and 4
	 * as header B; for position 5 the first pass subtracts 4, leaving 1, which is B's item 0.
	 */
	public Object getItem(int position) {
		for (Section section : sections) {
			if (position == 0)
				return section;
			int size = section.getCount() + 1;
			if (position < size)
				return section.getItem(position - 1);

			position -= size;
		}
		return null;
	}

	/**
	 * Adds one header row per section, so sections of 3 and 2 items give 7, and an empty section
	 * still contributes its header.
	 */
	public int getCount() {
		int total = 0;
		for (Section section : sections) {
			total += section.getCount() + 1;
		}
		return total;
	}

	/**
	 * Adds one to the distinct ids, and returns null from getItem or getView for any position past
	 * the end.
	 */
	public int getViewTypeCount() {
		return itemTypes.size() + 1;
	}

	public int getItemViewType(int position) {
		for (int i = 0; i < this.sections.size(); i++) {
			Section section = this.sections.get(i);
			if (position == 0)
				return TYPE_SECTION_HEADER;
			int size = section.getCount() + 1;
			if (position < size) {
				if (section.itemType == Long.MAX_VALUE) {
					return section.getItemViewType(position - 1);
				} else {
					// The section's own type replaces the child's type, except when the child
					// reports -1, which is passed through unchanged.
					int iBaseType = section.getItemViewType(position - 1);
					if (iBaseType == -1) {
						return iBaseType;
					} else {
						return section.itemType;
					}
				}

			}
			position -= size;
		}
		return -1;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	/**
	 * Disables every row whose resolved type equals TYPE_SECTION_HEADER, so a section declared
	 * with type 0 is disabled along with the headers.
	 */
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Counts the sections skipped so far, giving getHeaderView a zero-based section index.
		int sectionnum = 0;
		for (Section section : sections) {
			if (position == 0)
				return getHeaderView(section.caption, sectionnum, convertView,
						parent);
			int size = section.getCount() + 1;

			if (position < size)
				return section.getView(position - 1, convertView, parent);

			position -= size;
			sectionnum += 1;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds either a child adapter or a single view; when the adapter is null, every method falls
	 * back to the view, which occupies position 0 only.
	 */
	class Section {
		final String caption;
		final BaseAdapter adapter;
		final int itemType;
		final View customView;

		Section(String caption, BaseAdapter adapter, int aItemType) {
			this.caption = caption;
			this.adapter = adapter;
			this.itemType = aItemType;
			this.customView = null;
		}

		Section(String caption, View view, int aItemType) {
			this.caption = caption;
			this.adapter = null;
			this.itemType = aItemType;
			this.customView = view;
		}

		Object getItem(int position) {
			return (adapter != null) ? adapter.getItem(position) : (customView != null && position == 0) ? customView
					: null;
		}

		/**
		 * A view section counts one row, and a section with neither adapter nor view counts none,
		 * leaving only its header.
		 */
		int getCount() {
			return (adapter != null) ? adapter.getCount()
					: (customView != null) ? 1 : 0;
		}

		View getView(int position, View convertView, ViewGroup parent) {
			return (adapter != null) ? adapter.getView(position, convertView,
					parent) : (customView != null && position == 0) ? customView
					: null;
		}

		int getItemViewType(int position) {
			return (adapter != null) ? adapter.getItemViewType(position) : (customView != null && position == 0) ? itemType
					: -1;
		}
	}

	protected abstract View getHeaderView(String caption, int sectionNum,
			View convertView, ViewGroup parent);

}
