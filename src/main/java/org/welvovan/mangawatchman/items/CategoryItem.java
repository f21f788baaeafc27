/*
 * A user category with a title, a genres string, a sort order and a default flag. It is loaded by
 * column position from a database Cursor row and saved to ContentValues under the KEY_ names; the
 * setters raise Modify.
 */
package org.welvovan.mangawatchman.items;

import android.content.ContentValues;
import android.database.Cursor;

public class CategoryItem {
	public static final long UNSORTED_ID = 0;
	public static final long SEARCH_ID = 10000;
	public static final String KEY_TITLE = "title";
	public static final String KEY_GENRES = "genres";
	public static final String KEY_ORDER = "_order";
	public static final String KEY_DEFAULT = "is_default";

	public boolean Modify = false;
	public Long id = Long.MAX_VALUE;
	public String Title = "";
	private String mGenres="";
	public Long Order = (long)0;
	public boolean isDefault = false;

	public CategoryItem(String title) {
		Title = title;
	}

	public CategoryItem(Long id, String title) {
		this.id = id;
		this.Title = title;
	}

	public CategoryItem(Cursor c) {
		LoadDB(c);
	}

	public void setTitle(String value)
	{
		Title = value;
		Modify = true;
	}

	public void setOrder(long value)
	{
		Order = value;
		Modify = true;
	}

	public void setIsDefault(boolean value)
	{
		isDefault = value;
		Modify = true;
	}

	/**
	 * Reads columns by position: 0 is the id and 1 is the title. A row with fewer than 5 columns
	 * has no genres, order or default values, so Order falls back to the id. Otherwise columns 2
	 * to 4 hold those values, and a default of 1 means true. Modify is not touched.
	 */
	public void LoadDB(Cursor values) {
		int count = values.getColumnCount();
		this.id = values.getLong(0);
		this.Title = values.getString(1);
		if (count < 5)
			Order = this.id;
		else {
			this.mGenres = values.getString(2);
			this.Order = values.getLong(3);
			this.isDefault = (values.getInt(4) == 1);
		}
	}

	/**
	 * The id is not written. isDefault is stored as 1 or 0, matching what LoadDB reads.
	 */
	public void SaveDB(ContentValues values) {
		values.put(KEY_TITLE, Title);
		values.put(KEY_GENRES, mGenres);
		values.put(KEY_ORDER, Order);
		values.put(KEY_DEFAULT,(isDefault) ? 1 : 0);
	}
}
