/*
 * Fetches a league's news feed and then its score feed on a low-priority background thread, parses
 * both XML bodies, and reports once through the listener. An HTTP status of 300 or more on either
 * request, a league with no score URL, or any thrown exception is reported as two nulls. The
 * listener runs on the background thread, so it must pass any UI work to the main thread itself.
 */
package com.galnovio.freshface.ui.widgets.espn;

import com.galnovio.freshface.ui.widgets.WebClient;
import com.galnovio.freshface.utils.Utilities;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ESPNClient extends WebClient {

    private ESPNClientListener mListener;

    public ESPNClientListener getListener() {
        return mListener;
    }

    public void setListener(ESPNClientListener listener) {
        mListener = listener;
    }

    /**
     * The league is appended as a query value; the caller escapes the whole URL.
     */
    private String getNewsUrl(Config config) {
        return "http://wu.apple.com/espn/bottomline/xml/news?news=" + config.league;
    }

    /**
     * Index -1 means the league has no score feed, and the caller reports that as a failure.
     */
    private String getScoreUrl(Config config) {
        int index = ESPNView.indexOfLeague(config);
        return index != -1 ? ESPNView.SCORE_URLS[index] : null;
    }

    /**
     * Returns at once; the listener is called later from the started thread.
     */
    public void updateNewsAndScores(final Config config) {
        Thread t = new Thread() {
            @Override
            public void run() {
                setName("ESPN HTTP Thread");

                DefaultHttpClient client = createHttpClient();
                try {
                    HttpGet method = new HttpGet(Utilities.escapeSpecialCharForUrlSegments(getNewsUrl(config)));
                    method.setHeader("Cache-Control", "no-cache");

                    HttpResponse response = client.execute(method);

                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode >= 300) {
                        if (mListener != null) {
                            mListener.newsAndScoresUpdated(null, null);
                        }
                        return;
                    }

                    String xml = getBodyAsString(response.getEntity());
                    List<News> newsLt = XMLParser.parseNewsList(xml, config.league);

                    String url = getScoreUrl(config);
                    // A missing score URL discards the news already parsed and reports nulls.
                    if (url == null) {
                        if (mListener != null) {
                            mListener.newsAndScoresUpdated(null, null);
                        }
                    } else {
                        // The same request object is reused for the second fetch, so it keeps the
                        // no-cache header.
                        method.setURI(URI.create(Utilities.escapeSpecialCharForUrlSegments(url)));
                        response = client.execute(method);
                        if (response.getStatusLine().getStatusCode() >= 300) {
                            if (mListener != null) {
                                mListener.newsAndScoresUpdated(null, null);
                            }
                            return;
                        }
                        List<Score> scoreLt = XMLParser.parseScoreList(getBodyAsString(response.getEntity()));

                        if (mListener != null) {
                            mListener.newsAndScoresUpdated(newsLt, scoreLt);
                        }
                    }
                } catch (Exception e) {
                    if (mListener != null) {
                        mListener.newsAndScoresUpdated(null, null);
                    }
                } finally {
                    // Runs on every exit, including the early returns, so the client's connections
                    // are shut down.
                    client.getConnectionManager().shutdown();
                }
            }
        };

        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
}
