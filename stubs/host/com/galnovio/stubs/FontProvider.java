/*
 * Stand-in for a font provider app: another app that answers the action
 * mobi.bbase.ahome.FONT_PROVIDER with the package and the asset path of a font it ships. Its
 * package file is made at install time: a zip whose assets/fonts/ hold a copy, under its own
 * name, of a TrueType font the machine has (under /usr/share/fonts).
 */
package com.galnovio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FontProvider extends Activity {
    public static final String PACKAGE = "com.galnovio.stubs.fonts";
    public static final String ACTION = "mobi.bbase.ahome.FONT_PROVIDER";

    /** The asset path of the font this app ships, set by install. */
    public static String sFontPath;

    /** Answers the launcher that asked for a font with the font this app ships. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("font_package", PACKAGE).putExtra("font_path", sFontPath));
        finish();
    }

    /** Installs the font app: its package file with the font in its assets, and its FONT_PROVIDER activity. */
    public static void install(Context context) throws IOException {
        Path font = pickFont();
        sFontPath = "fonts/" + font.getFileName();
        File apk = new File(context.getCacheDir(), PACKAGE + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + sFontPath));
            Files.copy(font, zip);
            zip.closeEntry();
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = PACKAGE;
        pkg.applicationInfo.sourceDir = apk.getPath();
        pkg.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(pm).installPackage(pkg);
        Host.addActivity(pm, PACKAGE, FontProvider.class.getName(), "Fonts", ACTION, Intent.CATEGORY_DEFAULT);
    }

    /** A serif font when the machine has one (it differs from the default sans), else the first font found. */
    private static Path pickFont() throws IOException {
        try (Stream<Path> fonts = Files.walk(Paths.get("/usr/share/fonts"))) {
            return fonts.filter(p -> p.toString().toLowerCase().endsWith(".ttf"))
                    .sorted(java.util.Comparator.comparing((Path p) -> !p.getFileName().toString().contains("Serif"))
                            .thenComparing(p -> p.getFileName().toString().length()).thenComparing(Path::toString))
                    .findFirst().orElseThrow(() -> new IOException("no TrueType font under /usr/share/fonts"));
        }
    }
}
