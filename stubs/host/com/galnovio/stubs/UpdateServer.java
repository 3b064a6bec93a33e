/*
 * Stand-in for the server UpdateChecker asks for a newer version, http://updates.example/app/update.json: it
 * answers with the version file (JSON with version, desc and link), read at every request. That file is
 * stubs/data/update/update.json until a run or test publishes another one; with no file it answers 404.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class UpdateServer {
    public static final String HOST = "updates.example";
    private static volatile File sFile = new File("stubs/data/update/update.json");

    private UpdateServer() {}

    public static void start() throws IOException {
        StubServer.route(80, HOST, "/app/update.json", UpdateServer::handle);
    }

    /** Writes the version file the server answers with from now on. */
    public static void publish(String version, String desc, String link) throws IOException {
        File file = new File("target/stubs/update.json");
        file.getParentFile().mkdirs();
        String json = String.format("{\"version\":\"%s\",\"desc\":\"%s\",\"link\":\"%s\"}", version, desc, link);
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        sFile = file;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        File file = sFile;
        if (file.isFile()) {
            StubServer.send(exchange, 200, "application/json", Files.readAllBytes(file.toPath()));
        } else {
            StubServer.send(exchange, 404, "text/plain", "no version file");
        }
    }
}
