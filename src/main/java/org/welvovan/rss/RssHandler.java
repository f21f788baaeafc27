/*
 * SAX handler that turns an RSS or Atom document into an RssFeed. The first element not named
 * "xml" decides the format: a root of "rss" means RSS, anything else means Atom. A stack of open
 * element names gives each event its parent. Events go to the current item while one is open, and
 * to the feed otherwise. Text is buffered and delivered when an element ends. getResult sorts the
 * items and belongs after parsing.
 */
package org.welvovan.rss;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {

	// Feed and Article objects to use for temporary storage
	RssFeed rssFeed;
	RssItem rssItem;

	// Current characters being accumulated
	StringBuilder text;

	boolean isFirst = true, isRss = true, isImage = false;
	ArrayList<String> tree = new ArrayList<String>();
	String parentElement = "";

	String rssLink;

	/**
	 * Optional. When non-null it supplies the feed and item objects in place of new instances.
	 */
	final OnRssItemListener rssItemListener;

	public RssHandler(String rssLink, OnRssItemListener rssItemListener) {
		this.rssLink = rssLink;
		this.rssItemListener = rssItemListener;
	}

	public RssFeed getResult() {
		rssFeed.sortItems();

		return rssFeed;
	}

	@Override
	public void startDocument() {
		if (rssItemListener != null) {
			rssFeed = rssItemListener.getRssFeed(rssLink);
		} else {
			rssFeed = new RssFeed(rssLink);
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {

		// Each start tag gets a fresh buffer, and characters() appends to it until the element
		// ends.
		text = new StringBuilder();
		String currentElement = qName.toLowerCase();

		if (isFirst) {
			isRss = currentElement.equals("rss");
			isFirst = currentElement.equals("xml");
		}
		if (!isFirst) {
			makeRssItem(currentElement);
			// The parent is read before this element is pushed, so it is the enclosing element.
			parentElement = getLastNode();

			if (rssFeed != null && rssItem == null) {
				rssFeed.setPropertyStartNode(parentElement, currentElement, attributes, isRss);
			} else if (rssItem != null) {
				rssItem.setPropertyStartNode(parentElement, currentElement, attributes, isRss);
			}

			tree.add(currentElement);
		}
	}

	/**
	 * Opens a new item on <item> (RSS) or <entry> (Atom) and adds it to the feed at once, so the
	 * events that follow are routed to it.
	 */
	void makeRssItem(String currentElement) {
		if (isRss) {
			if (currentElement.equals("item")) {
				if (rssItemListener != null)
					rssItem = rssItemListener.getRssItem();
				else
					rssItem = new RssItem();
				rssFeed.addItem(rssItem);
			}
		} else {
			if (currentElement.equals("entry")) {
				if (rssItemListener != null)
					rssItem = rssItemListener.getRssItem();
				else
					rssItem = new RssItem();
				rssFeed.addItem(rssItem);
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Pop first, so the last node left is this element's parent.
		if (tree.size() > 0)
			tree.remove(tree.size() - 1);
		parentElement = getLastNode();

		String currentElement = qName.toLowerCase();

		if (rssFeed != null && rssItem == null) {
			rssFeed.setPropertyEndNode(parentElement, currentElement, text.toString(), isRss);
		} else if (rssItem != null) {
			rssItem.setPropertyEndNode(parentElement, currentElement, text.toString(), isRss);
		}

		if (isRss) {
			if (currentElement.equals("item")) {
				// Clearing the item sends the events that follow back to the feed.
				rssItem = null;
			}
		} else {
			if (currentElement.equals("entry")) {
				rssItem = null;
			}
		}

	}

	String getLastNode() {
		// Returns an empty string at the root, so callers can use equals without a null check.
		return tree.size() > 0 ? tree.get(tree.size() - 1) : "";
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// just append to the current buffer
		text.append(ch, start, length);

	}

	public static interface OnRssItemListener {
		public RssFeed getRssFeed(String uri);

		public RssItem getRssItem();
	}
}
