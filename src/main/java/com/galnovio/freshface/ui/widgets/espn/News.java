/*
 * Holds one headline and its link, and copies both into ContentValues for storage.
 */
package com.galnovio.freshface.ui.widgets.espn;

import android.content.ContentValues;

public class News {

    public String headline;
    public String link;

    public void onAddToDatabase(ContentValues values) {
        values.put("headline", headline);
        values.put("link", link);
    }
    
}
