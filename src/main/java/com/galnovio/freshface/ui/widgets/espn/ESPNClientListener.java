/*
 * Callback for parsed news and scores, or two nulls on failure.
 */
package com.galnovio.freshface.ui.widgets.espn;

import java.util.List;

public interface ESPNClientListener {
    void newsAndScoresUpdated(List<News> newsList, List<Score> scores);
}
