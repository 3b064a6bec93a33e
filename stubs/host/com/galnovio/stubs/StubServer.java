/*
 * Stand-in: the remote servers the app names. One HTTP listener per port on 127.0.0.1 (stubs/hosts maps each
 * remote host name here); each stand-in service adds its handler for its host name and path prefix. Port 443
 * speaks HTTPS with the certificate the build makes, from the key store the JVM trusts (javax.net.ssl.trustStore).
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    // Kept in the system properties, so that test classes run in other Robolectric sandboxes (each
    // with its own copy of this class) share the listeners and their routes.
    @SuppressWarnings("unchecked")
    private static final Map<Integer, HttpServer> SERVERS = (Map<Integer, HttpServer>) System.getProperties()
            .computeIfAbsent("freshface.stub.servers", k -> new ConcurrentHashMap<Integer, HttpServer>());
    @SuppressWarnings("unchecked")
    private static final Map<String, HttpHandler> ROUTES = (Map<String, HttpHandler>) System.getProperties()
            .computeIfAbsent("freshface.stub.routes", k -> new ConcurrentHashMap<String, HttpHandler>());

    private StubServer() {}

    /** Routes requests for host (without port) whose path starts with pathPrefix to handler; starts the port's listener once. */
    public static void route(int port, String host, String pathPrefix, HttpHandler handler) throws IOException {
        synchronized (SERVERS) {
            ROUTES.put(port + " " + host + " " + pathPrefix, handler);
            if (SERVERS.containsKey(port)) return;
            HttpServer server = port == 443 ? https() : HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> dispatch(port, exchange));
            server.start();
            SERVERS.put(port, server);
        }
    }

    private static HttpsServer https() throws IOException {
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void dispatch(int port, HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        HttpHandler best = null;
        int bestLength = -1;
        synchronized (SERVERS) {
            for (Map.Entry<String, HttpHandler> e : ROUTES.entrySet()) {
                String[] key = e.getKey().split(" ", 3);
                if (Integer.parseInt(key[0]) == port && key[1].equalsIgnoreCase(host) && path.startsWith(key[2]) && key[2].length() > bestLength) {
                    best = e.getValue();
                    bestLength = key[2].length();
                }
            }
        }
        try {
            if (best == null) send(exchange, 404, "text/plain", "no such page");
            else best.handle(exchange);
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers with a Content-Length. */
    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /**
     * Adds a response header under its name as given: HttpServer would write "set-cookie" as "Set-cookie", and a
     * client that looks its headers up case-sensitively would not find it.
     */
    @SuppressWarnings("unchecked")
    public static void addHeaderAsIs(HttpExchange exchange, String name, String value) throws IOException {
        try {
            java.lang.reflect.Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(exchange.getResponseHeaders())).computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    public static void stopAll() {
        synchronized (SERVERS) {
            for (HttpServer s : SERVERS.values()) s.stop(0);
            SERVERS.clear();
            ROUTES.clear();
        }
    }
}
