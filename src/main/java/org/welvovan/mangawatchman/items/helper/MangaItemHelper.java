/*
 * Static helpers around one MangaItem: they check a parser for completion, load the item and its
 * chapter list from database cursors, and keep a character-update timestamp in the item's params.
 * They also copy the item's fields into and out of an Intent and a backup writer, and map a genre
 * value to a localized label. The params string travels in the Intent and the backup under the
 * "image_filename" key, so the timestamp saved by setCharsUpdateDt goes with it.
 */
package org.welvovan.mangawatchman.items.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.backup.BackUpCommandsWriter;
import org.welvovan.mangawatchman.db.DBAdapter;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaItemHelper {
	
	/**
	 * Request to check new chapters
	 * @param pClass
	 * @param mItem
	 * @param adapter
	 * @return
	 */
	public static boolean getMangaComplete(ParserClass pClass, MangaItem mItem, DBAdapter adapter){
		boolean res = false;
		ArrayList<BaseChapterItem> deletedChapters = new ArrayList<BaseChapterItem>();
		// The parser fills deletedChapters as a side result; the removals below are applied only
		// when the call reports success.
		res = pClass.getMangaComplete(mItem, deletedChapters);
		if(res){
			for(BaseChapterItem citem : deletedChapters){
				// Chapters already downloaded keep their database rows even when the parser no
				// longer lists them; only the others are removed by id.
				if(!citem.isDownloaded){
					adapter.removeChapter(citem.id);
				}
			}
		}
		return res;
	}
	
	/**
	 * Create MangaItem from cursor
	 * @param cursor
	 * @return
	 */
	public static MangaItem CreateMangaItemFromDb(Cursor cursor, boolean IsFullLoad){
		MangaItem mItem = MangaItem.CreateMangaItem();
		mItem.loadDb(cursor, IsFullLoad);
		return mItem;
	}
	
	/**
	 * Key under which the timestamp lives inside mItem.params, not in a column of its own.
	 */
	public static final String PARAM_CHARS_UPDATE_DT = "chars_dt";
	
	/**
	 * Returns last update character dt  in ms, or 0 if not defined
	 * @return
	 */
	public static long getCharsUpdateDt(MangaItem mItem){
		long res = 0;
		String sres = mItem.params.getParam(PARAM_CHARS_UPDATE_DT);
		// An empty value means the timestamp was never set, so the method returns 0 without trying
		// to parse.
		if(!sres.equals("")){
			try{
				// A value that fails to parse, such as "abc", leaves res at 0 after the stack
				// trace is printed, so callers see it as never set.
				res = Long.parseLong(sres);
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Set a date when we updaded characters data
	 */
	public static void setCharsUpdateDt(MangaItem mItem){
		mItem.params.setParam(PARAM_CHARS_UPDATE_DT, String.valueOf(System.currentTimeMillis()));
		mItem.setAuthor(mItem.Author);
	}

	/**
	 * Load chapters from db
	 * @param adapter
	 */
	public static void loadChaptersDB(MangaItem mItem, DBAdapter adapter, boolean isFullLoad) throws OutOfMemoryError{
		// The cursor is closed in the finally block even if loadChapters throws, including the
		// OutOfMemoryError this method declares.
		Cursor cursor = adapter.getAllChaptersCursor(mItem.id);
		try{
			loadChapters(mItem, cursor, isFullLoad);
		}finally{
			DBAdapter.closeCursor(cursor);
		}		
	}
	
	public static void loadChapters(MangaItem mItem, Cursor chaptersCursor, boolean isFullLoad){
		// Clearing the list and the counter first lets the method be called again without doubling
		// the chapters or the new-chapter count.
		mItem.Chapters.clear();
		mItem.newChapterCount = 0;
		// The threshold is computed once, so every chapter in this pass is compared against the
		// same moment.
		long previousDay = MangaItem.getOneDayAgo();
		// An empty cursor leaves the list empty and the count at 0, and the list is still sorted
		// below.
		if (chaptersCursor.moveToFirst())
			do {
				ChapterItem chItem = ItemHelper.CreateChapterItemFromDb(chaptersCursor, isFullLoad);
				mItem.Chapters.add(chItem);
				// checkDownload runs before the isDownloaded test below, so that test sees the
				// chapter's current download state.
				chItem.checkDownload(mItem.parserId);
				// A read chapter that is not downloaded drops its page list, so page data is kept
				// only for unread or downloaded chapters.
				if(chItem.isRead && chItem.pages.size() > 0 && !chItem.isDownloaded){
					chItem.clearPages();
				}
				if(chItem.isChapterNew(previousDay)){
					mItem.newChapterCount++;
				}
			} while(chaptersCursor.moveToNext());
		// Sorting after the loop makes the final order independent of the row order the cursor
		// returns.
		mItem.SortChapters();
	}
	
	/**
	 * Returns whether the chapters with index and  list. Adds to result, but do not more. returns the latter
	 * index of chapter
	 * @param listChapters
	 * @param result
	 * @return
	 */
	public static int getSameChapters(BaseChapterItem chItem, int index, ArrayList<BaseChapterItem> listChapters, ArrayList<BaseChapterItem> result){
		// If no following entry matches, the method returns the starting index unchanged and
		// result gets nothing.
		int endIndex = index;
		for(int i=index+1; i<listChapters.size(); i++){
			BaseChapterItem tChapter = listChapters.get(i);
			// A following entry matches if it is the same object, or has the same title or the
			// same linkDir, ignoring case. For titles [A, a, A, B] with index 0 and chItem titled
			// A, entries 1 and 2 are added and 2 is returned. chItem itself is never added.
			if(tChapter == chItem ||
				tChapter.title.equalsIgnoreCase(chItem.title) || 
				tChapter.linkDir.equalsIgnoreCase(chItem.linkDir)){
				//and add to result
				result.add(tChapter);
				//update the endIndex
				endIndex = i;
			}else{
				// The scan stops at the first mismatch, so only a run of adjacent matches is
				// collected.
				break;
			}
		}
		return endIndex;
	}
	
	/*
	 * Reloads information from Intent, but leaving chapter list intact
	 */
	public static void LoadIntent(MangaItem mItem, Intent i){
		// A null intent leaves the item unchanged.
		if(i != null){
			//Load manga info
			mItem.id = i.getLongExtra("id", Long.MAX_VALUE);
			mItem.LastUpdate = i.getLongExtra("last_update", 0);
			mItem.parserId = i.getLongExtra("parser_id", Long.MAX_VALUE);
			mItem.Title = i.getStringExtra("title");
			mItem.Author = i.getStringExtra("author");
			mItem.Description = i.getStringExtra("description");
			mItem.Directory = i.getStringExtra("directory");
			// The params are restored from the "image_filename" extra, which SaveIntent fills with
			// params.toString().
			mItem.params.fromString(i.getStringExtra("image_filename"));
			mItem.ImageLink = i.getStringExtra("image");
			mItem.MangaLink = i.getStringExtra("catalog");
			mItem.Uniq = i.getStringExtra("uniq");
			// For these extras a missing key keeps the item's current value, unlike the string
			// fields above.
			mItem.StartDate = i.getLongExtra("start_date", mItem.StartDate);
			mItem.LastUpdate = i.getLongExtra("last_update", mItem.LastUpdate);
			mItem.LastRead = i.getLongExtra("last_read", mItem.LastRead);
			mItem.Mature = i.getIntExtra("mature", mItem.Mature);
			mItem.Status = i.getIntExtra("status", mItem.Status);
			// A missing direction defaults to 1, which reads as right-to-left. Any stored value
			// other than 1 gives false.
			mItem.ReadIsRightToLeft = i.getIntExtra("reading_direction", 1) ==
					1;
			mItem.Rating = i.getIntExtra("rating", mItem.Rating);		
			
			//Load genre
			mItem.setGenreLine(i.getStringExtra("genre"));
			
			//Load categories
			mItem.setCategoriesLine(i.getStringExtra("categs"));
		}
	}
	
	/*
	 * Stores information into intent
	 */
	public static void SaveIntent(MangaItem  mItem, Intent i){
		// A null intent is ignored and nothing is written.
		if(i != null){
			//Store manga info
			i.putExtra("id", mItem.id);
			i.putExtra("last_update", mItem.LastUpdate);
			i.putExtra("parser_id", mItem.parserId);
			i.putExtra("title", mItem.Title);
			i.putExtra("author", mItem.Author);
			i.putExtra("description", mItem.Description);
			i.putExtra("directory", mItem.Directory);
			i.putExtra("image", mItem.ImageLink);
			i.putExtra("image_filename", mItem.params.toString());
			i.putExtra("catalog", mItem.MangaLink);
			i.putExtra("uniq", mItem.Uniq);
			i.putExtra("start_date", mItem.StartDate);
			i.putExtra("last_update", mItem.LastUpdate);
			i.putExtra("last_read", mItem.LastRead);
			i.putExtra("mature", mItem.Mature);
			i.putExtra("status", mItem.Status);
			// The flag is stored as 1 or 0 because LoadIntent reads this key with getIntExtra and
			// compares it to 1.
			i.putExtra("reading_direction", mItem.ReadIsRightToLeft.booleanValue() ? 1 : 0);
			i.putExtra("rating", mItem.Rating);			
			i.putExtra("genre", mItem.getGenreLine());
			i.putExtra("categs", mItem.getCategoriesLine());
		}
	}
	
	//*************************************
	//*---------LOADING/SAVING -----------*
	//*************************************

	/**
	 * Saves information into BackUp writer
	 * @param item
	 * @param bc
	 * @param withReaded
	 * @throws IOException
	 */
	public static void SaveInBackUp(MangaItem item, BackUpCommandsWriter bc, boolean withReaded) throws IOException{
		bc.writeValue("parser_id", String.valueOf(item.parserId));
		// Title, author and description are URL-encoded as UTF-8. The other text fields below are
		// written as they are.
		bc.writeValue("title", URLEncoder.encode(item.Title, "utf-8"));
		bc.writeValue("author", URLEncoder.encode(item.Author, "utf-8"));
		bc.writeValue("description", URLEncoder.encode(item.Description, "utf-8"));
		bc.writeValue("directory", item.Directory);
		bc.writeValue("image", item.ImageLink);
		bc.writeValue("image_filename", item.params.toString());
		bc.writeValue("catalog", item.MangaLink);
		bc.writeValue("uniq", item.Uniq);
		bc.writeValue("last_update", String.valueOf(item.LastUpdate));
		bc.writeValue("start_date", String.valueOf(item.StartDate));
		bc.writeValue("last_read", String.valueOf(item.LastRead));
		bc.writeValue("mature", String.valueOf(item.Mature));
		bc.writeValue("rating", String.valueOf(item.Rating));
		bc.writeValue("status", String.valueOf(item.Status));		
		// Unlike the numeric fields, which are converted with String.valueOf, the direction goes
		// to the writer as a boolean.
		bc.writeValue("reading_direction", item.ReadIsRightToLeft.booleanValue());
		
		bc.writeValue("genre", item.getGenreLine());
		bc.writeValue("categs", item.getCategoriesLine());
		
		// The list of read chapters goes into the backup only when withReaded is set.
		if(withReaded)
			bc.writeValue("readed", item.getReadedChapters());
	}
	
	public static String MangaGenreToString(BaseMangaItem.MangaGenre genre, Context context) {
		// "???" is returned for any genre value that has no case in the switch. Each listed value
		// maps to its own string resource through the given context.
		String res = "???";
		switch(genre){
		case Action:
			res = context.getString(R.string.genre_action);
			break;
		case Adult:
			res = context.getString(R.string.genre_adult);
			break;
		case Adventure:
			res = context.getString(R.string.genre_adventure);
			break;
		case Comedy:
			res = context.getString(R.string.genre_comedy);
			break;
		case Doujinshi:
			res = context.getString(R.string.genre_doujinshi);
			break;
		case Drama:
			res = context.getString(R.string.genre_drama);
			break;
		case Ecchi:
			res = context.getString(R.string.genre_ecchi);
			break;
		case Fantasy:
			res = context.getString(R.string.genre_fantasy);
			break;
		case GenderBender:
			res = context.getString(R.string.genre_gender_bender);
			break;
		case Harem:
			res = context.getString(R.string.genre_harem);
			break;
		case Historical:
			res = context.getString(R.string.genre_historical);
			break;
		case Horror:
			res = context.getString(R.string.genre_horror);
			break;
		case Josei:
			res = context.getString(R.string.genre_josei);
			break;
		case Magic:
			res = context.getString(R.string.genre_magic);
			break;
		case MartialArts:
			res = context.getString(R.string.genre_martial_arts);
			break;
		case Mecha:
			res = context.getString(R.string.genre_mecha);
			break;
		case Mystery:
			res = context.getString(R.string.genre_mystery);
			break;
		case OneShot:
			res = context.getString(R.string.genre_one_shot);
			break;
		case Psychological:
			res = context.getString(R.string.genre_psychological);
			break;
		case Romance:
			res = context.getString(R.string.genre_romance);
			break;
		case SchoolLife:
			res = context.getString(R.string.genre_school_life);
			break;
		case SciFi:
			res = context.getString(R.string.genre_sci_fi);
			break;
		case Seinen:
			res = context.getString(R.string.genre_seinen);
			break;
		case Shoujo:
			res = context.getString(R.string.genre_shoujo);
			break;
		case ShoujoAi:
			res = context.getString(R.string.genre_shoujo_ai);
			break;
		case Shounen:
			res = context.getString(R.string.genre_shounen);
			break;
		case ShounenAi:
			res = context.getString(R.string.genre_shounen_ai);
			break;
		case SliceOfLife:
			res = context.getString(R.string.genre_slice_of_life);
			break;
		case Sports:
			res = context.getString(R.string.genre_sports);
			break;
		case Supernatural:
			res = context.getString(R.string.genre_supernatural);
			break;
		case Tragedy:
			res = context.getString(R.string.genre_tragedy);
			break;
		case Yaoi:
			res = context.getString(R.string.genre_yaoi);
			break;
		case Yuri:
			res = context.getString(R.string.genre_yuri);
			break;
		}
		return res;
	}
}
