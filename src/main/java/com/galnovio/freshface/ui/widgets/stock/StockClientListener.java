/*
 * Implemented by whoever calls StockClient; while set as its listener, each finished request is
 * reported to the matching method.
 */
package com.galnovio.freshface.ui.widgets.stock;

import java.util.List;

/**
 * Both callbacks run on StockClient's HTTP thread. A null list means the request or parsing
 * failed.
 */
public interface StockClientListener {

    public void quoteUpdated(List<Quote> quotes);

    public void stockUpdated(List<Stock> stocks);
}
