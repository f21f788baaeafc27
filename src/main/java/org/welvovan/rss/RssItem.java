/*
 * Holds one feed entry. RssHandler routes here each element inside an <item> or <entry>. Attribute
 * values are taken at start tags and text at end tags, and RSS and Atom names map onto the same
 * fields.
 */
package org.welvovan.rss;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class RssItem {
	public String title, link, pubDate, description, authors, content, uri, creator,
			mediaThumbnail, guid;
	public long pubDateLong;

	public ArrayList<String> categories = new ArrayList<String>();

	public String getPubDate() {
		return pubDate;
	}

	/**
	 * Keeps the raw text plus the RssAtomDate value that RssFeed.sortItems orders by.
	 */
	public void setPubDate(boolean isRss, String pubDate) {
		this.pubDate = pubDate;
		pubDateLong = RssAtomDate.getParseDate(isRss, pubDate);
	}

	public void setPropertyStartNode(String parentElement, String currentElement, Attributes attributes,
			boolean isRss) {
		if (isRss) {
			// The RSS thumbnail and the Atom link are carried in attributes, not text, so they are
			// read at the start tag.
			if (currentElement.equals("media:thumbnail"))
				mediaThumbnail = attributes.getValue("url");
		} else {
			if (currentElement.equals("link"))
				link = attributes.getValue("href");
		}
	}

	public void setPropertyEndNode(String parentElement, String currentElement, String text, boolean isRss) {
		if (isRss) {
			if (currentElement.equals("title"))
				title = text;
			else if (currentElement.equals("author"))
				authors = text;
			else if (currentElement.equals("link") || currentElement.equals("feedburner:origlink"))
				link = text;
			else if (currentElement.equals("pubdate"))
				setPubDate(isRss, text);
			else if (currentElement.equals("category"))
				categories.add(text.trim().toLowerCase());
			else if (currentElement.equals("description"))
				description = text;
			else if (currentElement.equals("content:encoded"))
				content = text;
			else if (currentElement.equals("dc:creator"))
				creator = text;
			else if (currentElement.equals("guid"))
				guid = text;
		} else {
			if (currentElement.equals("title"))
				title = text;
			else if (currentElement.equals("updated"))
				setPubDate(isRss, text);
			else if ("author".equals(parentElement))
				authors = (authors == null ? "" : authors + " ") + text;
			else if (currentElement.equals("category"))
				categories.add(text.trim().toLowerCase());
			else if (currentElement.equals("summary"))
				description = text;
			else if (currentElement.equals("content"))
				content = text;
			else if (currentElement.equals("name"))
				creator = text;
			else if (currentElement.equals("id")
					&& parentElement.toLowerCase().equals("entry")) {
				uri = text;
				guid = uri;
			}
		}
	}
}
