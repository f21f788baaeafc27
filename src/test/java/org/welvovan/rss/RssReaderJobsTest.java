/*
 * Runs RssReader's static methods against pages and feeds put into a Loopback at fixed addresses.
 * getFeedList and getRssFeed read a page's alternate links, and getReadRssFromStream fetches RSS
 * 2.0 or Atom into an RssFeed whose fields and items are asserted one by one. The first test
 * covers both formats with their dates, categories and authors; the second covers reply charsets,
 * link forms and replies that must give null.
 */
package org.welvovan.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.welvovan.mangawatchman.Loopback;

/** RssReader finds and reads an RSS and an Atom feed served on loopback. */
public class RssReaderJobsTest {
	static final String PAGE = "http://news.example/manga/";
	static final String RSS = "http://news.example/manga/rss.xml";
	static final String ATOM = "http://news.example/manga/atom.xml";

	/**
	 * Items stand oldest first and use two zones, GMT and +0200, so the asserts below show both
	 * the newest-first order and the zone conversion.
	 */
	static final String RSS_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
			+ "<channel><title>Manga news</title><link>http://news.example/manga/</link>\n"
			+ "<description>New chapters</description><language>en</language>\n"
			+ "<lastBuildDate>Sat, 07 Sep 2013 09:42:31 GMT</lastBuildDate>\n"
			+ "<image><url>http://news.example/logo.png</url></image>\n"
			+ "<item><title>Chapter 1 out</title><link>http://news.example/manga/1</link>\n"
			+ "<pubDate>Fri, 06 Sep 2013 10:00:00 GMT</pubDate><category> Action </category><category>Drama</category>\n"
			+ "<dc:creator>Ann</dc:creator><media:thumbnail url=\"http://news.example/1.jpg\"/><guid>n-1</guid></item>\n"
			+ "<item><title>Chapter 2 out</title><link>http://news.example/manga/2</link>\n"
			+ "<pubDate>Sat, 07 Sep 2013 09:00:00 +0200</pubDate><description>Second</description></item>\n"
			+ "</channel></rss>\n";

	/**
	 * Vol 1 has two authors and a time with milliseconds and a +01:00 offset; the feed-level
	 * updated element is what becomes lastBuildDateLong.
	 */
	static final String ATOM_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n"
			+ "<title>Scans</title><link href=\"http://news.example/scans\"/><id>urn:feed:scans</id>\n"
			+ "<updated>2013-12-13T18:30:02Z</updated>\n"
			+ "<entry><title>Vol 1</title><link href=\"http://news.example/scans/v1\"/><id>urn:v1</id>\n"
			+ "<updated>2013-12-12T10:00:00.250+01:00</updated><summary>First volume</summary>\n"
			+ "<author><name>Bob</name></author><author><name>Eve</name></author></entry>\n"
			+ "<entry><title>Vol 2</title><link href=\"http://news.example/scans/v2\"/><id>urn:v2</id>\n"
			+ "<updated>2013-12-13T18:30:02Z</updated><author><name>Bob</name></author></entry>\n"
			+ "</feed>\n";

