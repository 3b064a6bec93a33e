/*
 * Stand-in for the theme file server behind EasySetup.DownloadThemeTask's URL
 * (http://downloads.example/app/FreshFace/<theme name>.apk). For each theme that stubs/data/theme/themes.txt
 * lists it builds a theme file, a zip whose res/drawable... entries are placeholder PNGs in the theme's colours
 * (as Utilities.copyZipThemeToInternalStorage reads them), and serves it with a Content-Length; any other theme
 * answers 404.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ThemeServer {
    public static final String HOST = "downloads.example";
    private static final String PREFIX = "/app/FreshFace/";
    private static final String DATA = "stubs/data/theme/themes.txt";

    private ThemeServer() {}

    public static void start() throws IOException {
        StubServer.route(80, HOST, PREFIX, ThemeServer::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String file = path.substring(PREFIX.length());
        if (file.endsWith(".apk")) {
            String name = file.substring(0, file.length() - 4);
            for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|");
                if (!line.startsWith("#") && f.length == 3 && f[0].equals(name)) {
                    StubServer.send(exchange, 200, "application/vnd.android.package-archive", themeFile(f[1], f[2]));
                    return;
                }
            }
        }
        StubServer.send(exchange, 404, "text/plain", "no such theme: " + file);
    }

    /** The theme file: wallpaper, folder and drawer images in the theme's colours, as a theme package lays them out. */
    static byte[] themeFile(String wallpaper, String accent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The manifest entry is empty, whereas an installable Android package holds a compiled
            // binary manifest there, so the served file serves only as a zip of images for the app
            // to read, never as a package that Android would install.
            entry(zip, "AndroidManifest.xml", new byte[0]);
            entry(zip, "res/drawable/wallpaper.png", png(320, 480, wallpaper));
            entry(zip, "res/drawable/folder.png", png(48, 48, accent));
            entry(zip, "res/drawable/folder_open.png", png(48, 48, accent));
            entry(zip, "res/drawable/drawer_bg.png", png(32, 32, wallpaper));
            entry(zip, "res/drawable-port/tray_handle_normal.png", png(64, 24, accent));
            entry(zip, "res/drawable-land/tray_handle_normal.png", png(24, 64, accent));
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** A solid RGB PNG of the given colour (RRGGBB). */
    static byte[] png(int w, int h, String rgb) throws IOException {
        int c = Integer.parseInt(rgb, 16);
        byte[] row = new byte[1 + w * 3];
        for (int x = 0; x < w; x++) {
            row[1 + x * 3] = (byte) (c >> 16);
            row[2 + x * 3] = (byte) (c >> 8);
            row[3 + x * 3] = (byte) c;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(ihdr);
        i.writeInt(w);
        i.writeInt(h);
        i.write(new byte[] { 8, 2, 0, 0, 0 });
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
