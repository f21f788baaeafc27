/*
 * Holds one parsed RSS or Atom feed: its channel-level fields and its items. RssHandler passes
 * element events to setPropertyStartNode and setPropertyEndNode with lowercase element names and a
 * flag telling RSS from Atom. It calls sortItems once parsing ends.
 */
package org.welvovan.rss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xml.sax.Attributes;

public class RssFeed {
	public String link, title, description, image, lastBuildDate, language, copyright;
	public long lastBuildDateLong;

	public ArrayList<RssItem> items = new ArrayList<RssItem>();

	public String uri;
	
	public final String rssLink;

	public RssFeed(String rssLink) {
		this.rssLink = rssLink;
	}

	public void addItem(RssItem item) {
		items.add(item);
	}

	public String getLastBuildDate() {
		return lastBuildDate;
	}

	/**
	 * Keeps the raw text and also a number from RssAtomDate, parsed with the RSS or Atom date
	 * rules chosen by isRss.
	 */
	public void setLastBuildDate(boolean isRss, String lastBuildDate) {
		this.lastBuildDate = lastBuildDate;
		this.lastBuildDateLong = RssAtomDate.getParseDate(isRss, lastBuildDate);
	}

	/**
	 * Linear scan that returns the first item with an equal link, or null if none matches.
	 */
	public RssItem getItemByLink(String link) {
		for (RssItem item : items) {
			if (item.link.equals(link))
				return item;
		}
		return null;
	}

	public void setPropertyStartNode(String parentElement, String currentElement, Attributes attributes, boolean isRss) {
		// In Atom the feed link is the href attribute of <link>, so it is read at the start tag.
		// RSS links are element text and are handled in the end-node method.
		if (!isRss) {
			if (currentElement.equals("link"))
				link = attributes.getValue("href");
		}
	}

	public void setPropertyEndNode(String parentElement, String currentElement, String text, boolean isRss) {
		if (isRss) {
			// Names arrive lowercased from RssHandler, hence "lastbuilddate"; <url> only counts
			// inside <image>.
			if (parentElement.equals("image") && currentElement.equals("url"))
				image = text;
			else if (currentElement.equals("title"))
				title = text;
			else if (currentElement.equals("link"))
				link = text;
			else if (currentElement.equals("description"))
				description = text;
			else if (currentElement.equals("lastbuilddate"))
				setLastBuildDate(isRss, text);
			else if (currentElement.equals("language"))
				language = text;
			else if (currentElement.equals("copyright"))
				copyright = text;

		} else {
			if (parentElement.equals("image") && currentElement.equals("url"))
				image = text;
			else if (currentElement.equals("title"))
				title = text;
			else if (currentElement.equals("summary"))
				description = text;
			else if (currentElement.equals("updated"))
				setLastBuildDate(isRss, text);
			else if (currentElement.equals("language"))
				language = text;
			else if (currentElement.equals("copyright"))
				copyright = text;
			else if (currentElement.equals("id"))
				uri = text;
		}
	}

	/**
	 * Orders by pubDateLong, descending. Example: items dated 100, 300, 200 end up as 300, 200,
	 * 100.
	 */
	public void sortItems() {
		// newest items first
		Collections.sort(items, new Comparator<RssItem>() {
			@Override
			public int compare(RssItem obj1, RssItem obj2) {
				Long dt1 = obj1.pubDateLong, dt2 = obj2.pubDateLong;

				return -dt1.compareTo(dt2);
			}
		});

	}

}
