/*
 * Carries one quote as parsed by StockClient and as cached by StockDBUtil. onAddToDatabase and
 * getQuote use the field names as column names.
 */
package com.galnovio.freshface.ui.widgets.stock;

import android.content.ContentValues;

/**
 * One symbol's quote as the quote server gives it. All fields are text; timeStamp is epoch
 * milliseconds and changePercent a number without '%'.
 */
public class Quote {

    public String symbol;
    public String name;
    public String exchange;
    /**
     * Kept as text here; any conversion is up to the reader.
     */
    public String timeStamp;
    public String price;
    public String change;
    public String changePercent;
    public String open;
    public String high;
    public String low;
    public String volume;
    public String marketCap;
    public String peratio;
    public String dividendYield;
    public String link;

    /**
     * Writes all fields, nulls included, and never an _id, so the row's key is left to the
     * provider.
     */
    public void onAddToDatabase(ContentValues cv) {
        cv.put("symbol", symbol);
        cv.put("name", name);
        cv.put("exchange", exchange);
        cv.put("timeStamp", timeStamp);
        cv.put("price", price);
        cv.put("change", change);
        cv.put("changePercent", changePercent);
        cv.put("open", open);
        cv.put("high", high);
        cv.put("low", low);
        cv.put("volume", volume);
        cv.put("marketCap", marketCap);
        cv.put("peratio", peratio);
        cv.put("dividendYield", dividendYield);
        cv.put("link", link);
    }
}
