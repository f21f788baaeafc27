/*
 * Static text helpers: token extraction, blank checks, list joining and splitting, MD5 hex
 * digests, command-line flag lookup, duration formatting, decoding of backslash-u escapes, HTML
 * tag stripping and numeric comparison of digit runs. The methods work independently of each
 * other, except that charAt feeds naturalCompareProcess, and both are used by
 * NaturalOrderComparator, which calls naturalCompare on each pair of digit runs it meets.
 */
package org.welvovan.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

public class GlobalStringUtils {
    /**
     * Parsing string and return needed param
     *
     * @param str
     * @param uniq   important string for check
     * @param token1 start string set token
     * @param token2 end string set token
     * @param start  search start position
     * @param end    search end position
     * @return result string
     */
    public static String getLineValue(StringBuilder str,
                                      String uniq, String token1, String token2, int start, int end) {
        String result = null;
        // Each search starts where the previous one matched, so token1 must follow uniq and token2
        // must follow token1; end <= 0 disables the bound. Example: "name = Bob;" with uniq
        // "name", token1 "=", token2 ";" yields "Bob". A failed step leaves the result null.
        int i = str.indexOf(uniq, start);
        if (i >= 0 && (end <= 0 || i <= end)) {
            i = str.indexOf(token1, i);
            if (i >= 0 && (end <= 0 || i <= end)) {
                i += token1.length();
                int j = str.indexOf(token2, i);
                if (j >= 0 && (end <= 0 || j <= end)) {
                    result = str.substring(i, j).trim();
                }
            }
        }
        return result;
    }

