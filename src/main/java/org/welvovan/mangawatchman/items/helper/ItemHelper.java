/*
 * Static helpers that move chapter and character data between database cursors, XML backup nodes,
 * the backup writer and ContentValues. The attribute names written by SaveChapterInBackUp are the
 * ones LoadChapterXML reads back, and is_favorite maps to isOldest in both directions. The
 * character loader and saver depend on a fixed column order and fixed column names.
 */
package org.welvovan.mangawatchman.items.helper;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.welvovan.mangawatchman.backup.BackUpCommandsWriter;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.ChapterItem;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@SuppressWarnings("ForLoopReplaceableByForEach")
public class ItemHelper
{
	public static ChapterItem CreateChapterItemFromDb(Cursor cursor, boolean LoadAllData)
	{
		// The item comes from the ChapterItem factory and is filled from the cursor's current row;
		// LoadAllData is passed through to loadDb.
		ChapterItem ChItem = ChapterItem.CreateChapterItem();
		ChItem.loadDb(cursor, LoadAllData);
		return ChItem;
	}
	
	/**
	 * Keeps list order, so ids[i] belongs to chapers.get(i); an empty list gives an empty array.
	 */
	public static long[] getChaptersToIds(ArrayList<? extends BaseChapterItem> chapers)
	{
		long[] ids = new long[chapers.size()];
		for(int i=0;i<chapers.size();i++)
		{
			ids[i] = chapers.get(i).id;
		}
		
		return ids;
	}

	/**
	 * Returns quietly on a null node or a node without attributes. A missing attribute makes
	 * getNamedItem return null, so the chained getNodeValue throws NullPointerException. A
	 * non-numeric date, page_index or timestamp throws NumberFormatException.
	 */
	public static void LoadChapterXML(ChapterItem chItem, Node chapterNode) throws NumberFormatException
	{
		if(chapterNode == null)
			return;

		NamedNodeMap nm = chapterNode.getAttributes();
		if(nm == null)
			return;
		
		chItem.setTitle(nm.getNamedItem("title").getNodeValue());
		chItem.date = Long.parseLong(nm.getNamedItem("date").getNodeValue());
		chItem.storeDir = nm.getNamedItem("store_dir").getNodeValue();
		chItem.linkDir = nm.getNamedItem("dir").getNodeValue();
		chItem.setPages(nm.getNamedItem("pages").getNodeValue());
		// Flags are true only for the exact text "1"; "true" or "0" gives false.
		chItem.isRead = nm.getNamedItem("is_read").getNodeValue().equals("1");
		chItem.isBookmark = nm.getNamedItem("is_bookmark").getNodeValue().equals("1");
		chItem.isOldest = nm.getNamedItem("is_favorite").getNodeValue().equals("1");
		chItem.pageIndex = Integer.parseInt(nm.getNamedItem("page_index").getNodeValue());
		chItem.startDt = Long.parseLong(nm.getNamedItem("start_dt").getNodeValue());
		chItem.endDt = Long.parseLong(nm.getNamedItem("end_dt").getNodeValue());
	}
	
	public static void SaveChapterInBackUp(ChapterItem chItem, BackUpCommandsWriter writer) throws IOException
	{		
		//Attrs
		writer.writeValue("title", URLEncoder.encode(chItem.title, "utf-8"));
		writer.writeValue("date", String.valueOf(chItem.date));
		writer.writeValue("store_dir", chItem.storeDir);
		writer.writeValue("dir", chItem.linkDir);
		writer.writeValue("pages", chItem.getPages());
		writer.writeValue("is_read", chItem.isRead);
		writer.writeValue("is_bookmark", chItem.isBookmark);
		// isOldest is a boxed Boolean, so booleanValue throws NullPointerException if it is null.
		writer.writeValue("is_favorite", chItem.isOldest.booleanValue());
		writer.writeValue("page_index", String.valueOf(chItem.pageIndex));
		writer.writeValue("start_dt", String.valueOf(chItem.startDt));
		writer.writeValue("end_dt", String.valueOf(chItem.endDt));
	}

	/**
	 * Expects columns in this order: 0 id, 1 name, 2 summary, 3 cover, 4 file, then in full mode 5
	 * link, 6 main list line, 7 manga id. Partial mode reads only the first five and leaves link,
	 * main list and mangaId unchanged.
	 */
	public static void loadCharacterDb(CharacterItem item, Cursor c, boolean isPartialMode)
	{
		if(isPartialMode) {
			item.id = c.getLong(0);
			item.name = c.getString(1);
			item.summary = c.getString(2);
			item.cover = c.getString(3);
			item.file = c.getString(4);
		}else {
			item.id = c.getLong(0);
			item.name = c.getString(1);
			item.summary = c.getString(2);
			item.cover = c.getString(3);
			item.file = c.getString(4);
			item.link = c.getString(5);
			item.setMainListLine(c.getString(6));
			item.mangaId = c.getString(7);
		}
	}

	/**
	 * The id is not stored, and manga_id comes from the parameter rather than item.mangaId. The
	 * main list line is stored under the key "manga_list".
	 */
	public static void saveCharacterDb(CharacterItem item, Long _manga_id, ContentValues cValues)
	{
		cValues.put("name", item.name);
		cValues.put("summary", item.summary);
		cValues.put("cover", item.cover);
		cValues.put("file", item.file);
		cValues.put("link", item.link);
		cValues.put("manga_list", item.getMainListLine());
		cValues.put("manga_id", _manga_id);
	}
}
