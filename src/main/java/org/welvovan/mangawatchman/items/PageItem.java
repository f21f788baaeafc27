/*
 * Stores one page as its site link plus an image link split into a directory and a file name.
 * getLink joins the two parts back together, and getClone copies all three fields.
 */
package org.welvovan.mangawatchman.items;

public class PageItem
{
	public String LinkPage		= "";//Ссылка на страницу (на сайт)
	public String LinkDir		= "";//Директория до картинки.
	public String PageName		= "";//Название картинки. Вместе с директорией дает полную ссылку на картинку.

	private PageItem()
	{

	}

	public PageItem(String linkImage, String linkPage)
	{
		setLink(linkImage);
		LinkPage = linkPage;
	}

	public PageItem getClone()
	{
		PageItem item = new PageItem();
		item.LinkPage = LinkPage;
		item.LinkDir = LinkDir;
		item.PageName = PageName;
		return item;
	}
	
	public String getLink()
	{
		return LinkDir + PageName;
	}
	
	public void setLink(String link)
	{
		int indStart = link.lastIndexOf("/") + 1;
		
		LinkDir = link.substring(0, indStart);

		int indEnd = link.indexOf('?', indStart);
		
		if(indEnd >= 0)
		{
			PageName = link.substring(indStart, indEnd);
		}
		else
		{
			PageName = link.substring(indStart, link.length());
		}
	}
	
	/**
	 * True only when both LinkDir and PageName are empty.
	 */
	public boolean IsEmpty()
	{
		return this.getLink().equals("");
	}
}
