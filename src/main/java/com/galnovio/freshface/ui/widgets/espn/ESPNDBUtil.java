/*
 * Static helpers that read and write scores widget data through ESPNProvider's content URIs: one
 * configuration row per instance, plus news and score rows, all keyed by instanceId. Configs are
 * written through Config.onAddToDatabase and read back by column position. News and scores are
 * replaced as a whole set per instance and returned as lists, with null meaning none. A typical
 * cycle is getConfig or insertConfig, then updateNews and updateScores with fetched lists, then
 * getNewsList and getScoreList for display.
 */
package com.galnovio.freshface.ui.widgets.espn;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.freshface.utils.PrefUtil;

import java.util.ArrayList;
import java.util.List;

public class ESPNDBUtil {

    /**
     * Returns a config built from the first row for the instance, or null when no row matches.
     * Columns are read by position, so the projection order must stay in step with the indexes
     * used below.
     */
    public static Config getConfig(Context ctx, int id) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(ESPNProvider.CONFIG_CONTENT_URI, new String[] {
                "_id",
                "instanceId",
                "league",
                "currentPanel",
                "bgcolor",
                "textColor",
                "height",
                "lastUpdateTime",
                "autoReload",
                "autoReloadInterval",
        },
        "instanceId=?",
        new String[] { String.valueOf(id) },
        null
        );

        Config info = null;

        try {
            if (c.moveToFirst()) {
                info = new Config();
                info.id = c.getInt(0);
                info.instanceId = c.getInt(1);
                info.league = c.getString(2);
                info.panel = c.getInt(3);
                info.bgColor = c.getInt(4);
                info.textColor = c.getInt(5);
                info.height = c.getInt(6);
                info.lastUpdateTime = c.getLong(7);
                // Stored as an integer; only 1 counts as true.
                info.autoReload = c.getInt(8) == 1;
                info.autoReloadInterval = c.getInt(9);

                // Heights outside 1..4, such as a stored 0 or 5, are replaced with the default.
                if (info.height <= 0 || info.height > 4) {
                    info.height = PrefUtil.getDefaultESPNWidgetHeight();
                }
            }
        } catch (IllegalArgumentException e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return info;
    }

    /**
     * Writes every field, including _id when the config already has one.
     */
    public static void insertConfig(Context ctx, Config info) {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues cv = new ContentValues();
        info.onAddToDatabase(cv);

        cr.insert(ESPNProvider.CONFIG_CONTENT_URI, cv);
    }

    /**
     * Updates the row for info.instanceId without touching its _id, since that column is removed
     * first. saveConfig differs only by also writing _id when it is set.
     */
    public static void restoreConfig(Context ctx, Config info) {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues cv = new ContentValues();
        info.onAddToDatabase(cv);
        cv.remove("_id");

        cr.update(ESPNProvider.CONFIG_CONTENT_URI,
                cv,
                "instanceId=?",
                new String[] { String.valueOf(info.instanceId) });
    }

    /**
     * Matches by instanceId, so no row is created when the instance has none.
     */
    public static void saveConfig(Context ctx, Config info) {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues cv = new ContentValues();

        info.onAddToDatabase(cv);

        cr.update(ESPNProvider.CONFIG_CONTENT_URI,
                cv,
                "instanceId=?",
                new String[] { String.valueOf(info.instanceId) });
    }

    public static void deleteConfig(Context ctx, int id) {
        ContentResolver cr = ctx.getContentResolver();
        cr.delete(ESPNProvider.CONFIG_CONTENT_URI,
                "instanceId=?",
                new String[] {String.valueOf(id) });
    }

    /**
     * True only when the provider reports inserting exactly as many rows as were given.
     */
    public static boolean insertAll(Context ctx, ContentValues[] values) {
        ContentResolver cr = ctx.getContentResolver();
        return cr.bulkInsert(ESPNProvider.CONFIG_CONTENT_URI, values) == values.length;
    }

    /**
     * Deletes every config row; any non-negative count, including zero, counts as success.
     */
    public static boolean deleteAll(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();

        return cr.delete(ESPNProvider.CONFIG_CONTENT_URI,
                null,
                null) >= 0;
    }

    public static void updateNews(Context ctx, List<News> newsList, Config config) {
        // A null or empty list leaves the stored news untouched, so a failed fetch (reported as
        // null) keeps the previous headlines.
        if (newsList == null || newsList.isEmpty()) {
            return;
        }

        ContentResolver cr = ctx.getContentResolver();

        // Old rows for the instance are removed before the new ones are inserted, so the stored
        // set is replaced, not merged.
        cr.delete(ESPNProvider.NEWS_CONTENT_URI, "instanceId=?",
                new String[] { String.valueOf(config.instanceId) });

        int size = newsList.size();
        ContentValues[] valuesArray = new ContentValues[size];
        News news;
        for (int i = 0; i < size; i++) {
            news = newsList.get(i);
            valuesArray[i] = new ContentValues();
            news.onAddToDatabase(valuesArray[i]);
            // instanceId is added after onAddToDatabase, so it overrides any value that method put
            // under the same key.
            valuesArray[i].put("instanceId", config.instanceId);
        }

        cr.bulkInsert(ESPNProvider.NEWS_CONTENT_URI, valuesArray);
    }

