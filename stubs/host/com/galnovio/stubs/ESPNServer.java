/*
 * Stand-in: the sports feeds the ESPN widget reads from wu.apple.com (ESPNClient, ESPNView.SCORE_URLS):
 *   GET /espn/bottomline/xml/news?news=<league>  -> <Generator><Session><Group groupId=league><Node><Headline/><URL/>...
 *   GET /<league>/bottomline/xml/scores          -> <SCORES><GAME><GAMEID/><URL/><AWAY/><HOME/><STATUSID/><STATUS/><STATUSLINE/>...
 * Built on each request from the data files <dataDir>/espn/news/<league>.txt (headline TAB url) and
 * <dataDir>/espn/scores/<league>.txt (gameId TAB url TAB awayTeam TAB awayScore TAB homeTeam TAB homeScore TAB statusId
 * TAB status TAB statusline parts joined by |). Lines starting with # are comments. A league without a file answers 404.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registers one news route, and one scores route for each of the eight leagues, with StubServer on
 * port 80 of HOST. news takes the league from the news query parameter, and scores takes it from
 * the first path segment. Both then read that league's file afresh through read and build the XML
 * by appending rows. Each value passes through esc, and col turns a missing column into an empty
 * string.
 */
public final class ESPNServer {
    static final String HOST = "wu.apple.com";
    private static final String[] LEAGUES = { "mlb", "nba", "wnba", "ncb", "ncw", "nfl", "ncf", "nhl" };
    private static final String XML = "text/xml; charset=utf-8";

    private static volatile Path sDataDir = Paths.get(System.getProperty("stubs.data", "stubs/data"), "espn");

    private ESPNServer() {}

    public static void start() throws IOException {
        StubServer.route(80, HOST, "/espn/bottomline/xml/news", ESPNServer::news);
        for (String league : LEAGUES) {
            StubServer.route(80, HOST, "/" + league + "/bottomline/xml/scores", ESPNServer::scores);
        }
    }

    /** Serves from dir (holding news/ and scores/) instead of stubs/data/espn, e.g. a test's copy it edits. */
    public static void setDataDir(Path dir) {
        sDataDir = dir;
    }

    public static Path getDataDir() {
        return sDataDir;
    }

    private static void news(HttpExchange ex) throws IOException {
        String league = null;
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("news=")) league = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        List<String[]> rows = league == null ? null : read("news", league);
        if (rows == null) {
            StubServer.send(ex, 404, "text/plain", "no news for " + league);
            return;
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Generator><Session>\n");
        b.append("<Group groupId=\"").append(esc(league)).append("\">\n");
        for (String[] r : rows) {
            b.append("<Node><Headline>").append(esc(col(r, 0))).append("</Headline><URL>").append(esc(col(r, 1)))
                    .append("</URL></Node>\n");
        }
        b.append("</Group>\n</Session></Generator>\n");
        StubServer.send(ex, 200, XML, b.toString());
    }

    private static void scores(HttpExchange ex) throws IOException {
        String league = ex.getRequestURI().getPath().split("/")[1];
        List<String[]> rows = read("scores", league);
        if (rows == null) {
            StubServer.send(ex, 404, "text/plain", "no scores for " + league);
            return;
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SCORES>\n");
        for (String[] r : rows) {
            b.append("<GAME><GAMEID>").append(esc(col(r, 0))).append("</GAMEID><URL>").append(esc(col(r, 1))).append("</URL>");
            b.append("<AWAY><TEAM>").append(esc(col(r, 2))).append("</TEAM><SCORE>").append(esc(col(r, 3))).append("</SCORE></AWAY>");
            b.append("<HOME><TEAM>").append(esc(col(r, 4))).append("</TEAM><SCORE>").append(esc(col(r, 5))).append("</SCORE></HOME>");
            b.append("<STATUSID>").append(esc(col(r, 6))).append("</STATUSID><STATUS>").append(esc(col(r, 7))).append("</STATUS>");
            b.append("<STATUSLINE>");
            if (!col(r, 8).isEmpty()) {
                for (String d : col(r, 8).split("\\|")) b.append("<DATA>").append(esc(d)).append("</DATA>");
            }
            b.append("</STATUSLINE></GAME>\n");
        }
        b.append("</SCORES>\n");
        StubServer.send(ex, 200, XML, b.toString());
    }

    /** The league's rows (tab-separated columns), or null when it has no file. */
    private static List<String[]> read(String kind, String league) throws IOException {
        Path file = sDataDir.resolve(kind).resolve(league.toLowerCase(Locale.ROOT) + ".txt");
        if (league.contains("/") || !Files.isRegularFile(file)) return null;
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            rows.add(line.split("\t", -1));
        }
        return rows;
    }

    private static String col(String[] r, int i) {
        return i < r.length ? r[i] : "";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
