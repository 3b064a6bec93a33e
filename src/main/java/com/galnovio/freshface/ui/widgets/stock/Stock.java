/*
 * Plain holder filled by StockClient.parseStocks; AddRemoveStock puts these objects straight into
 * its selection dialog.
 */
package com.galnovio.freshface.ui.widgets.stock;

/**
 * One symbol search result.
 */
public class Stock {

    public String symbol;
    public String name;
    public String exchange;

    /**
     * The text shown in the list to choose from, e.g. "AAPL - Apple Inc. (NASDAQ)".
     */
    public String toString() {
        return symbol + " - " + name + " (" + exchange + ")";
    }
}
