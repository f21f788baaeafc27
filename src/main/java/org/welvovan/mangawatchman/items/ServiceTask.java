/*
 * Records one chapter download. The identifying fields are copied from the manga and chapter at
 * construction and are final, while progress, size and timestamps stay mutable. The copy
 * constructor duplicates every field, giving a snapshot independent of the source's later updates.
 */
package org.welvovan.mangawatchman.items;

public class ServiceTask 
{
	public final long mangaId;
	public final long parserId;
	public final long chapterId;
	public final String mangaLink;
	public final String mangaTitle;
	public final String chapterTitle;
	
	public int maxProgress = 100;
	public int progress = 0;
	public long size = 0;
	
	public long startDt = 0;
	public long endDt = 0;
	
	public ServiceTask(MangaItem mangaItem, ChapterItem chapter)
	{
		mangaId = mangaItem.id;
		parserId = mangaItem.parserId;
		chapterId = chapter.id;
		mangaLink = mangaItem.MangaLink;
		mangaTitle = mangaItem.Title;
		chapterTitle = chapter.title;
	}
	
	public ServiceTask(ServiceTask value)
	{
		mangaId = value.mangaId;
		parserId = value.parserId;
		chapterId = value.chapterId;
		mangaLink = value.mangaLink;
		mangaTitle = value.mangaTitle;
		chapterTitle = value.chapterTitle;
		
		maxProgress = value.maxProgress;
		progress = value.progress;
		size = value.size;
		
		startDt = value.startDt;
		endDt = value.endDt;
	}

	public String getDownloading()
	{
		int percent = 0;
		
		// A zero or negative maxProgress reports 0% instead of dividing by zero.
		if(maxProgress > 0)
			percent = Math.round(progress * 100 / maxProgress);
		
		return "Downloading " + String.valueOf(percent) + "%";
	}

}
