package org.welvovan.rss;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of feeds and items: RSS writes them as RFC 822 ("Sat, 07 Sep 2002 09:42:31 GMT"), Atom as
 * RFC 3339 ("2003-12-13T18:30:02Z", "2003-12-13T18:30:02.25+01:00").
 */
public class RssAtomDate {
	/**
	 * Patterns are tried in order and the first strict parse wins. Z reads "+0000" and zzz reads
	 * "GMT". The last pattern has no time and gives midnight UTC.
	 */
	private static final String[] RSS_PATTERNS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm Z",
		"EEE, dd MMM yyyy HH:mm zzz",
		"dd MMM yyyy HH:mm:ss Z",
		"dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy",
	};

	// used once the time zone is in the +hhmm form
	private static final String[] ATOM_PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mmZ",
		"yyyy-MM-dd",
	};

	/**
	 * @param isRss true for an RSS date, false for an Atom one; the other form is tried too
	 * @return the date in milliseconds since 1970, or 0 if it cannot be read
	 */
	public static long getParseDate(boolean isRss, String date) {
		if (date == null)
			return 0;
		date = date.trim();
		if (date.length() == 0)
			return 0;
		Date d = isRss ? parseRss(date) : parseAtom(date);
		if (d == null)
			d = isRss ? parseAtom(date) : parseRss(date);
		// 0 also means "unreadable", so a date of exactly the epoch cannot be told apart from a
		// failure.
		return d != null ? d.getTime() : 0;
	}

	static Date parseRss(String date) {
		return parse(date, RSS_PATTERNS);
	}

	static Date parseAtom(String date) {
		String s = date;
		int t = s.indexOf('T');
		// Only a 'T' after the first character starts the zone and fraction handling. "2003-12-13"
		// goes straight to the date-only pattern.
		if (t > 0) {
			// "Z" or "z" stands for UTC
			if (s.endsWith("Z") || s.endsWith("z"))
				s = s.substring(0, s.length() - 1) + "+0000";
			// "+hh:mm" becomes "+hhmm", which Z reads
			int len = s.length();
			// Example: "…02.25+01:00" becomes "…02.25+0100". The length check keeps both indexes
			// inside the string.
			if (len > 6 && s.charAt(len - 3) == ':' && (s.charAt(len - 6) == '+' || s.charAt(len - 6) == '-'))
				s = s.substring(0, len - 3) + s.substring(len - 2);
			// fractions of a second are cut to milliseconds
			int dot = s.indexOf('.', t);
			if (dot > 0) {
				int end = dot + 1;
				while (end < s.length() && Character.isDigit(s.charAt(end)))
					end++;
				// Examples: ".25" becomes "250", ".123456" becomes "123", and a bare "." becomes
				// "000".
				String frac = (s.substring(dot + 1, end) + "000").substring(0, 3);
				s = s.substring(0, dot + 1) + frac + s.substring(end);
			}
			// without a zone the time is taken as UTC
			if (!s.matches(".*[+-]\\d{4}$"))
				s = s + "+0000";
		}
		return parse(s, ATOM_PATTERNS);
	}

	private static Date parse(String date, String[] patterns) {
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// UTC matters only for the patterns without a zone, "EEE, dd MMM yyyy" and
			// "yyyy-MM-dd".
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Strict parsing, so "31 Feb" fails instead of rolling into March.
			format.setLenient(false);
			try {
				// parse(String) may stop before the end of the text. That is why longer patterns
				// come first; "yyyy-MM-dd" would otherwise take a full timestamp and drop its
				// time.
				return format.parse(date);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}
}
