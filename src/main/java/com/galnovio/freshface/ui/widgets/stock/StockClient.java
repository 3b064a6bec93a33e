/*
 * Each public request method starts a new low-priority thread that sends one GET to HOST, reads
 * the whole body, parses the XML into model objects and hands the list, or null on failure, to the
 * current listener. Threads never share an HTTP client: each creates one through WebClient and
 * shuts its connection manager down when done. The listener field is the only state shared with
 * callers. Clearing it drops results not yet reported, which is how callers cancel.
 */
package com.galnovio.freshface.ui.widgets.stock;

import com.galnovio.freshface.ui.widgets.WebClient;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fetches quotes and symbol searches from the quote server on a background thread and reports
 * each result through the listener.
 */
public class StockClient extends WebClient {

    /**
     * Base of both request URLs, quotes and search.
     */
    private static final String HOST = "http://stock.freshface.test";

    public StockClient() {
    }

    /**
     * Read by the worker thread only when it reports, so replacing it while a request runs changes
     * who gets that result.
     */
    private StockClientListener mListener;

    public StockClientListener getListener() {
        return mListener;
    }

    public void setListener(StockClientListener listener) {
        this.mListener = listener;
    }

    /**
     * Returns at once. quoteUpdated runs on the new low-priority thread and gets null for any
     * status of 300 or above or any exception.
     */
    public void updateQuotes(final Config config) {
        // Every call gets its own thread; overlapping calls run side by side with no ordering
        // between their results.
        Thread t = new Thread() {
            public void run() {
                setName("StockView HTTP Thread");
                DefaultHttpClient httpClient = createHttpClient();
                try {
                    HttpGet method = new HttpGet(getQuotesUrl(config));
                    HttpResponse httpResponse = httpClient.execute(method);
                    // A final status of 300 or more, e.g. 404 or 500, reports null without reading
                    // the body.
                    if (httpResponse.getStatusLine().getStatusCode() >= 300) {
                        if (mListener != null) {
                            mListener.quoteUpdated(null);
                        }
                    } else {
                        String body = getBodyAsString(httpResponse.getEntity());
                        List<Quote> quotes = parseQuotes(body);
                        if (mListener != null) {
                            mListener.quoteUpdated(quotes);
                        }
                    }
                } catch (Exception exp) {
                    if (mListener != null) {
                        mListener.quoteUpdated(null);
                    }
                } finally {
                    // Runs after the listener call, so the callback's work finishes before the
                    // connections close.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Same flow as updateQuotes but for a symbol search; stockUpdated gets the matches, an empty
     * list when none.
     */
    public Thread updateStocks(final String keyword) {
        Thread t = new Thread() {
            public void run() {
                setName("StockView HTTP Thread");
                DefaultHttpClient httpClient = createHttpClient();
                try {
                    // The keyword is URL-encoded, so a search for "dow jones" requests
                    // q=dow+jones.
                    HttpGet method = new HttpGet(HOST + "/stock/search?q="
                            + URLEncoder.encode(keyword, "UTF-8"));
                    HttpResponse httpResponse = httpClient.execute(method);
                    if (httpResponse.getStatusLine().getStatusCode() >= 300) {
                        if (mListener != null) {
                            mListener.stockUpdated(null);
                        }
                    } else {
                        String body = getBodyAsString(httpResponse.getEntity());
                        List<Stock> stocks = parseStocks(body);
                        if (mListener != null) {
                            mListener.stockUpdated(stocks);
                        }
                    }
                } catch (Exception exp) {
                    if (mListener != null) {
                        mListener.stockUpdated(null);
                    }
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

        // Returned so a caller can wait on or interrupt the search; AddRemoveStock ignores it.
        return t;
    }

    /**
     * Symbols are URL-encoded one by one ("^DJI" gives "%5EDJI") and joined with commas.
     */
    private String getQuotesUrl(Config config) throws Exception {
        StringBuilder buf = new StringBuilder(HOST).append("/stock/quotes?symbols=");
        // With no symbols the URL ends at "symbols=".
        if (config.symbols != null) {
            for (int i = 0; i < config.symbols.size(); i++) {
                // A comma goes before every symbol but the first, so ["^DJI", "AAPL"] gives
                // "%5EDJI,AAPL".
                if (i > 0) {
                    buf.append(',');
                }
                buf.append(URLEncoder.encode(config.symbols.get(i), "UTF-8"));
            }
        }
        return buf.toString();
    }

    /**
     * Reads every quote element of a response whose root is "response"; unknown elements are
     * skipped.
     */
    private static List<Quote> parseQuotes(String xmlContent) throws Exception {
        XmlPullParser parser = newParser(xmlContent);
        List<Quote> quotes = new ArrayList<Quote>();
        // Non-null only between a quote start tag and its end tag; child tags met outside a quote
        // are not read.
        Quote quote = null;
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("quote".equals(tag)) {
                    quote = new Quote();
                } else if (quote != null) {
                    // nextText moves to the child's end tag; a child holding elements of its own
                    // throws, which fails the whole parse and reports null.
                    String text = parser.nextText().trim();
                    // Tag names must match exactly, in lower case.
                    if ("symbol".equals(tag)) quote.symbol = text;
                    else if ("name".equals(tag)) quote.name = text;
                    else if ("exchange".equals(tag)) quote.exchange = text;
                    else if ("timestamp".equals(tag)) quote.timeStamp = text;
                    else if ("price".equals(tag)) quote.price = text;
                    else if ("change".equals(tag)) quote.change = text;
                    else if ("changepercent".equals(tag)) quote.changePercent = text;
                    else if ("open".equals(tag)) quote.open = text;
                    else if ("high".equals(tag)) quote.high = text;
                    else if ("low".equals(tag)) quote.low = text;
                    else if ("volume".equals(tag)) quote.volume = text;
                    else if ("marketcap".equals(tag)) quote.marketCap = text;
                    else if ("peratio".equals(tag)) quote.peratio = text;
                    else if ("dividendyield".equals(tag)) quote.dividendYield = text;
                    else if ("link".equals(tag)) quote.link = text;
                }
            } else if (type == XmlPullParser.END_TAG && "quote".equals(parser.getName())) {
                // Each quote enters the list at its end tag, in document order.
                quotes.add(quote);
                quote = null;
            }
        }
        return quotes;
    }

    /**
     * Same walk as parseQuotes over stock elements, reading only symbol, name and exchange; other
     * children are read and discarded.
     */
    private static List<Stock> parseStocks(String xmlContent) throws Exception {
        XmlPullParser parser = newParser(xmlContent);
        List<Stock> stocks = new ArrayList<Stock>();
        Stock stock = null;
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("stock".equals(tag)) {
                    stock = new Stock();
                } else if (stock != null) {
                    String text = parser.nextText().trim();
                    if ("symbol".equals(tag)) stock.symbol = text;
                    else if ("name".equals(tag)) stock.name = text;
                    else if ("exchange".equals(tag)) stock.exchange = text;
                }
            } else if (type == XmlPullParser.END_TAG && "stock".equals(parser.getName())) {
                stocks.add(stock);
                stock = null;
            }
        }
        return stocks;
    }

    /**
     * The parser stands inside the root element, which must be "response".
     */
    private static XmlPullParser newParser(String xmlContent) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xmlContent));
        // nextTag skips the XML declaration and whitespace to the first tag. require then throws
        // unless that tag is a start tag named response in the empty namespace, and the caller
        // turns this into a null result.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "", "response");
        return parser;
    }
}
