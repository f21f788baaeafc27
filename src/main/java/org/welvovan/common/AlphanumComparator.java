package org.welvovan.common;

/**
 * Natural ("alphanum") order of strings: runs of digits compare by value, so "Ch 2" comes before
 * "Ch 10". The comparison itself is NaturalOrderComparator's; this is its String form with a
 * static helper that also accepts nulls (they sort first).
 */
public class AlphanumComparator extends NaturalOrderComparator<String> {
	private static final AlphanumComparator INSTANCE = new AlphanumComparator();

	/**
	 * Nulls sort before any string, and two nulls are equal.
	 */
	public static int compareStrings(String s1, String s2) {
		if (s1 == null)
			return s2 == null ? 0 : -1;
		if (s2 == null)
			return 1;
		return INSTANCE.compare(s1, s2);
	}
}
