/*
 * Stand-in for the themes a phone holds besides FreshFace: installed theme apps (other programs whose activity
 * answers mobi.bbase.ahome.THEME; FreshFace reads an installed theme's package file at /data/app/<package>.apk,
 * so that path leads to it) and theme files on the SD card (FreshFace/Theme/<category>/<name>.apk). Each package
 * file is made at install time as a zip of a folder under stubs/data/themes/ (res/drawable... placeholder
 * images); stubs/data/themes/themes.txt says which folders become apps and which become files.
 */
package com.galnovio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ThemeApps {
    public static final String ACTION = "mobi.bbase.ahome.THEME";
    private static final File DATA = new File("stubs/data/themes");

    private ThemeApps() {}

    /** Installs the theme apps and puts the theme files on the SD card, as themes.txt lists them. */
    public static void install(Context context) throws IOException {
        for (String line : Files.readAllLines(new File(DATA, "themes.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            if (f[0].equals("app")) {
                installApp(context, f[1], f[2], f[3]);
            } else {
                File file = new File(Environment.getExternalStorageDirectory(), "FreshFace/Theme/" + f[2]);
                file.getParentFile().mkdirs();
                packageFile(f[1], file);
            }
        }
    }

    /** A theme app: its package file, the package, and its THEME activity with the label My themes lists. */
    public static void installApp(Context context, String folder, String label, String pkg) throws IOException {
        File apk = new File(context.getCacheDir(), pkg + ".apk");
        packageFile(folder, apk);
        PackageManager pm = context.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(pm).installPackage(info);
        Host.addActivity(pm, pkg, pkg + ".Theme", label, ACTION, Intent.CATEGORY_DEFAULT);
        Path link = Paths.get("/data/app", pkg + ".apk");
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, apk.toPath().toAbsolutePath());
    }

    /** Zips the data folder's files, by their paths in it, into file. */
    public static void packageFile(String folder, File file) throws IOException {
        Path root = new File(DATA, folder).toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Path p : files) {
                zip.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, zip);
                zip.closeEntry();
            }
        }
    }
}
