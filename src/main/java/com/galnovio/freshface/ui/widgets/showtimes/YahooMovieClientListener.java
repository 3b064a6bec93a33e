package com.galnovio.freshface.ui.widgets.showtimes;

import java.util.List;

/**
 * Interface callback for callers to receive results
 * from the YahooMovieClient.
 */
public interface YahooMovieClientListener {
    /**
     * Called on the client's worker thread, not the UI thread. A null list means the request or
     * parse failed.
     */
    public void theaterUpdated(List<Theater> theaters);
}
