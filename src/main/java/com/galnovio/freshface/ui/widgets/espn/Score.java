/*
 * Holds one game's teams, scores, status fields and link as strings, and copies each one into
 * ContentValues under its own field name for storage.
 */
package com.galnovio.freshface.ui.widgets.espn;

import android.content.ContentValues;

public class Score {
    
    public String gameId;
    public String link;
    public String homeTeam;
    public String awayTeam;
    public String status;
    /**
     * Kept as text; ScoreAdapter parses it and hides both scores when it equals 1.
     */
    public String statusId;
    public String statusLine;
    public String homeScore;
    public String awayScore;
    
    public void onAddToDatabase(ContentValues values) {
        
        values.put("gameId", gameId);
        values.put("link", link);
        values.put("homeTeam", homeTeam);
        values.put("homeScore", homeScore);
        values.put("awayScore", awayScore);
        values.put("awayTeam", awayTeam);
        values.put("status", status);
        values.put("statusId", statusId);
        values.put("statusLine", statusLine);
    }

}
