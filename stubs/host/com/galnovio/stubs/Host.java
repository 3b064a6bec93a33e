/*
 * Stand-in for the phone around the app: the apps a launcher finds installed, and the other
 * programs and servers the app talks to, registered with Robolectric, the app's host here.
 */
package com.galnovio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galnovio.freshface.ui.ThemeService;

import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Host {
    /** The package of another app, whose widget the desktop can hold. */
    public static final String APPS_PACKAGE = "com.galnovio.stubs.apps";

    private Host() {}

    /**
     * The platform's widget host (a Robolectric shadow, registered in robolectric.properties): each
     * allocation gets an id of its own, as on a phone, where Robolectric's hands out the same one.
     */
    @Implements(AppWidgetHost.class)
    public static class WidgetIds extends ShadowAppWidgetHost {
        private static int sNextId = 1;

        @Implementation
        protected int allocateAppWidgetId() {
            // The counter lives in a static field and only grows; deleting an id never gives it
            // back, whereas on a phone the platform's widget service allocates and tracks ids.
            return sNextId++;
        }
    }

    /** Registers the stand-in apps (the phone's own in SetupHost), and starts the stand-in servers. */
    public static void install(Context context) throws IOException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = APPS_PACKAGE;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = APPS_PACKAGE;
        shadowOf(pm).installPackage(pkg);
        runOnBind(context, ThemeService.class);
        BrowserProvider.register();
        CalendarProvider.register();
        MediaPlaybackService.register(context);
        // another app's widget for the desktop
        AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
        widget.provider = new ComponentName(APPS_PACKAGE, APPS_PACKAGE + ".NotesWidget");
        widget.label = "Notes";
        widget.minWidth = 150;
        widget.minHeight = 70;
        widget.initialLayout = android.R.layout.simple_list_item_1;
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(widget);
        // an SD card with room to spare
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        FontProvider.install(context);
        StoreServer.start();
        WeatherServer.start();
        ESPNServer.start();
        StockServer.start();
        RSSServer.start();
        SetupHost.install(context);
        ShowtimesServer.start();
        StatusServer.start();
        SocialServer.start();
        // the device's paths that the code names lead to this run's app data and SD card
        link(Paths.get("/data/data", context.getPackageName()), context.getFilesDir().getParentFile().toPath());
        link(Paths.get("/sdcard"), Environment.getExternalStorageDirectory().toPath());
        ThemeApps.install(context);
        UpdateServer.start();
    }

    /** Runs the app's own services it has started since the last call, as Android would. */
    public static void runStartedServices(Context context) {
        Intent intent;
        while ((intent = shadowOf((Application) context.getApplicationContext()).getNextStartedService()) != null) {
            if (!context.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Each started intent builds and creates a fresh service instance, whereas Android
                // creates a running service once and then only calls onStartCommand again; intents
                // for other packages are skipped, which Android would start.
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void link(Path link, Path target) throws IOException {
        Files.createDirectories(target);
        if (Files.isSymbolicLink(link)) {
            Files.delete(link);
        }
        if (!Files.exists(link)) {
            Files.createDirectories(link.getParent());
            Files.createSymbolicLink(link, target);
        }
    }

    /** Makes bindService to one of the app's own services create it and hand out its binder, as Android does. */
    public static void runOnBind(Context context, Class<? extends Service> cls) {
        Intent intent = new Intent(context, cls);
        // The service is created here, when it is registered, whereas Android creates it on the
        // first bind.
        Service service = Robolectric.buildService(cls, intent).create().get();
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, cls), service.onBind(intent));
    }

    /** Adds an activity of another app that answers the given action and category. */
    public static ComponentName addActivity(PackageManager pm, String pkg, String cls, String label, String action,
            String category) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = cls;
        info.nonLocalizedLabel = label;
        info.exported = true;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(pm).addOrUpdateActivity(info);
        ComponentName component = new ComponentName(pkg, cls);
        IntentFilter filter = new IntentFilter(action);
        if (category != null) {
            filter.addCategory(category);
        }
        shadowOf(pm).addIntentFilterForActivity(component, filter);
        return component;
    }
}
