/*
 * Stand-in: the app's item store server, http://api.store.example/ (client/AHomeClient): passport/login.php,
 * passport/register.php, download/getCategory.php, getSubCategory.php, getItems.php, purchaseItems.php, and the item
 * files and screenshots it hands out. Works as gaps/store.md §1.5 gives it, with the app's own Crypter: it keeps
 * accounts and sessions, and serves categories and items from stubs/data/store/catalog.xml.
 * Billing: a paid item is only released when the account has the credit for it; accounts start with none and only a
 * test's own call to credit() gives some (otherwise 406, "not enough points").
 */
package com.galnovio.stubs;

import com.galnovio.freshface.utils.Crypter;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public final class StoreServer {
    public static final String HOST = "api.store.example";
    private static final String BASE = "http://" + HOST;
    private static final File DATA = new File("stubs/data/store");

    private static final Crypter CRYPTER = new Crypter();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        String password;
        int credit; // cents
        final Set<Integer> owned = new HashSet<>();
    }

    private static final class Session {
        Account account;
        byte[] key;
    }

    private static final class Cat {
        int id;
        String type;
        String name;
        final List<Cat> children = new ArrayList<>();
        final List<Element> items = new ArrayList<>();
    }

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static Map<Integer, Cat> sCategories;     // top-level, in data order
    private static Map<Integer, Cat> sSubCategories;
    private static Map<Integer, Element> sItems;

    private StoreServer() {}

    public static synchronized void start() throws IOException {
        if (sCategories == null) {
            load();
        }
        StubServer.route(80, HOST, "/", StoreServer::handle);
    }

    /** Gives the account credit (cents): the only way a paid item gets paid for. */
    public static synchronized void credit(String email, int cents) {
        ACCOUNTS.get(email).credit += cents;
    }

    /** An account that exists before the test starts, as if registered earlier. */
    public static synchronized void addAccount(String email, String password) {
        Account a = new Account();
        a.password = password;
        ACCOUNTS.put(email, a);
    }

    private static void load() throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(DATA, "catalog.xml"));
        } catch (Exception e) {
            throw new IOException(e);
        }
        sCategories = new LinkedHashMap<>();
        sSubCategories = new HashMap<>();
        sItems = new HashMap<>();
        Element root = doc.getDocumentElement();
        for (Element a : children(root, "account")) {
            addAccount(a.getAttribute("email"), a.getAttribute("password"));
        }
        for (Element c : children(root, "category")) {
            Cat cat = cat(c, c.getAttribute("type"));
            sCategories.put(cat.id, cat);
            for (Element s : children(c, "subcategory")) {
                Cat sub = cat(s, cat.type);
                cat.children.add(sub);
                sSubCategories.put(sub.id, sub);
                for (Element i : children(s, "item")) {
                    sub.items.add(i);
                    sItems.put(Integer.parseInt(i.getAttribute("id")), i);
                }
            }
        }
    }

    private static Cat cat(Element e, String type) {
        Cat c = new Cat();
        c.id = Integer.parseInt(e.getAttribute("id"));
        c.type = type;
        c.name = e.getAttribute("name");
        return c;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element && ((Element) nl.item(i)).getTagName().equals(name)) {
                out.add((Element) nl.item(i));
            }
        }
        return out;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        synchronized (StoreServer.class) {
            switch (path) {
            case "/passport/login.php": login(ex); return;
            case "/passport/register.php": register(ex, request(body)); return;
            case "/download/getCategory.php": getCategory(ex, request(body)); return;
            case "/download/getSubCategory.php": getSubCategory(ex, request(body)); return;
            case "/download/getItems.php": getItems(ex, request(body)); return;
            case "/download/purchaseItems.php": purchaseItems(ex, body); return;
            }
        }
        if (path.startsWith("/files/") || path.startsWith("/shots/")) {
            serveFile(ex, path);
            return;
        }
        StubServer.send(ex, 404, "text/plain", "no such page");
    }

    /** The request XML (UTF-8, as the client's StringEntity sends it); null when it is not XML. */
    private static Element request(byte[] body) {
        return request(body, StandardCharsets.UTF_8);
    }

    private static Element request(byte[] body, Charset charset) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(new String(body, charset)))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Element request, String name) {
        List<Element> l = children(request, name);
        return l.isEmpty() ? "" : l.get(0).getTextContent().trim();
    }

    private static int number(Element request, String name, int def) {
        try {
            return Integer.parseInt(text(request, name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void login(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.decodeBase64(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon > 0) {
                String user = pair.substring(0, colon);
                String password = pair.substring(colon + 1);
                Account account = ACCOUNTS.get(user);
                if (account != null && account.password.equals(password)) {
                    Session s = new Session();
                    s.account = account;
                    s.key = new byte[16];
                    RANDOM.nextBytes(s.key);
                    byte[] id = new byte[16];
                    RANDOM.nextBytes(id);
                    String sid = hex(id);
                    SESSIONS.put(sid, s);
                    byte[] userKey = DigestUtils.md5(DigestUtils.md5(user + ":" + password));
                    ex.getResponseHeaders().set("X-SessionId", sid);
                    ex.getResponseHeaders().set("X-SessionKey",
                            new String(Base64.encodeBase64(CRYPTER.encrypt(s.key, userKey)), StandardCharsets.US_ASCII));
                    StubServer.send(ex, 200, "text/plain", "");
                    return;
                }
            }
        }
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"FreshFace\"");
        StubServer.send(ex, 401, "text/plain", "");
    }

    private static void register(HttpExchange ex, Element req) throws IOException {
        if (req == null) {
            StubServer.send(ex, 400, "text/plain", "bad request");
            return;
        }
        String username = text(req, "username");
        byte[] key = DigestUtils.md5(username.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i + 1 < key.length; i += 2) {
            byte t = key[i];
            key[i] = key[i + 1];
            key[i + 1] = t;
        }
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (key[i] ^ 0xff);
        }
        byte[] password = CRYPTER.decrypt(Base64.decodeBase64(text(req, "password")), key);
        if (username.isEmpty() || password == null) {
            StubServer.send(ex, 400, "text/plain", "bad request");
        } else if (ACCOUNTS.containsKey(username)) {
            StubServer.send(ex, 412, "text/plain", "email already exists");
        } else {
            addAccount(username, new String(password, StandardCharsets.UTF_8));
            StubServer.send(ex, 200, "text/plain", "");
        }
    }

    private static void getCategory(HttpExchange ex, Element req) throws IOException {
        String type = req == null ? "" : text(req, "type");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        xml.append("<categories type=\"").append(esc(type)).append("\" remote_version=\"1\">");
        for (Cat c : sCategories.values()) {
            if (c.type.equalsIgnoreCase(type)) {
                xml.append("<category id=\"").append(c.id).append("\" name=\"").append(esc(c.name))
                        .append("\" child_count=\"").append(c.children.size()).append("\" icon_version=\"1\" icon_url=\"\"/>");
            }
        }
        xml.append("</categories></result>");
        StubServer.send(ex, 200, "text/xml; charset=UTF-8", xml.toString());
    }

    private static void getSubCategory(HttpExchange ex, Element req) throws IOException {
        Cat c = req == null ? null : sCategories.get(number(req, "category_id", -1));
        if (c == null) {
            StubServer.send(ex, 404, "text/plain", "no such category");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        xml.append("<subcategories type=\"").append(c.type).append("\" remote_version=\"1\" category_id=\"").append(c.id).append("\">");
        for (Cat s : c.children) {
            xml.append("<subcategory id=\"").append(s.id).append("\" name=\"").append(esc(s.name))
                    .append("\" child_count=\"").append(s.items.size()).append("\" icon_version=\"1\" icon_url=\"\"/>");
        }
        xml.append("</subcategories></result>");
        StubServer.send(ex, 200, "text/xml; charset=UTF-8", xml.toString());
    }

    private static void getItems(HttpExchange ex, Element req) throws IOException {
        Cat sub = req == null ? null : sSubCategories.get(number(req, "category_id", -1));
        if (sub == null) {
            StubServer.send(ex, 404, "text/plain", "no such category");
            return;
        }
        int page = Math.max(0, number(req, "page", 0));
        int size = Math.max(1, number(req, "pagesize", 10));
        String sortBy = text(req, "sort_by");
        if (!List.of("name", "rating", "price", "download").contains(sortBy)) {
            sortBy = "added"; // "time"
        }
        final String key = sortBy;
        Comparator<Element> order = "name".equals(key)
                ? Comparator.comparing((Element e) -> e.getAttribute("name").toLowerCase())
                : Comparator.comparingDouble((Element e) -> Double.parseDouble(e.getAttribute(key)));
        if (!"asc".equals(text(req, "sort_order"))) {
            order = order.reversed();
        }
        List<Element> items = new ArrayList<>(sub.items);
        items.sort(order);
        int total = (items.size() + size - 1) / size;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        xml.append("<items type=\"").append(sub.type).append("\" current_page=\"").append(page + 1)
                .append("\" total_page=\"").append(total).append("\">");
        for (int i = page * size; i < Math.min(items.size(), (page + 1) * size); i++) {
            Element e = items.get(i);
            xml.append("<item item_id=\"").append(e.getAttribute("id")).append("\" category_id=\"").append(sub.id)
                    .append("\" name=\"").append(esc(e.getAttribute("name")))
                    .append("\" version=\"").append(esc(e.getAttribute("version")))
                    .append("\" price=\"").append(e.getAttribute("price"))
                    .append("\" purchased=\"false\" rating=\"").append(e.getAttribute("rating"))
                    .append("\" download=\"").append(e.getAttribute("download"))
                    .append("\" screenshot=\"").append(BASE).append("/shots/").append(e.getAttribute("id")).append(".png\"/>");
        }
        xml.append("</items></result>");
        StubServer.send(ex, 200, "text/xml; charset=UTF-8", xml.toString());
    }

    private static void purchaseItems(HttpExchange ex, byte[] body) throws IOException {
        Session s = SESSIONS.get(String.valueOf(ex.getRequestHeaders().getFirst("X-SessionId")));
        if (s == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"FreshFace\"");
            StubServer.send(ex, 401, "text/plain", "");
            return;
        }
        byte[] plain = CRYPTER.decrypt(body, s.key);
        Element req = plain == null ? null : request(plain, StandardCharsets.UTF_8);
        if (req == null) {
            StubServer.send(ex, 400, "text/plain", "bad request");
            return;
        }
        List<Element> items = new ArrayList<>();
        int cost = 0;
        for (Element id : children(req, "item_id")) {
            Element item = sItems.get(Integer.parseInt(id.getTextContent().trim()));
            if (item == null) {
                StubServer.send(ex, 404, "text/plain", "no such item");
                return;
            }
            items.add(item);
            int price = Integer.parseInt(item.getAttribute("price"));
            if (price > 0 && !s.account.owned.contains(Integer.valueOf(item.getAttribute("id")))) {
                cost += price;
            }
        }
        if (cost > s.account.credit) {
            StubServer.send(ex, 406, "text/plain", "not enough points");
            return;
        }
        s.account.credit -= cost;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        for (Element item : items) {
            s.account.owned.add(Integer.valueOf(item.getAttribute("id")));
            xml.append("<item id=\"").append(item.getAttribute("id")).append("\" url=\"").append(BASE)
                    .append("/files/").append(item.getAttribute("id")).append("\"/>");
        }
        xml.append("<discount>0</discount><deduction>").append(cost / 100.0).append("</deduction><credit>")
                .append(s.account.credit / 100.0).append("</credit></result>");
        StubServer.send(ex, 200, "application/octet-stream",
                CRYPTER.encrypt(xml.toString().getBytes(StandardCharsets.UTF_8), s.key));
    }

    /** /files/<item id> is the item's file, /shots/<item id>.png its screenshot. */
    private static void serveFile(HttpExchange ex, String path) throws IOException {
        boolean shot = path.startsWith("/shots/");
        Element item;
        try {
            item = sItems.get(Integer.parseInt(path.substring(7).replace(".png", "")));
        } catch (NumberFormatException e) {
            item = null;
        }
        if (item == null) {
            StubServer.send(ex, 404, "text/plain", "no such file");
            return;
        }
        File f = shot ? new File(DATA, "shots/" + item.getAttribute("shot")) : new File(DATA, "files/" + item.getAttribute("file"));
        StubServer.send(ex, 200, shot ? "image/png" : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
