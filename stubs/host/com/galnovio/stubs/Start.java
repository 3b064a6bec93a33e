/*
 * The start: runs FreshFace under Robolectric as Android starts a home app (the MAIN + HOME
 * activity of the manifest), with the host's stand-ins, prints each screen's items and writes a
 * screenshot of the home screen to target/home.png. Then it starts the app a second time, which
 * loads what the database holds.
 */
package com.galnovio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.freshface.ui.views.CellLayout;
import com.galnovio.freshface.ui.views.Workspace;
import com.galnovio.freshface.utils.AppWidgetHelper;
import com.galnovio.freshface.utils.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GeocoderStandIn.class)
public class Start {

    /** Starts the activity the platform picks for the HOME intent, as the first thing after boot. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> startHome() throws Exception {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        home.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, home).setup();
        waitForLoad();
        Host.runStartedServices(controller.get());
        waitForLoad();
        return controller;
    }

    /** Runs the main looper until the model has loaded the desktop and the apps. */
    public static void waitForLoad() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while ((!AHome.getModel().isItemsLoaded() || AHome.getModel().getWidgetsAdapter() == null
                || AHome.getModel().getWidgetsAdapter().getCount() == 0) && System.currentTimeMillis() < end);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets what the process kept, as a new process would. */
    public static void newProcess() {
        AHome.getModel().clearAll();
        AHome.sService = null;
        PrefUtil.clear();
        AppWidgetHelper.sAppWidgetHost = null;
        AppWidgetHelper.sAppWidgetManager = null;
    }

    public static String describe(AHome home) {
        StringBuilder out = new StringBuilder();
        Workspace workspace = home.getWorkspace();
        for (int s = 0; s < workspace.getChildCount(); s++) {
            CellLayout screen = workspace.getScreen(s);
            out.append("screen ").append(s).append(" (logical ").append(Workspace.physical2Logic(s)).append(")\n");
            for (int i = 0; i < screen.getChildCount(); i++) {
                View view = screen.getChildAt(i);
                ItemInfo item = (ItemInfo) view.getTag();
                out.append(String.format("  %-12s %-20s cell %d,%d span %dx%d  (%s)%n",
                        new String[] { "app", "shortcut", "folder", "widget", "live folder" }[item.itemType],
                        item.title != null ? item.title : view.getClass().getSimpleName(), item.cellX, item.cellY, item.spanX, item.spanY, view.getClass().getSimpleName()));
            }
        }
        return out.toString();
    }

    public static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        Host.install(RuntimeEnvironment.getApplication());
        GeocoderStandIn.placeDevice(RuntimeEnvironment.getApplication(), 48.86, 2.34);
        newProcess();
        ActivityController<? extends Activity> controller = startHome();
        System.out.println("== FreshFace, first run (favorites imported):");
        System.out.print(describe((AHome) controller.get()));
        Thread.sleep(1000);
        waitForLoad();
        screenshot(controller.get(), "target/home.png");
        System.out.println("screenshot: target/home.png");
        controller.pause().stop().destroy();

        newProcess();
        controller = startHome();
        System.out.println("== FreshFace, second run (loaded from the database):");
        System.out.print(describe((AHome) controller.get()));
    }
}
