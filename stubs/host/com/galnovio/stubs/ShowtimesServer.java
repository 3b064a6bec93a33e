/*
 * Stand-in: the showtimes service the showtimes widget asks (YahooMovieClient), http://opensocial.flixster.com/showtimes/<zip>.
 * Answers with the HTML page the widget's XMLParser reads: one <div class="theater"> per theater near the zip code
 * (name, "address|phone", then each movie's title and showtimes), followed by the page's <div class="links clearfix">.
 * Built from the theaters in stubs/data/showtimes/*.txt (read at every request; setDataDir points elsewhere); a zip
 * code with no theater gets a page with no theater in it.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public final class ShowtimesServer {
    public static final String HOST = "opensocial.flixster.com";
    private static volatile Path sData = Paths.get("stubs/data/showtimes");

    private ShowtimesServer() {}

    public static void start() throws IOException {
        StubServer.route(80, HOST, "/showtimes/", ShowtimesServer::showtimes);
    }

    /** Serves the theaters of the *.txt files in this directory. */
    public static void setDataDir(Path dir) {
        sData = dir;
    }

    private static void showtimes(HttpExchange ex) throws IOException {
        String zip = ex.getRequestURI().getPath().substring("/showtimes/".length());
        if (zip.indexOf('#') >= 0) zip = zip.substring(0, zip.indexOf('#'));
        StringBuilder html = new StringBuilder("<html><head><title>Showtimes near ").append(esc(zip))
                .append("</title></head><body>\n");
        File[] files = sData.toFile().listFiles((dir, name) -> name.endsWith(".txt"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    if (line.trim().isEmpty() || line.startsWith("#")) continue;
                    String[] t = line.split(";", -1);
                    if (!t[0].equals(zip)) continue;
                    html.append("<div class=\"theater\"><h2>").append(esc(t[1])).append("</h2><p>").append(esc(t[2]))
                            .append('|').append(esc(t[3])).append("</p>\n");
                    for (String movie : t[4].isEmpty() ? new String[0] : t[4].split("\\|")) {
                        String[] m = movie.split("=", 2);
                        html.append("  <h3>").append(esc(m[0])).append("</h3><p>")
                                .append(esc(m[1]).replace(" ", "&nbsp; ")).append("</p>\n");
                    }
                    html.append("</div>\n");
                }
            }
        }
        html.append("<div class=\"links clearfix\"><a href=\"#more\">more</a></div>\n</body></html>\n");
        StubServer.send(ex, 200, "text/html; charset=utf-8", html.toString());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
