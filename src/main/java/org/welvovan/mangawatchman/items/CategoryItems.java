/*
 * A list of categories that changes itself first and then forwards each add, remove or reorder to
 * an optional IOnCategoryChange listener; nothing here calls notifyChange.
 */
package org.welvovan.mangawatchman.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CategoryItems extends ArrayList<CategoryItem> {
	private static final long serialVersionUID = 1L;
	public IOnCategoryChange onCategoryChange;


	public interface IOnCategoryChange {
		void addCategory(CategoryItem item);

		void removeCategory(int index, CategoryItem item);

		void reorderCategory(int fromPos, int toPos);

		void notifyChange();
	}

	public void addCategory(CategoryItem item) {
		add(item);

		if (onCategoryChange != null)
			onCategoryChange.addCategory(item);
	}

	public void removeCategory(CategoryItem item) {
		// The index is taken before removal, so the listener receives the item's former position.
		// It receives -1 if the item was not in the list.
		int pos = indexOf(item);
		remove(item);
		if (onCategoryChange != null)
			onCategoryChange.removeCategory(pos, item);
	}

	public void reorderCategory(int fromPos, int toPos) {
		// toPos counts in the list after removal. Example: [A,B,C,D] with fromPos 0 and toPos 2
		// becomes [B,C,A,D].
		add(toPos, remove(fromPos));
		if (onCategoryChange != null)
			onCategoryChange.reorderCategory(fromPos, toPos);
	}

	public void Sort() {
		Collections.sort(this, new CategoryItemComparator());
	}


	// Sorts by Order descending, then by id descending
	public static class CategoryItemComparator implements Comparator<CategoryItem> {

		@Override
		public int compare(CategoryItem item1, CategoryItem item2) {
			// Example: an Order of 5 versus 3 returns -1, so the 5 comes first; when Orders are
			// equal, the larger id comes first.
			return (item1.Order > item2.Order) ? -1 : ((item1.Order < item2.Order) ? 1 : ((item1.id > item2.id) ? -1 : ((item1.id < item2.id) ? 1 : 0)));
		}
	};
}
