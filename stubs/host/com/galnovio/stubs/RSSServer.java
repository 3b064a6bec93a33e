/*
 * Stand-in: the web servers behind the RSS reader's feeds (the links in R.raw.default_rss and feeds a user adds).
 * A static file server: GET http://<host><path> answers the file <dataDir>/rss/<host><path> as text/xml (UTF-8),
 * or 404 when there is no such file. Each directory under <dataDir>/rss is a host name served on port 80; the hosts
 * are mapped to 127.0.0.1 in stubs/hosts.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class RSSServer {
    private static final Path DATA_DIR = Paths.get(System.getProperty("stubs.data", "stubs/data"), "rss")
            .toAbsolutePath().normalize();

    private RSSServer() {}

    public static void start() throws IOException {
        try (DirectoryStream<Path> hosts = Files.newDirectoryStream(DATA_DIR, Files::isDirectory)) {
            for (Path host : hosts) {
                StubServer.route(80, host.getFileName().toString(), "/", RSSServer::serve);
            }
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "").toLowerCase();
        Path file = DATA_DIR.resolve(host + ex.getRequestURI().getPath()).normalize();
        if (!file.startsWith(DATA_DIR.resolve(host)) || !Files.isRegularFile(file)) {
            StubServer.send(ex, 404, "text/plain", "no such feed");
            return;
        }
        StubServer.send(ex, 200, "text/xml; charset=utf-8", Files.readAllBytes(file));
    }
}
