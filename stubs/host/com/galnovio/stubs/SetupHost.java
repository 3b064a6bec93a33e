/*
 * Stand-in for the phone's own apps: the system apps whose icons the usage models show as samples
 * (Constants.USAGE_MODEL_SAMPLE_ICONS), which the drawer shows and the favorites name; and the theme file
 * server (ThemeServer) that the first-run setup meets.
 */
package com.galnovio.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

public final class SetupHost {
    /** package, activity, label */
    public static final String[][] SAMPLE_APPS = {
            { "com.android.contacts", "com.android.contacts.DialtactsActivity", "Dialer" },
            { "com.android.mms", "com.android.mms.ui.ConversationList", "Messages" },
            { "com.android.vending", "com.android.vending.AssetBrowserActivity", "Market" },
            { "com.android.camera", "com.android.camera.Camera", "Camera" },
            { "com.android.email", "com.android.email.activity.Welcome", "Email" },
            { "com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail", "Gmail" },
            { "com.android.browser", "com.android.browser.BrowserActivity", "Browser" },
            { "com.google.android.youtube", "com.google.android.youtube.HomePage", "YouTube" },
    };

    private SetupHost() {}

    public static void install(Context context) throws IOException {
        PackageManager pm = context.getPackageManager();
        for (String[] app : SAMPLE_APPS) {
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = app[0];
            pkg.applicationInfo = new ApplicationInfo();
            pkg.applicationInfo.packageName = app[0];
            shadowOf(pm).installPackage(pkg);
            Host.addActivity(pm, app[0], app[1], app[2], Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        }
        ThemeServer.start();
    }
}
