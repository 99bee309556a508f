/*
 * Holds the page size and the page index for a paged result, with the index starting at 0. The
 * constructor clamps both values, and the factories build a page from optional query-string
 * values.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: PageInfo.java,4:java:W#1 %")
public class PageInfo {
    private final int pageSize;
    private final int pageNumber;

    public PageInfo(int pageSize, int pageNumber) {
        // Both values are clamped so later arithmetic stays in range: a size of 0 or -5 becomes 1,
        // and a page number of -1 becomes 0.
        this.pageSize = Math.max(pageSize, 1);
        this.pageNumber = Math.max(pageNumber, 0);
    }

    public static PageInfo fromStrings(String pageSize, String pageNumberStr) {
        // An absent size becomes Integer.MAX_VALUE, which puts everything on one page. Text that
        // is not a number makes parseInt throw NumberFormatException.
        int size = pageSize == null? Integer.MAX_VALUE : Integer.parseInt(pageSize);
        int number = pageNumberStr == null? 0 : Integer.parseInt(pageNumberStr);
        return new PageInfo(size, number);
    }

    public static PageInfo fromLimitAndOffsetStrings(String limit, String offset) {
        int size = limit == null? Integer.MAX_VALUE : Integer.parseInt(limit);
        int number = offset == null? 0 : Integer.parseInt(offset);
        // The number passed on is offset divided by limit, e.g. limit 10 and offset 20 give 2.
        return new PageInfo(size, number / Math.max(size, 1));
    }

    public int pageSize() { return pageSize; }
    public int pageNumber() { return pageNumber; }

    @Override public String toString() {
        // Prints the number first and the size in parentheses, so page 2 of size 10 gives "2
        // (10)".
        return pageNumber + " (" + pageSize +")";
    }
}
