package org.welvovan.common;

import java.util.Comparator;

public class NaturalOrderComparator<E> implements Comparator<E> {
    @Override
    public int compare(E o1, E o2) {
        // Sorting is by toString, so elements must not be null.
        String a = o1.toString(), b = o2.toString();

        int ia = 0, ib = 0;
        int nza = 0, nzb = 0;
        char ca, cb;
        int result;

        while (true) {
            // only count the number of zeroes leading the last number compared
            nza = nzb = 0;

            ca = GlobalStringUtils.charAt(a, ia);
            cb = GlobalStringUtils.charAt(b, ib);

            // skip over leading spaces or zeros
            while (Character.isSpaceChar(ca) || ca == '0') {
                if (ca == '0') {
                    nza++;
                } else {
                    // only count consecutive zeroes
                    nza = 0;
                }
                ca = GlobalStringUtils.charAt(a, ++ia);
            }

            while (Character.isSpaceChar(cb) || cb == '0') {
                if (cb == '0') {
                    nzb++;
                } else {
                    // only count consecutive zeroes
                    nzb = 0;
                }
                cb = GlobalStringUtils.charAt(b, ++ib);
            }

            // process run of digits
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                // Compares the rest of both strings from the first non-zero digit, so "007" and
                // "7" compare equal at this point.
                if ((result = GlobalStringUtils.naturalCompare(a.substring(ia), b.substring(ib))) != 0) {
                    return result;
                }
            }

            // Equal apart from zeros, so the string with fewer leading zeros sorts first. For "7"
            // versus "007" the result is -2.
            if (ca == 0 && cb == 0) {
                // The strings compare the same; fewer leading zeroes sorts first.
                return nza - nzb;
            }

            if (ca < cb) {
                return -1;
            } else if (ca > cb) {
                return +1;
            }

            ++ia;
            ++ib;
        }
    }

}
