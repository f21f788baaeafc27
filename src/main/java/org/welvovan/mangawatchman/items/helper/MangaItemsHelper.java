package org.welvovan.mangawatchman.items.helper;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.helpers.PrefsStoreHelper;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserItems;

/**
 * Static helpers that fill manga collections from database cursors.
 */
public class MangaItemsHelper {
	
	/**
	 * Load items from db
	 * @param adapter
	 */
	public static void loadItemsDB(MangaItems mItems, DBAdapter adapter, ParserItems pItems, boolean isFullLoad, boolean isOnlyNotComplete){
		// On OutOfMemoryError the list is emptied instead of left half-filled, and sort still runs
		// on the empty list.
		mItems.clear();		
		Cursor c = adapter.getAllMangaCursor(isOnlyNotComplete);
		try{
			if (c.moveToFirst())
				do {
					//Create manga item
					MangaItem mItem = MangaItemHelper.CreateMangaItemFromDb(c, isFullLoad);
					if(pItems != null){
						//Set parser for item
						ParserClass pClass = pItems.getParserByLocalId(mItem.parserId);
						// If the item's parser is not found, ParserTitle and parserUri stay unset,
						// but the item is still added.
						if(pClass != null){
							mItem.ParserTitle = pClass.title;
							mItem.parserUri = pClass.getParserUri();
						}
					}						
					mItems.add(mItem);
				} while(c.moveToNext());
		}catch(OutOfMemoryError e){
			mItems.clear();
		}finally{
			DBAdapter.closeCursor(c);
		}
		Log.d("MangaItems", "**** End reload Mangas ****");
		mItems.sort();
	}	
	
	public static void loadItemsDB(MangaItems mItems, DBAdapter adapter, ParserItems pItems, boolean isFullLoad){
		loadItemsDB(mItems, adapter, pItems, isFullLoad, false);
	}
	
	/**
	 * Loading items from cursor
	 * @param mItems
	 * @param c
	 * @param pItems
	 * @param loadChapters
	 */
	public static void loadItemsCursor(MangaItems mItems, Cursor c, ParserItems pItems, boolean loadChapters){
		mItems.clear();
		// A null cursor leaves the list empty and unsorted.
		if (c != null){			   
			if (c.moveToFirst())
				do {
					//Create manga item
					MangaItem mItem = MangaItemHelper.CreateMangaItemFromDb(c, loadChapters);
					// An item is skipped only when adult content is hidden and Mature is above 0.
					// The non-short-circuit & evaluates both sides.
					if(!(!PrefsStoreHelper.PrefShowAdultContent & mItem.Mature > 0)){ //Add if not adult or prefShowadult is true
						if(pItems != null){
							//Set parser for item
							ParserClass pClass = pItems.getParserByLocalId(mItem.parserId);
							if(pClass != null){
								mItem.ParserTitle = pClass.title;
								mItem.parserUri = pClass.getParserUri();
							}
						}
						mItems.add(mItem);
					}
				} while(c.moveToNext());
			mItems.sort();
		}
	}
	
	/**
	 * Loading from cursor (in array instead of MangaItems)
	 * @param mItems
	 * @param c
	 * @param pItems
	 * @param loadChapters
	 */
	public static void loadItemsCursor(ArrayList<MangaItem> mItems, Cursor c, ParserItems pItems, boolean loadChapters){
		mItems.clear();
		if (c != null){			   
			if (c.moveToFirst())
				do {
					//Create manga item
					MangaItem mItem = MangaItemHelper.CreateMangaItemFromDb(c, loadChapters);
						// Unlike the overload above, this one does not filter adult items and does
						// not set parserUri.
						if(pItems != null){
							//Set parser for item
							ParserClass pClass = pItems.getParserByLocalId(mItem.parserId);
							if(pClass != null){
								mItem.ParserTitle = pClass.title;
							}
						}
						mItems.add(mItem);
				} while(c.moveToNext());
			Collections.sort(mItems, new MangaItems.MangaComparator());		
		}
	}
}