    public static void deleteNews(Context ctx, Config config) {
        ContentResolver cr = ctx.getContentResolver();

        cr.delete(
                ESPNProvider.NEWS_CONTENT_URI,
                "instanceId=?",
                new String[] { String.valueOf(config.instanceId) }
        );
    }

    public static void deleteScores(Context ctx, Config config) {
        ContentResolver cr = ctx.getContentResolver();

        cr.delete(
                ESPNProvider.SCORE_CONTENT_URI,
                "instanceId=?",
                new String[] { String.valueOf(config.instanceId) }
        );
    }

    /**
     * Same replace-the-set rules as updateNews: a null or empty list keeps the old scores, and
     * otherwise the instance's rows are deleted and then re-inserted.
     */
    public static void updateScores(Context ctx, List<Score> scoreList, Config config) {
        if (scoreList == null || scoreList.isEmpty()) {
            return;
        }

        ContentResolver cr = ctx.getContentResolver();

        cr.delete(ESPNProvider.SCORE_CONTENT_URI, "instanceId=?",
                new String[] { String.valueOf(config.instanceId) });

        int size = scoreList.size();
        ContentValues[] valuesArray = new ContentValues[size];
        Score score;
        for (int i = 0; i < size; i++) {
            score = scoreList.get(i);
            valuesArray[i] = new ContentValues();
            score.onAddToDatabase(valuesArray[i]);
            valuesArray[i].put("instanceId", config.instanceId);
        }

        cr.bulkInsert(ESPNProvider.SCORE_CONTENT_URI, valuesArray);
    }

    /**
     * Rows missing a headline or a link are skipped. An empty result comes back as null, not as an
     * empty list.
     */
    public static List<News> getNewsList(Context ctx, Config config) {

        List<News> newsList = new ArrayList<News>();
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(ESPNProvider.NEWS_CONTENT_URI,
                null,
                "instanceId=?",
                new String [] { String.valueOf(config.instanceId) },
                null
        );

        try {
            if (c.moveToFirst()) {
                // Column indexes are looked up once before the loop. A missing column throws, the
                // exception is caught, and the result is null because nothing was collected.
                int headlineIndex = c.getColumnIndexOrThrow("headline");
                int linkIndex = c.getColumnIndexOrThrow("link");

                do {
                    News news = new News();
                    news.headline = c.getString(headlineIndex);
                    news.link = c.getString(linkIndex);

                    if (!TextUtils.isEmpty(news.headline)){
                        if (!TextUtils.isEmpty(news.link)){
                            newsList.add(news);
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (IllegalArgumentException e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return newsList.isEmpty() ? null : newsList;
    }

    /**
     * Unlike news, every row is kept even when some fields are empty. A missing column is caught
     * the same way, and an empty result is null.
     */
    public static List<Score> getScoreList(Context ctx, Config config) {

        List<Score> scoreList = new ArrayList<Score>();
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(ESPNProvider.SCORE_CONTENT_URI,
                null,
                "instanceId=?",
                new String[] { String.valueOf(config.instanceId) },
                null
        );

        try {
            if (c.moveToFirst()) {
                int gameIdIndex = c.getColumnIndexOrThrow("gameId");
                int homeTeamIndex = c.getColumnIndexOrThrow("homeTeam");
                int homeScoreIndex = c.getColumnIndexOrThrow("homeScore");
                int awayTeamIndex = c.getColumnIndexOrThrow("awayTeam");
                int awayScoreIndex = c.getColumnIndexOrThrow("awayScore");
                int statusIdIndex = c.getColumnIndexOrThrow("statusId");
                int statusIndex = c.getColumnIndexOrThrow("status");
                int statusLineIndex = c.getColumnIndexOrThrow("statusLine");

                do {

                    Score score = new Score();
                    score.gameId = c.getString(gameIdIndex);
                    score.homeTeam = c.getString(homeTeamIndex);
                    score.homeScore = c.getString(homeScoreIndex);
                    score.awayTeam = c.getString(awayTeamIndex);
                    score.awayScore = c.getString(awayScoreIndex);
                    score.statusId = c.getString(statusIdIndex);
                    score.status = c.getString(statusIndex);
                    score.statusLine = c.getString(statusLineIndex);
                    scoreList.add(score);

                } while (c.moveToNext());
            }
        } catch (IllegalArgumentException e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return scoreList.isEmpty() ? null : scoreList;
    }
}
