/*
 * Holds one chapter's state (ids, title, storage and link paths, read position and page list) and
 * raises a modify flag whenever a setter changes it; callers clear it with setNoModify. Instances
 * come from the static platformWrap factory, which must be assigned before CreateChapterItem,
 * getClone or setTitle run, or they throw NullPointerException. Pages round-trip through getPages
 * and setPages as text. checkDownload and remove use the parser id and the linkDir extension to
 * choose between the storeDir folder and an archive file at linkDir.
 */
package org.welvovan.mangawatchman.items;

import java.io.File;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.IPlatformWrap;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class BaseChapterItem {
    public final static String TAG = "ChapterItem";
	public static IPlatformWrap platformWrap;

	/**
	 * Shared by every chapter: set to the current time in milliseconds whenever any chapter goes
	 * from unread to read.
	 */
	public static long LastReadDt = 0;

	public static BaseChapterItem CreateChapterItem() {
		return platformWrap.createChapterItem();
	}

	protected Boolean modify = false;

	public Long id = Long.MAX_VALUE;
	public Long mangaId = Long.MAX_VALUE;
	public String title = "";
	public Long date = (long) 0;
	public String storeDir = "";
	public String linkDir = "";

	public boolean isRead = false;

	public Boolean isOldest = false;

	public Integer pageIndex = 0;

	public boolean isHasPages = false;
	public int pagesCount = 0;

	public ArrayList<PageItem> pages = new ArrayList<PageItem>();

	public String mangaTitle = "";

	public boolean isDownloaded;

	public BaseChapterItem() {
		super();
	}

	/**
	 * The concrete type of the clone comes from platformWrap. Each page is rebuilt as a new
	 * PageItem, so the clone's page list can change without touching this one.
	 */
	public BaseChapterItem getClone() {
		BaseChapterItem clone = CreateChapterItem();
		clone.id = id;
		clone.mangaId = mangaId;
		clone.mangaTitle = mangaTitle;
		clone.pagesCount = pagesCount;
		clone.modify = modify;
		clone.title = title;
		clone.date = date;
		clone.storeDir = storeDir;
		clone.linkDir = linkDir;

		clone.isRead = isRead;
		clone.isOldest = isOldest;
		clone.pageIndex = pageIndex;
		clone.isHasPages = isHasPages;
		clone.isDownloaded = isDownloaded;

		for (PageItem item : pages) {
			clone.pages.add(new PageItem(item.getLink(), item.LinkPage));
		}

		return clone;

	}

	public Boolean getModify() {
		return modify;
	}

	public void setNoModify() {
		modify = false;
	}

	public void setTitle(String value) {
		if (value == null)
			return;
		// A null value is ignored and leaves modify unchanged.
		this.title = platformWrap.getFromHtml(value);
		modify = true;
	}

	public void setDate(Long value) {
		modify = true;
		this.date = value;
	}

	public void setStoreDir(String value) {
		modify = true;
		// Stored with umlauts replaced and passed through addPathSlash. getChapterFromList
		// normalizes its dir argument with the same call, so the two paths can compare equal.
		this.storeDir = GlobalLinksUtils.addPathSlash(escapeFileName(value));
	}

	// Replaces the umlauts a, o and u by their plain letters
	public static String escapeFileName(String name) {
		// Example: "Mädchen" becomes "Madchen". A null name throws NullPointerException.
		return name.replace('\u00e4', 'a').replace('\u00f6', 'o').replace('\u00fc', 'u');
	}

	public void setLinkDir(String value) {
		modify = true;
		this.linkDir = value;
	}

	/**
	 * modify is raised only when the value actually changes. Going from read to unread also resets
	 * pageIndex to 0, so the chapter reopens at its first page.
	 */
	public void setRead(Boolean value) {
		if (value != this.isRead) {
			modify = true;
			if (value) {
				LastReadDt = System.currentTimeMillis();
			}
		}
		if (this.isRead && !value) {
			pageIndex = 0;
		}

		this.isRead = value;
	}

	public void setOldest(Boolean value) {
		modify = true;
		this.isOldest = value;
	}

	public void setPageIndex(Integer value) {
		modify = true;
		this.pageIndex = value;
	}


	/**
	 * Example: pages (a.jpg, p1) and (b.jpg, "") give "a.jpg~p1,b.jpg~". A link or page containing
	 * "," or "~" will not split back the same way in setPages.
	 */
	public String getPages() {
		StringBuilder strPages = new StringBuilder();
		for (PageItem img : pages) {
			if (strPages.length() > 0) {
				strPages.append(",");
			}
			strPages.append(img.getLink());
			strPages.append("~");
			strPages.append(img.LinkPage);
		}
		return strPages.toString();
	}
	

	/**
	 * Example: "a~1,b~" gives pages (a, 1) and (b, ""). String.split drops trailing empty parts,
	 * so "b~" yields one element and takes the short branch. An empty string clears the list and
	 * returns before pagesCount is set.
	 */
	public void setPages(String s) {
		modify = true;
		pages.clear();
		if (s.equals("")) {
			return;
		}
		String[] imgs = s.split(",");
		for (String img : imgs) {
			String link, page;
			String[] lnks = img.split("~");
			if (lnks.length < 2) {
				link = lnks[0];
				page = "";
			} else {
				link = lnks[0];
				page = lnks[1];
			}
			pages.add(new PageItem(link, page));
		}
		pagesCount = pages.size();
	}

	
	public void clearPages() {
		modify = true;
		pages.clear();
		isHasPages = false;
		pagesCount = 0;
	}

	/**
	 * Only appends; pagesCount and isHasPages are left as they were.
	 */
	public void addPage(String image, String page) {
		modify = true;
		pages.add(new PageItem(image, page));
	}


	/**
	 * For any other parser, or a non-archive chapter, a chapter counts as downloaded when storeDir
	 * exists and its pages are known. For an SD-card archive, the archive file at linkDir only has
	 * to exist. The result is also cached in isDownloaded.
	 */
	public boolean checkDownload(long parserId) {
		if (parserId != ParserSDCard.ID || !isZip())
		{
			File dir = new File(storeDir);
			isDownloaded = dir.exists() && (pages.size() > 0 || isHasPages);
		}
		else
		{
			File dir = new File(linkDir);
			isDownloaded = dir.exists();
		}
		return isDownloaded;
	}

	/**
	 * The storeDir tree is always deleted. The archive file at linkDir is deleted only for SD-card
	 * archives. The page list is then cleared and the chapter marked as not downloaded.
	 */
	public void remove(long parserId) {
		GlobalFilesUtils.deleteDirectory(new File(storeDir));

		if (parserId == ParserSDCard.ID && isZip())
		{
			new File(linkDir).delete();
		}

		clearPages();

		modify = true;
		isDownloaded = false;
	}


	/**
	 * Case-insensitive check, so "Vol1.CBZ" counts as an archive.
	 */
	public boolean isZip() {
		String ext = linkDir.toLowerCase();
		return (ext.endsWith(".zip") || ext.endsWith(".cbz"));
	}

}