    /**
     * get trigger string is empty or not
     *
     * @param value - text for parsing
     * @return true - value is null or blank
     * false - value has non-blank text
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * convert list to string with delimments
     *
     * @param list list for conversion
     * @param div  delimments
     * @return string
     */
    public static String getListToString(List<String> list, String div) {
        // An empty list yields an empty string.
        StringBuilder str = new StringBuilder();
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String string = it.next();
            if (str.length() > 0)
                str.append(div);
            str.append(string);
        }
        return str.toString();
    }

    /**
     * convert list from string with delimments
     *
     * @param list list for conversion
     * @param line line for conversion
     * @param div  divader
     */
    public static void setListFromString(List<String> list, String line, String div) {
        if (line != null) {
            // String.split treats div as a regular expression and drops trailing empty pieces;
            // results are appended to the list, which is not cleared first.
            String[] vals = line.split(div);
            for (String string : vals) {
                list.add(string.trim());
            }
        }
    }

    public static String StringToMD5(String s) {
        String result = "";
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getArgumentByFlag(String[] args, String flag, String def) {

        // Only the first occurrence of flag counts; if it is the last argument, there is no value
        // after it and def is returned unchanged.
        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            if (s.equals(flag)) {
                if (i + 1 < args.length) {
                    def = args[i + 1];
                }
                break;
            }
        }
        return def;
    }

    public static final long HOUR_IN_MILLIS = 60 * 60 * 1000;
    public static final long MINUTE_IN_MILLIS = 60 * 1000;
    public static final long SECOND_IN_MILLIS = 1000;

    public static String getTimeLength(long start_dt, long end_dt,
                                       String hour, String min, String sec) {
        String result = " - ";
        // A zero timestamp marks an unset start or end and yields " - ".
        if ((start_dt == 0 || end_dt == 0))
            return result;
        long length = end_dt - start_dt;

        // Integer division already truncates, so each unit is taken whole and its share is
        // subtracted from the remainder. Example: 3,725,000 ms gives 1 hour, then 125,000 ms gives
        // 2 minutes, then 5,000 ms gives 5 seconds.
        long hours = Math.round(Math.floor(length / HOUR_IN_MILLIS));
        length = length - hours * HOUR_IN_MILLIS;

        long minutes = Math.round(Math.floor(length / MINUTE_IN_MILLIS));
        length = length - minutes * MINUTE_IN_MILLIS;

        long seconds = Math.round(Math.floor(length / SECOND_IN_MILLIS));
        length = length - seconds * SECOND_IN_MILLIS;

        if (hours > 0) {
            result = hours + " " + hour + " " + minutes + " " + min + " " + seconds + " " + sec;
        } else if (minutes > 0) {
            result = minutes + " " + min + " " + seconds + " " + sec;
        } else if (seconds > 0) {
            result = seconds + " " + sec;
        } else {
            // Spans under one second, and any negative span, fall through to here.
            result = " -- ";
        }

        return result;
    }

    /**
     * States of convertUnicodeEscape: plain text, just after a backslash, and inside a four-digit
     * hex escape.
     */
    private static int PARSER_STATE_NORMAL = 0;
    private static int PARSER_STATE_ESCAPE = 1;
    private static int PARSER_STATE_UNICODE_ESCAPE = 2;

    public static String convertUnicodeEscape(String s) {
        // The output never exceeds the input length, because a two-char escape writes two chars
        // and a six-char unicode escape writes one.
        char[] out = new char[s.length()];
        int state = PARSER_STATE_NORMAL;
        int nChar = 0;
        // number of hex digits read in the current \\u escape
        int nHex = 0;
        int unicode = 0;
        char c = ' ';

        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);

            if (state == PARSER_STATE_ESCAPE) {
                if (c == 'u') {
                    state = PARSER_STATE_UNICODE_ESCAPE;
                    unicode = 0;
                } else {
                    // Non-u escapes are kept verbatim, backslash included.
                    out[nChar++] = '\\';
                    out[nChar++] = c;
                    state = PARSER_STATE_NORMAL;
                }
            } else if (state == PARSER_STATE_UNICODE_ESCAPE) {
                if (c >= '0' && c <= '9') {
                    // Each hex digit shifts the value by four bits; "0041" builds 0x41, which
                    // becomes 'A'.
                    unicode = (unicode << 4) + c - '0';
                } else if (c >= 'a' && c <= 'f') {
                    unicode = (unicode << 4) + 10 + c - 'a';
                } else if (c >= 'A' && c <= 'F') {
                    unicode = (unicode << 4) + 10 + c - 'A';
                } else {
                    throw new IllegalArgumentException("Malformed unicode escape");
                }

                if (++nHex == 4) {
                    out[nChar++] = (char) unicode;
                    nHex = 0;
                    state = PARSER_STATE_NORMAL;
                }
            } else if (c == '\\') {
                state = PARSER_STATE_ESCAPE;
            } else {
                out[nChar++] = c;
            }
        }

        // process parsed string
        if (state == PARSER_STATE_ESCAPE) {
            out[nChar++] = c;
        }

        return new String(out, 0, nChar);
    }

    public static String fromHtmlToString(String s) {
        if (s == null)
            return "";
        // Line breaks are converted before tags are stripped, since the stripping loop would
        // otherwise drop them.
        String s1 = s.replace("<br />", "\n");
        StringBuilder str = new StringBuilder();
        int i = 0;
        int j = s1.indexOf('<', i);

        // no html tags
        if (j < 0) {
            str.append(s1);
            return str.toString();
        }
        // first add at start
        str.append(s1.substring(i, j));

        while (true) {
            if (i < 0 || j < 0)
                break;

            // Text after each '>' up to the next '<' is kept. Example: "a<b>c</b>d" keeps "a",
            // "c", then "d" once no '<' remains.
            i = s1.indexOf('>', j);
            j = s1.indexOf('<', i);

            boolean flBreak = false;
            if (j < 0) {
                j = s1.length();
                flBreak = true;
            }
            str.append(s1.substring(i + 1, j));

            if (flBreak)
                break;
        }

        return str.toString();
    }

    static int naturalCompare(String a, String b) {
        return naturalCompareProcess(a, b, 0, 0);
    }

    private static int naturalCompareProcess(String a, String b, int ia, int ib) {
        char ca, cb;
        int bias = 0;
        // Compare two right-aligned numbers: the longer run wins, otherwise the first differing digit
        for (; ; ia++, ib++) {
            ca = charAt(a, ia);
            cb = charAt(b, ib);

            if (!Character.isDigit(ca) && !Character.isDigit(cb))
                return bias;

            if (!Character.isDigit(ca)) {
                return -1;
            } else if (!Character.isDigit(cb)) {
                return +1;
            } else if (ca < cb) {
                if (bias == 0)
                    bias = -1;
            } else if (ca > cb) {
                if (bias == 0)
                    bias = +1;
            } else if (ca == 0 && cb == 0)
                return bias;
        }
    }

    public static char charAt(String s, int i) {
        // Returns char 0 past the end, a non-digit sentinel that stops the digit loops in the
        // comparators.
        return i >= s.length() ? 0 : s.charAt(i);
    }
}
