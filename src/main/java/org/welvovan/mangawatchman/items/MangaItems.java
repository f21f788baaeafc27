/*
 * Holds a list of manga items with linear lookups by id, by title ignoring case, by directory and
 * by link, each returning the first match or null. It also removes entries that share a MangaLink
 * and sorts the list by title in place. removeManga calls the item's own Remove before dropping it
 * from the list.
 */
package org.welvovan.mangawatchman.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class MangaItems extends ArrayList<BaseMangaItem>
{
	public static final int RESULT_CODE_DOWNLOAD = 1;
	public static final int RESULT_CODE_CANCEL = 2;

	private static final long serialVersionUID = 1L;
	
	public BaseMangaItem getMangaById(long id)
	{
		Iterator<BaseMangaItem> it = iterator();
		
		while(it.hasNext())
		{
			BaseMangaItem m_item = it.next();
			if(m_item.id == id)
				return m_item;
		}
		
		return null;		
	}
	
	public BaseMangaItem getMangaByTitle(String title)
	{
		Iterator<BaseMangaItem> it = iterator();
		
		while(it.hasNext())
		{
			BaseMangaItem m_item = it.next();
			if(m_item.Title.equalsIgnoreCase(title))
				return m_item;
		}
		
		return null;
	}

	public BaseMangaItem getMangaByDirectory(String dir)
	{
		Iterator<BaseMangaItem> it = iterator();

		while(it.hasNext())
		{
			BaseMangaItem m_item = it.next();
			if(m_item.Directory.equals(dir))
				return m_item;
		}

		return null;
	}
	
	public static BaseMangaItem getMangaByLink(ArrayList<? extends BaseMangaItem> mangas, String link)
	{
		Iterator<? extends BaseMangaItem> it = mangas.iterator();
		
		while(it.hasNext())
		{
			BaseMangaItem m_item = it.next();
			if(m_item.MangaLink.equals(link))
				return m_item;
		}
		
		return null;
	}
	
	/**
	 * Walks from the end. For each item it removes every earlier item with the same MangaLink, so
	 * the last occurrence survives. For links [A,B,A]: i=2 matches index 0, the list becomes
	 * [B,A], i drops to 1, and 1 is returned. With removeBoth the surviving A is removed too,
	 * leaving [B] and returning 2. Removed items go into dublecates when it is not null.
	 */
	public static int removeAllDublicates(ArrayList<? extends BaseMangaItem> mangas, ArrayList<BaseMangaItem> dublecates, boolean removeBoth)
	{
		int result = 0;
		for(int i = mangas.size()-1; i>= 0; i--)
		{
			BaseMangaItem m1 = mangas.get(i);
			boolean dubl = false;
			for(int j = i-1; j>=0; j--)
			{
				BaseMangaItem m2 = mangas.get(j);
				if(m1.MangaLink.equals(m2.MangaLink))
				{
					dubl = true;
					mangas.remove(j);
					if(dublecates!=null)
						dublecates.add(m2);
					// m1 shifts one position down after removing an earlier element
					i--;
					result++;
				}
			}
			
			if(dubl && removeBoth)
			{
				// i was decremented once per earlier removal, so it now points at m1's current
				// position.
				mangas.remove(i);
				if(dublecates!=null)
					dublecates.add(m1);
				result++;
			}
		}
		
		return result;
	}

	public void removeManga(int index)
	{
		// An invalid index throws here, before Remove is called or anything is removed.
		BaseMangaItem m_item = get(index);
		m_item.Remove();
		remove(index);
	}

    public static class MangaComparator implements Comparator<BaseMangaItem>
	{
		@Override
		public int compare(BaseMangaItem mItem1,
				BaseMangaItem mItem2)
		{
			// String.compareTo is case-sensitive, so uppercase titles sort before lowercase ones.
			return mItem1.Title.compareTo(mItem2.Title);
		}
	}

    public void sort()
    {
		Collections.sort(this, new MangaComparator());
    }
}
