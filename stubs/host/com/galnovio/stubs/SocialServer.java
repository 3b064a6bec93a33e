/*
 * Stand-in: the social site the status widget (ui.widgets.facebook) logs in to, which can't be had: its login host
 * (HTTPS, port 443) and its mobile host (HTTP on port 80, HTTPS on port 443), as BaseContent and the page readers
 * name them. It keeps accounts, friendships and statuses: those of stubs/data/social/accounts.tsv and statuses.tsv
 * (or the folder the system property stubs.social.data names), read when first started, and those a run or a test
 * adds (account(), befriend(), and the statuses posted through the site). It answers
 *  - the login (POST /login.php?...&next=URL): right email and password give a 302 to URL with the session
 *    cookies; anything else gives the login page again (200);
 *  - /home.php: the user's latest status, the status form with the account's post_form_id and the "See All" link
 *    to the stories;
 *  - /stories.php: the statuses of the user and the friends, newest first;
 *  - /a/home.php (the status form): posts the status when the form id is the user's, then answers the home page.
 * Pages other than the login ask for a session cookie; without one they send the browser to the login.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps accounts, friendships, statuses and sessions in static collections, each read and changed
 * under the ACCOUNTS lock. start loads the data files once per run and then routes both hosts.
 * login checks the posted email and password, stores a random token in SESSIONS and sets it as the
 * xs cookie. mobile then finds the account by that cookie alone and never reads c_user. STATUSES
 * stays sorted oldest first, so home keeps the last match and stories walks backward, stopping
 * after PAGE shown.
 */
public final class SocialServer {
    public static final String LOGIN_HOST = "login.facebook.com";
    public static final String MOBILE_HOST = "m.facebook.com";
    /** Statuses a stories page shows at most. */
    private static final int PAGE = 20;

    private static final class Account {
        int id;
        String email, password, name, formId;
        final Set<Account> friends = new LinkedHashSet<>();
    }

    private static final class Status {
        int id;
        Account by;
        String text;
        long time;
    }

    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    private static final List<Status> STATUSES = new ArrayList<>();
    private static final Map<String, Account> SESSIONS = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static boolean sLoaded;

    private SocialServer() {}

    public static void start() throws IOException {
        synchronized (ACCOUNTS) {
            if (!sLoaded) {
                load(Paths.get(System.getProperty("stubs.social.data", "stubs/data/social")));
                sLoaded = true;
            }
        }
        StubServer.route(443, LOGIN_HOST, "/", SocialServer::login);
        StubServer.route(80, MOBILE_HOST, "/", SocialServer::mobile);
        StubServer.route(443, MOBILE_HOST, "/", SocialServer::mobile);
    }

    /** Opens an account (or changes its password and name). */
    public static void account(String email, String password, String name) {
        synchronized (ACCOUNTS) {
            Account a = ACCOUNTS.get(email);
            if (a == null) {
                a = new Account();
                a.id = 1000 + ACCOUNTS.size();
                a.email = email;
                a.formId = token();
                ACCOUNTS.put(email, a);
            }
            a.password = password;
            a.name = name;
        }
    }

    public static void befriend(String email, String otherEmail) {
        synchronized (ACCOUNTS) {
            Account a = ACCOUNTS.get(email), b = ACCOUNTS.get(otherEmail);
            a.friends.add(b);
            b.friends.add(a);
        }
    }

    /** Posts a status as the account, minutesAgo minutes before now. */
    public static void post(String email, String text, long minutesAgo) {
        synchronized (ACCOUNTS) {
            Status s = new Status();
            s.id = 5000 + STATUSES.size();
            s.by = ACCOUNTS.get(email);
            s.text = text.replaceAll("\\s+", " ").trim();
            s.time = System.currentTimeMillis() - minutesAgo * 60000;
            STATUSES.add(s);
            STATUSES.sort((x, y) -> Long.compare(x.time, y.time));
        }
    }