	@Test
	public void findsAndReadsRssAndAtomFeeds() throws Exception {
		try (Loopback net = Loopback.start()) {
			// The RSS link is relative and must resolve against PAGE, while the Atom link is
			// absolute; getFeedList keeps the page's order.
			net.put(PAGE, "<html><head><title>Manga</title>\n"
					+ "<link rel=\"alternate\" type=\"application/rss+xml\" href=\"/manga/rss.xml\">\n"
					+ "<link rel=\"alternate\" type=\"application/atom+xml\" href=\"" + ATOM + "\">\n"
					+ "</head><body>news</body></html>");
			net.put(RSS, RSS_XML.getBytes("UTF-8"), "application/rss+xml; charset=utf-8");
			net.put(ATOM, ATOM_XML.getBytes("UTF-8"), "application/atom+xml");

			assertEquals(Arrays.asList(RSS, ATOM), RssReader.getFeedList(PAGE));
			// getRssFeed gives RSS, the first listed link, which is itself a feed.
			assertEquals(RSS, RssReader.getRssFeed(PAGE));

			RssFeed rss = RssReader.getReadRssFromStream(RSS, null);
			assertEquals("Manga news", rss.title);
			assertEquals("http://news.example/manga/", rss.link);
			assertEquals("http://news.example/logo.png", rss.image);
			// 09:42:31 GMT on 7 Sep 2013 is 1378546951 s after the epoch, held here in
			// milliseconds.
			assertEquals(1378546951000L, rss.lastBuildDateLong);
			assertEquals(2, rss.items.size());
			// Chapter 2 comes first although it is second in the XML: 09:00 +0200 is 07:00 GMT,
			// 1378537200000, later than Chapter 1's 10:00 GMT a day earlier.
			RssItem newest = rss.items.get(0), older = rss.items.get(1);
			assertEquals("Chapter 2 out", newest.title);
			assertEquals(1378537200000L, newest.pubDateLong);
			assertEquals("Second", newest.description);
			assertEquals("Chapter 1 out", older.title);
			assertEquals("http://news.example/manga/1", older.link);
			// Categories are trimmed and lower-cased, so " Action " gives "action".
			assertEquals(Arrays.asList("action", "drama"), older.categories);
			assertEquals("Ann", older.creator);
			assertEquals("http://news.example/1.jpg", older.mediaThumbnail);
			assertEquals("n-1", older.guid);

			RssFeed atom = RssReader.getReadRssFromStream(ATOM, null);
			assertEquals("Scans", atom.title);
			assertEquals("http://news.example/scans", atom.link);
			assertEquals("urn:feed:scans", atom.uri);
			// From the feed's updated element: 18:30:02 UTC on 13 Dec 2013 is 1386959402 s.
			assertEquals(1386959402000L, atom.lastBuildDateLong);
			assertEquals(2, atom.items.size());
			RssItem v2 = atom.items.get(0), v1 = atom.items.get(1);
			assertEquals("Vol 2", v2.title);
			assertEquals("Bob", v2.authors);
			assertEquals("Vol 1", v1.title);
			assertEquals("http://news.example/scans/v1", v1.link);
			assertEquals("urn:v1", v1.guid);
			assertEquals("First volume", v1.description);
			// Several author names are joined by one space.
			assertEquals("Bob Eve", v1.authors);
			// 10:00:00.250+01:00 is 09:00:00.250 UTC on 12 Dec 2013, 1386838800 s plus 250 ms, so
			// the fraction survives.
			assertEquals(1386838800250L, v1.pubDateLong);

			// a feed that is not there, and a page without feeds
			assertNull(RssReader.getReadRssFromStream("http://news.example/none.xml", null));
			net.put("http://news.example/plain", "<html><body>no feeds</body></html>");
			// A page with no alternate link gives an empty list rather than null, while getRssFeed
			// gives null.
			assertEquals(0, RssReader.getFeedList("http://news.example/plain").size());
			assertNull(RssReader.getRssFeed("http://news.example/plain"));
		}
	}

	/** The charset of the reply, feed detection and the replies that give no feed. */
	@Test
	public void charsetsLinksAndBadReplies() throws Exception {
		try (Loopback net = Loopback.start()) {
			String ru = "<rss version=\"2.0\"><channel><title>\u041c\u0430\u043d\u0433\u0430</title>"
					+ "<item><title>old</title><pubDate>not a date</pubDate></item>"
					+ "<item><title>new</title><pubDate>Sat, 07 Sep 2013 09:42 +0000</pubDate></item></channel></rss>";
			// The bytes are windows-1251 and the charset in the reply header is quoted, so the
			// title matches only if the reader decodes with that named charset.
			net.put("http://ru.example/rss", ru.getBytes("windows-1251"), "text/xml; charset=\"windows-1251\"");
			RssFeed feed = RssReader.getReadRssFromStream("http://ru.example/rss", null);
			assertEquals("\u041c\u0430\u043d\u0433\u0430", feed.title);
			// an unreadable date counts as 0 and sorts last
			assertEquals("new", feed.items.get(0).title);
			assertEquals(0L, feed.items.get(1).pubDateLong);

			// the first alternate link is a page, not a feed: the next one is taken; single quotes work too
			net.put("http://ru.example/", "<html><head><link rel=\"alternate\" hreflang=\"en\" href=\"/en/\">\n"
					+ "<link rel=\"alternate\" type=\"application/rss+xml\" href='/rss'></head></html>");
			net.put("http://ru.example/en/", "<html><body>english</body></html>");
			// getFeedList does not filter by type: the typeless /en/ link to an HTML page is
			// listed first.
			assertEquals(Arrays.asList("http://ru.example/en/", "http://ru.example/rss"), RssReader.getFeedList("http://ru.example/"));
			assertEquals("http://ru.example/rss", RssReader.getRssFeed("http://ru.example/"));
			// href may stand before rel in the tag
			net.put("http://fr.example/", "<html><head><link href=\"/rss\" rel=\"alternate\" type=\"application/rss+xml\"></head></html>");
			assertEquals(Arrays.asList("http://fr.example/rss"), RssReader.getFeedList("http://fr.example/"));
			// a feed address given directly is its own feed
			assertEquals("http://ru.example/rss", RssReader.getRssFeed("http://ru.example/rss"));

			// not XML, an image, and a broken feed give no feed
			net.put("http://ru.example/logo", new byte[] {(byte) 0x89, 'P', 'N', 'G'}, "image/png");
			assertNull(RssReader.getReadRssFromStream("http://ru.example/logo", null));
			net.put("http://ru.example/broken", "<rss><channel><title>x</channel>");
			assertNull(RssReader.getReadRssFromStream("http://ru.example/broken", null));
			// getReadRssFromString parses the text passed to it; this one stops after channel and
			// also gives null.
			assertNull(RssReader.getReadRssFromString("http://ru.example/broken", "<rss><channel>", null));
		}
	}
}
