/*
 * Static helper that concatenates an array of strings with a delimiter.
 */
package com.obdator.util;

public class ArrayJoiner {

    //Joins the strings, putting the delimiter between each pair of them.
    public static String join(final String[] strings, final String delimiter) {

        String result;
        // A null array throws NullPointerException here; null elements are appended as "null".
        // Example: {"a","b","c"} with "," gives "a,b,c".
        final int c = strings.length;

        if (c == 0) {
            result = "";
        } else {
            final StringBuilder joined = new StringBuilder();
            joined.append(strings[0]);
            for (int i = 1; i < c; i++) {
                joined.append(delimiter).append(strings[i]);
            }
            result = joined.toString();
        }
        return result;
    }
}
