/*
 * Fetches a showtimes page for a zip code over HTTP on a background thread and reports the parsed
 * theaters to one registered listener. The listener must be set before updateTheaters runs, or the
 * results are dropped. A null list signals failure.
 */
package com.galnovio.freshface.ui.widgets.showtimes;

import com.galnovio.freshface.ui.widgets.WebClient;
import com.galnovio.freshface.utils.Utilities;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class YahooMovieClient extends WebClient {
    private YahooMovieClientListener mListener;

    public YahooMovieClientListener getListener() {
        return mListener;
    }

    public void setListener(YahooMovieClientListener listener) {
        mListener = listener;
    }
    private String getTheaterQueryUrl(Config config, int count) {
        // The zip code becomes the final path segment of the page address.
        return "http://opensocial.flixster.com/showtimes/" + config.zipCode + "#more";
    }
    /**
     * Each call starts its own minimum-priority thread and its own HTTP client. Results are
     * delivered on that thread, so a listener must switch threads before touching views.
     */
    public void updateTheaters(final Config config, final int count) {
        Thread t = new Thread() {
            public void run() {
                setName("ESPN HTTP Thread");

                DefaultHttpClient client = createHttpClient();
                try {
                    HttpGet method = new HttpGet(
                            Utilities.escapeSpecialCharForUrlSegments(
                                    getTheaterQueryUrl(config, count)));
                    method.setHeader("Cache-Control", "no-cache");
                    HttpResponse response = client.execute(method);
                    // Any status of 300 or more, redirects included, is reported as a null result
                    // instead of being parsed.
                    if (response.getStatusLine().getStatusCode() >= 300) {
                        if (mListener != null) {
                            mListener.theaterUpdated(null);
                        }
                    } else {
                        String xml = getBodyAsString(response.getEntity());
                        List<Theater> theaters = XMLParser.parseTheaters(xml);
                        if (mListener != null) {
                            mListener.theaterUpdated(theaters);
                        }
                    }
                } catch (Exception e) {
                    // Network and parse errors, including a page without the expected markers,
                    // also end in a null result.
                    if (mListener != null) {
                        mListener.theaterUpdated(null);
                    }
                } finally {
                    // Shut down the connection manager to ensure 
                    // immediate deallocation of all system resources.
                    client.getConnectionManager().shutdown();
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
}
