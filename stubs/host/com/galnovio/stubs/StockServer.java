/*
 * Stand-in: the stock widget's quote server (host stock.freshface.test, port 80), which can't be had.
 * Answers /stock/quotes?symbols=A,B (XML quotes), /stock/search?q=word (XML symbol search) and /stock/view?s=A
 * (an HTML page for "View in browser"), all computed from the symbols data file, read anew on each request:
 * stubs/data/stock/symbols.tsv, or the file the system property stubs.stock.data names.
 * Change and change percent come from price and previous close; the timestamp is the file's modification time.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StockServer {
    public static final String HOST = "stock.freshface.test";

    private StockServer() {}

    public static void start() throws IOException {
        StubServer.route(80, HOST, "/stock/quotes", ex -> answer(ex, StockServer::quotes));
        StubServer.route(80, HOST, "/stock/search", ex -> answer(ex, StockServer::search));
        StubServer.route(80, HOST, "/stock/view", ex -> answer(ex, StockServer::view));
    }

    private interface Page {
        void handle(HttpExchange ex) throws IOException;
    }

    /** Without its data file the server is out of service: 503. */
    private static void answer(HttpExchange ex, Page page) throws IOException {
        if (!Files.exists(dataFile())) {
            StubServer.send(ex, 503, "text/plain", "quotes unavailable");
        } else {
            page.handle(ex);
        }
    }

    static Path dataFile() {
        return Paths.get(System.getProperty("stubs.stock.data", "stubs/data/stock/symbols.tsv"));
    }

    /** Rows of the data file keyed by upper-case symbol, in file order. */
    private static Map<String, String[]> load() throws IOException {
        Map<String, String[]> rows = new LinkedHashMap<>();
        for (String line : Files.readAllLines(dataFile(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            String[] row = new String[12];
            for (int i = 0; i < row.length; i++) row[i] = i < f.length ? f[i].trim() : "";
            rows.put(row[0].toUpperCase(Locale.ROOT), row);
        }
        return rows;
    }

    private static Map<String, String> params(HttpExchange ex) {
        Map<String, String> p = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return p;
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void quotes(HttpExchange ex) throws IOException {
        Map<String, String[]> rows = load();
        long time = Files.getLastModifiedTime(dataFile()).toMillis();
        List<String[]> found = new ArrayList<>();
        String symbols = params(ex).getOrDefault("symbols", "");
        for (String s : symbols.split(",")) {
            String[] row = rows.get(s.trim().toUpperCase(Locale.ROOT));
            if (row != null) found.add(row);
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response><result type=\"getquotes\"><list count=\"")
                .append(found.size()).append("\">");
        for (String[] r : found) {
            BigDecimal prev = new BigDecimal(r[3]), price = new BigDecimal(r[4]);
            BigDecimal change = price.subtract(prev);
            BigDecimal percent = change.multiply(BigDecimal.valueOf(100)).divide(prev, 2, RoundingMode.HALF_UP);
            b.append("<quote>")
                    .append("<symbol>").append(esc(r[0])).append("</symbol>")
                    .append("<name>").append(esc(r[1])).append("</name>")
                    .append("<exchange>").append(esc(r[2])).append("</exchange>")
                    .append("<timestamp>").append(time).append("</timestamp>")
                    .append("<price>").append(r[4]).append("</price>")
                    .append("<change>").append(change.signum() >= 0 ? "+" : "").append(change.toPlainString()).append("</change>")
                    .append("<changepercent>").append(percent.toPlainString()).append("</changepercent>")
                    .append("<open>").append(r[5]).append("</open>")
                    .append("<high>").append(r[6]).append("</high>")
                    .append("<low>").append(r[7]).append("</low>")
                    .append("<volume>").append(r[8]).append("</volume>")
                    .append("<marketcap>").append(esc(r[9])).append("</marketcap>")
                    .append("<peratio>").append(esc(r[10])).append("</peratio>")
                    .append("<dividendyield>").append(esc(r[11])).append("</dividendyield>")
                    .append("<link>http://").append(HOST).append("/stock/view?s=")
                    .append(URLEncoder.encode(r[0], StandardCharsets.UTF_8)).append("</link>")
                    .append("</quote>");
        }
        b.append("</list></result></response>");
        StubServer.send(ex, 200, "text/xml; charset=utf-8", b.toString());
    }

    /** Symbols whose symbol or name contains the keyword, ignoring case; an empty keyword finds nothing. */
    private static void search(HttpExchange ex) throws IOException {
        String q = params(ex).getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response><result type=\"getsymbol\"><list>");
        if (!q.isEmpty()) {
            for (String[] r : load().values()) {
                if (r[0].toLowerCase(Locale.ROOT).contains(q) || r[1].toLowerCase(Locale.ROOT).contains(q)) {
                    b.append("<stock><symbol>").append(esc(r[0])).append("</symbol><name>").append(esc(r[1]))
                            .append("</name><exchange>").append(esc(r[2])).append("</exchange></stock>");
                }
            }
        }
        b.append("</list></result></response>");
        StubServer.send(ex, 200, "text/xml; charset=utf-8", b.toString());
    }

    private static void view(HttpExchange ex) throws IOException {
        String[] r = load().get(params(ex).getOrDefault("s", "").toUpperCase(Locale.ROOT));
        if (r == null) {
            StubServer.send(ex, 404, "text/plain", "no such symbol");
            return;
        }
        StubServer.send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>" + esc(r[1]) + " (" + esc(r[0]) + ")</h1><p>"
                + esc(r[2]) + ": " + r[4] + "</p></body></html>");
    }
}
