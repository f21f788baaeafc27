/*
 * Holds one manga's metadata, genres and chapters, using the same modify flag scheme as the
 * chapter class. Genres are saved as a comma-joined string of enum ordinals and parsed back
 * leniently. Chapter order comes from ChaptersComparator, which the static UseNatureSort switches
 * between title order and date order. SortChapters reorders Chapters in place, and getPrevChapter
 * and getNextChapter rely on that order; getNextUnread sorts its own copy instead. Lookup helpers
 * find chapters by id, title, link or store directory.
 */
package org.welvovan.mangawatchman.items;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.welvovan.common.AlphanumComparator;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.IPlatformWrap;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class BaseMangaItem {
	public static String TAG = "MangaItem";
	/**
	 * Static and read on every compare, so changing it affects every chapter sort that runs
	 * afterwards.
	 */
	public static boolean UseNatureSort = true;

	public static IPlatformWrap platformWrap = null;

	public static final int MANGA_STATUS_UNKNOWN = 0;
	public static final int MANGA_STATUS_ONGOING = 1;
	public static final int MANGA_STATUS_COMPLETE = 2;
	public static final int MANGA_STATUS_SINGLE = 3;
	public static final int MANGA_STATUS_LICENSED = 4;
	public static final int MANGA_STATUS_EMPTY = 5;

	public static BaseMangaItem CreateMangaItem() {
		return platformWrap.createMangaItem();
	}

	public static class ChaptersComparator implements Comparator<BaseChapterItem> {

		/**
		 * With UseNatureSort, chapters are ordered by AlphanumComparator.compareStrings on their
		 * titles; otherwise they are ordered by date, ascending.
		 */
		public int compare(BaseChapterItem item1, BaseChapterItem item2) {
			int result;

			if (UseNatureSort) {
				result = AlphanumComparator.compareStrings(item1.title, item2.title);
			} else
				result = item1.date.compareTo(item2.date);

			return result;
		}
	}

	private final static ChaptersComparator chaptersComparator = new ChaptersComparator();

	public Long id = Long.MAX_VALUE;

	// Properties
	public long parserId;
	public String parserUri;
	public String ParserTitle = "";
	public String Tag = "";

	protected Boolean modify = false;

	/**
	 * getGenreStringFromList saves genres by ordinal, so reordering or inserting constants changes
	 * the meaning of strings already saved.
	 */
	public enum MangaGenre {
		Action, Adult, Adventure, Comedy, Doujinshi, Drama, Ecchi, Fantasy, GenderBender, Harem, Historical, Horror, Josei, Magic, MartialArts, Mecha, Mystery, OneShot, Psychological, Romance, SchoolLife, SciFi, Seinen, Shoujo, ShoujoAi, Shounen, ShounenAi, SliceOfLife, Sports, Supernatural, Tragedy, Yaoi, Yuri
	};
	
	public String Title = "";
	public String Author = "";
	public String Description = "";
	public String Directory = "";

	public String ImageLink = "";

	public String MangaLink = "";

	public String Uniq = "";

	public Long StartDate = (long) 0;
	public Long LastUpdate = (long) 0;
	public Integer Mature = 0;
	public Integer Rating = 0;
	public Integer Status = 0;

	public Boolean ReadIsRightToLeft = true;
	public ArrayList<MangaGenre> GenreList = new ArrayList<MangaGenre>();

	public ArrayList<BaseChapterItem> Chapters = new ArrayList<BaseChapterItem>();

	public Boolean getModify() {
		return modify;
	}
    
    public void setNoModify() {
        modify = false;
    }

	public void setTitle(String value) {
        if (value == null)
			return;
		Title = platformWrap.getFromHtml(value);
		modify = true;
	}

	public void setAuthor(String value) {
        if (value == null)
			return;
		Author = platformWrap.getFromHtml(value);
		modify = true;
	}

	public void setDescription(String value) {
        if (value == null)
			return;
		Description = platformWrap.getFromHtml(value);
		modify = true;
	}

	public void setDirectory(String value) {
		Directory = value;
		modify = true;
	}

	public void setImageLink(String value) {
		ImageLink = value;
		modify = true;
	}

	/**
	 * For the SD-card parser, a non-empty ImageLink not starting with "http" is a local path and
	 * is returned as is. Otherwise the result is Directory plus "logo.jpg"; for example, "/m/One/"
	 * gives "/m/One/logo.jpg", so Directory must end with a separator.
	 */
	public String getImageFile() {
		return (parserId == ParserSDCard.ID && !GlobalStringUtils.isEmpty(ImageLink) && !ImageLink.startsWith("http")) ? ImageLink
				: Directory + "logo.jpg";
	}

	public void setMangaLink(String value) {
		MangaLink = value;
		modify = true;
	}

	public void setUniq(String value) {
		Uniq = value;
		modify = true;
	}

	public void setStartDate(Long value) {
		StartDate = value;
		modify = true;
	}

	public void setLastUpdate(Long value) {
		LastUpdate = value;
		modify = true;
	}
    
	public void setMature(Integer value) {
		Mature = value;
		modify = true;
	}

	public void setRating(Integer value) {
		Rating = value;
		modify = true;
	}

    public void setStatus(Integer value) {
        Status = value;
        modify = true;
    }


	public void setReadingIsRightToLeft(Boolean value)
	{
		ReadIsRightToLeft = value;
		modify = true;
	}

	public String getGenreLine() {
		return getGenreStringFromList(GenreList);
	}

	public void setGenreLine(String value) {
		setGenresListFromStr(GenreList, value);
		modify = true;
	}

	/**
	 * Example: [Action, Comedy] gives "0,3". The empty if branch means a comma goes only between
	 * items.
	 */
	static public String getGenreStringFromList(ArrayList<MangaGenre> list) {
		StringBuilder result = new StringBuilder();
		for (MangaGenre genre : list) {
			if (result.length() == 0) {
			} else
				result.append(",");
			result.append(String.valueOf(genre.ordinal()));
		}
		return result.toString();
	}

	/**
	 * The list is cleared first. Entries that are not numbers, are out of range or repeat are
	 * skipped. Example: "3, 0,3,x,99" gives [Comedy, Action]. An empty string gives an empty list.
	 */
	static public void setGenresListFromStr(ArrayList<MangaGenre> list, String value) {
		list.clear();
		for (String genre : value.split(",")) {
			MangaGenre itemGen = getMangaGenreFromString(genre);
			if (itemGen != null && !list.contains(itemGen)) {
				list.add(itemGen);
			}
		}
	}

	public void clearGenreList() {
		GenreList.clear();
		modify = true;
	}

	/**
	 * Null and already-present genres are ignored; modify is raised only when a genre is actually
	 * added.
	 */
	public void addGenre(MangaGenre genre) {
		if (genre != null) {
			if (GenreList.indexOf(genre) < 0) {
				GenreList.add(genre);
				modify = true;
			}
		}
	}

	public MangaGenre getGenreItem(int i) {
		return GenreList.get(i);
	}

	public boolean containGenre(MangaGenre genre) {
		return GenreList.indexOf(genre) >= 0;
	}
	
	/**
	 * Returns the first chapter with a matching id, or null if none matches.
	 */
	public BaseChapterItem getChapterById(long id) {
		for (BaseChapterItem chapter : Chapters) {
			if (chapter.id == id)
				return chapter;
		}
		return null;
	}

	/**
	 * Works on a sorted copy, so Chapters keeps its order. If next is null, it returns the first
	 * unread chapter. Otherwise it skips up to and including the chapter whose linkDir equals
	 * next.linkDir, then returns the first unread chapter after it. The result is null if none is
	 * left or if no chapter matches next's linkDir.
	 */
	public BaseChapterItem getNextUnread(BaseChapterItem next) {
		ArrayList<BaseChapterItem> list = new ArrayList<BaseChapterItem>();
		list.addAll(Chapters);
		Collections.sort(list, new ChaptersComparator());
		BaseChapterItem chapter;
		for (int i = 0; i < list.size(); i++) {
			chapter = list.get(i);
			if (!chapter.isRead && next == null)
				return chapter;

			if (next != null
					&& chapter.linkDir.equals(next.linkDir)) {
				next = null;
			}
		}
		return null;
	}

	/**
	 * Returns the stored field; nothing in this class computes it.
	 */
	public int NewChapterCount() {
		return newChapterCount;
	}
	
	public int newChapterCount = 0;

	/**
	 * Copies metadata and the genre contents into this object's own list. Chapters, ParserTitle,
	 * Tag, newChapterCount and modify are not copied. A null argument does nothing.
	 */
	public void assign(BaseMangaItem manga) {
		if (manga == null)
			return;

		this.id = manga.id;
		this.parserId = manga.parserId;
		this.parserUri = manga.parserUri;
		this.Title = manga.Title;
		this.Author = manga.Author;
		this.Description = manga.Description;
		this.Directory = manga.Directory;
		this.MangaLink = manga.MangaLink;
		this.StartDate = manga.StartDate;
		this.LastUpdate = manga.LastUpdate;
		this.Mature = manga.Mature;
		this.Rating = manga.Rating;
		this.Status = manga.Status;
		this.Uniq = manga.Uniq;
		this.ImageLink = manga.ImageLink;
		this.ReadIsRightToLeft = manga.ReadIsRightToLeft;

		this.GenreList.clear();
		this.GenreList.addAll(manga.GenreList);
	}


	/**
	 * Deletes only the Directory tree on disk; the chapter objects stay as they are.
	 */
	public void Remove() {
		GlobalFilesUtils.deleteDirectory(new File(Directory));
	}

	public boolean HasChapter(String title) {
		for (BaseChapterItem chapter : Chapters) {
			if (chapter.title.equals(title))
				return true;
		}
		return false;
	}

	/**
	 * The title argument is not used; matching is done by link or directory only.
	 */
	public BaseChapterItem getChapterBy(String title, String link, String dir) {

		return getChapterFromList(Chapters, link,dir);
	}

	/**
	 * Returns the first chapter whose linkDir equals link or whose storeDir equals the
	 * slash-normalized dir.
	 */
	public static BaseChapterItem getChapterFromList(ArrayList<BaseChapterItem> list, String link,
			String dir) {
		dir = GlobalLinksUtils.addPathSlash(dir);
		for (BaseChapterItem chItem : list) {
			if (chItem.linkDir.equals(link) || chItem.storeDir.equals(dir) )
				return chItem;
		}
		return null;
	}	
	
	
	/**
	 * Finds a chapter that has kept its title but moved; for example, a chapter titled "Ch 5" with
	 * linkDir "/a", searched with link "/b", is returned.
	 */
	public static BaseChapterItem getChapterWithChangedUri(ArrayList<BaseChapterItem> list,
			String link, String title) {
		for (BaseChapterItem chItem : list) {
			if (chItem.title.equals(title) && !chItem.linkDir.equals(link))
				return chItem;
		}
		return null;
	}
	
	private int getChapterIndex(long id_chapter) {
		for (int i = 0; i < Chapters.size(); i++) {
			BaseChapterItem chapter = Chapters.get(i);
			if (chapter.id == id_chapter) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Based on the current order of Chapters. The result is null when the id is not found or the
	 * chapter comes first.
	 */
	public BaseChapterItem getPrevChapter(long id_chapter) {
		int index = getChapterIndex(id_chapter);
		return (index <= 0) ? null : Chapters.get(index - 1);
	}

	/**
	 * The result is null when the id is not found or the chapter comes last.
	 */
	public BaseChapterItem getNextChapter(long id_chapter) {
		int index = getChapterIndex(id_chapter);
		return (index >= 0 && (index + 1) < Chapters.size()) ? Chapters
				.get(index + 1) : null;
	}

	public void SortChapters() {
		Collections.sort(Chapters, chaptersComparator);
	}


	/**
	 * Example: " 7 " trims to 7 and gives Fantasy. A non-number or an index outside 0 to 32 gives
	 * null.
	 */
	public static MangaGenre getMangaGenreFromString(String id_genre) {
		id_genre = id_genre.toLowerCase().trim();
		MangaGenre itemGen = null;

		try {
			int v = Integer.parseInt(id_genre);
			if (v >= 0 && v < MangaGenre.values().length)
				itemGen = MangaGenre.values()[v];
		} catch (NumberFormatException e) {}

		return itemGen;
	}



}