    private static void load(Path dir) throws IOException {
        List<String[]> friendships = new ArrayList<>();
        for (String[] f : rows(dir.resolve("accounts.tsv"))) {
            account(f[0], f[1], f[2]);
            for (String other : f.length > 3 ? f[3].split(",") : new String[0]) {
                if (!other.trim().isEmpty()) friendships.add(new String[] { f[0], other.trim() });
            }
        }
        for (String[] f : friendships) befriend(f[0], f[1]);
        for (String[] f : rows(dir.resolve("statuses.tsv"))) post(f[0], f[2], Long.parseLong(f[1]));
    }

    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }

    // ---- the login host

    private static void login(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/login.php")) {
            StubServer.send(ex, 404, "text/plain", "no such page");
            return;
        }
        String next = query(ex).getOrDefault("next", "http://" + MOBILE_HOST + "/home.php");
        Account account = null;
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = form(ex);
            synchronized (ACCOUNTS) {
                Account a = ACCOUNTS.get(form.getOrDefault("email", "").trim());
                if (a != null && a.password.equals(form.get("pass"))) account = a;
            }
            if (account != null) {
                String session = token();
                synchronized (ACCOUNTS) {
                    SESSIONS.put(session, account);
                }
                ex.getResponseHeaders().set("Location", next);
                StubServer.addHeaderAsIs(ex, "set-cookie", "c_user=" + account.id + "; path=/");
                StubServer.addHeaderAsIs(ex, "set-cookie", "xs=" + session + "; path=/; httponly");
                ex.sendResponseHeaders(302, -1);
                return;
            }
        }
        boolean failed = "POST".equals(ex.getRequestMethod());
        StubServer.send(ex, 200, "text/html; charset=utf-8", "<html><head><title>Log In</title></head><body>"
                + (failed ? "<div class=\"error\">Incorrect email or password.</div>" : "")
                + "<form method=\"post\" action=\"https://" + LOGIN_HOST + "/login.php?m&amp;next=" + esc(encode(next)) + "\">"
                + "Email: <input type=\"text\" name=\"email\" /><br />Password: <input type=\"password\" name=\"pass\" /><br />"
                + "<input type=\"submit\" name=\"login\" value=\"Log In\" /></form></body></html>");
    }

    // ---- the mobile host

    private static void mobile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Account me = session(ex);
        if (!path.equals("/home.php") && !path.equals("/stories.php") && !path.equals("/a/home.php")) {
            StubServer.send(ex, 404, "text/plain", "no such page");
        } else if (me == null) {
            ex.getResponseHeaders().set("Location", "https://" + LOGIN_HOST + "/login.php?m&next="
                    + encode("http://" + MOBILE_HOST + path));
            ex.sendResponseHeaders(302, -1);
        } else if (path.equals("/stories.php")) {
            StubServer.send(ex, 200, "text/html; charset=utf-8", stories(me));
        } else {
            if (path.equals("/a/home.php") && "POST".equals(ex.getRequestMethod())) {
                Map<String, String> form = form(ex);
                String text = form.getOrDefault("status", "").trim();
                if (me.formId.equals(form.get("post_form_id")) && !text.isEmpty()) post(me.email, text, 0);
            }
            StubServer.send(ex, 200, "text/html; charset=utf-8", home(me));
        }
    }

    private static String home(Account me) {
        StringBuilder b = new StringBuilder("<html><head><title>Home</title></head><body>\n");
        b.append("<div class=\"header\"><a href=\"/home.php?refid=7\">Home</a> | <a href=\"/profile.php?id=")
                .append(me.id).append("&amp;refid=7\">Profile</a></div>\n");
        b.append("<form method=\"post\" action=\"/a/home.php?refid=7\">")
                .append("<input type=\"hidden\" name=\"post_form_id\" value=\"").append(me.formId).append("\" />")
                .append("<input type=\"text\" name=\"status\" /><input type=\"submit\" name=\"update\" value=\"Update status\" /></form>\n");
        Status mine = null;
        synchronized (ACCOUNTS) {
            for (Status s : STATUSES) if (s.by == me) mine = s;
        }
        if (mine != null) {
            b.append("<div id=\"anchor_fbid_").append(mine.id).append("\"><a href=\"/profile.php?id=").append(me.id)
                    .append("&amp;refid=7\">").append(esc(me.name)).append("</a> ").append(esc(mine.text))
                    .append("&nbsp;<small>").append(ago(mine.time)).append("</small></div>\n");
        }
        b.append("<div class=\"stories\"><a href=\"/stories.php?r=1&amp;refid=7\" accesskey>See All</a></div>\n</body></html>");
        return b.toString();
    }

    private static String stories(Account me) {
        StringBuilder b = new StringBuilder("<html><head><title>Stories</title></head><body>\n");
        synchronized (ACCOUNTS) {
            int shown = 0;
            for (int i = STATUSES.size() - 1; i >= 0 && shown < PAGE; i--) {
                Status s = STATUSES.get(i);
                if (s.by != me && !me.friends.contains(s.by)) continue;
                b.append("<div id=\"anchor_fbid_").append(s.id).append("\"><a href=\"/profile.php?id=").append(s.by.id)
                        .append("&amp;refid=28\">").append(esc(s.by.name)).append("</a>").append(esc(s.text))
                        .append("&nbsp;<small>").append(ago(s.time)).append("</small></div>\n");
                shown++;
            }
        }
        return b.append("<a href=\"/home.php?refid=7\">Home</a>\n</body></html>").toString();
    }

    private static String ago(long time) {
        long minutes = (System.currentTimeMillis() - time) / 60000, hours = minutes / 60, days = hours / 24;
        if (minutes < 1) return "a few seconds ago";
        if (minutes < 2) return "about a minute ago";
        if (minutes < 60) return minutes + " minutes ago";
        if (hours < 2) return "about an hour ago";
        if (hours < 24) return hours + " hours ago";
        return days < 2 ? "yesterday" : days + " days ago";
    }

    // ---- helpers

    private static Account session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        synchronized (ACCOUNTS) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("xs=")) {
                    Account a = SESSIONS.get(part.trim().substring(3));
                    if (a != null) return a;
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        return pairs(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return pairs(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> pairs(String s) {
        Map<String, String> p = new LinkedHashMap<>();
        if (s == null) return p;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#039;");
    }

    private static String token() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }
}
