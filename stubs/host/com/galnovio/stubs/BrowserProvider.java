/*
 * Stand-in for the browser's bookmarks provider (content://browser/bookmarks), which the live
 * folders' bookmark bridges read. It keeps the rows a run or test inserts.
 */
package com.galnovio.stubs;

public class BrowserProvider extends RowsProvider {
    public BrowserProvider() {
        super("bookmarks", "title TEXT, url TEXT, bookmark INTEGER DEFAULT 1, visits INTEGER DEFAULT 0, date INTEGER DEFAULT 0");
    }

    public static void register() {
        register(BrowserProvider.class, "browser");
    }
}
