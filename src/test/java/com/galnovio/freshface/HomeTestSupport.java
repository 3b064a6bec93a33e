/*
 * Test helpers built on Robolectric's main looper: startHome installs the host, starts a fresh
 * process and opens the home activity, optionally after replacing the desktop database with given
 * favorites XML. The other helpers find widgets on the workspace, sample a drawable's colour, and
 * run queued main-thread work, which tests need after any action that posts its results.
 */
package com.galnovio.freshface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.utils.DBUtil;
import com.galnovio.freshface.utils.ItemImporter;
import com.galnovio.stubs.Host;
import com.galnovio.stubs.Start;

import java.util.function.BooleanSupplier;

/** Starts the app as the start command does, on favorites a test gives. */
public final class HomeTestSupport {
    private HomeTestSupport() {}

    public static AHome startHome(String favoritesXml) throws Exception {
        Host.install(RuntimeEnvironment.getApplication());
        Start.newProcess();
        // With null nothing is deleted or imported, so the home screen starts on whatever the
        // database already holds.
        if (favoritesXml != null) {
            DBUtil.deleteAll(RuntimeEnvironment.getApplication());
            ItemImporter.importItems(RuntimeEnvironment.getApplication(), favoritesXml);
        }
        return (AHome) Start.startHome().get();
    }

    public static <T extends View> T findWidget(AHome home, Class<T> viewClass) {
        ViewGroup workspace = home.getWorkspace();
        // Each workspace child is cast to a ViewGroup; screens are scanned in order and the first
        // matching child wins, and null is returned when no screen holds one.
        for (int s = 0; s < workspace.getChildCount(); s++) {
            ViewGroup screen = (ViewGroup) workspace.getChildAt(s);
            for (int i = 0; i < screen.getChildCount(); i++) {
                if (viewClass.isInstance(screen.getChildAt(i))) {
                    return viewClass.cast(screen.getChildAt(i));
                }
            }
        }
        return null;
    }

    /** The colour at the middle of a drawable drawn at its own size (8 pixels where it has none). */
    public static int color(Drawable d) {
        if (d == null) {
            return 0;
        }
        // A drawable without intrinsic size reports -1, so it is drawn on 8x8 and sampled at
        // (4,4); one of 100x50 is sampled at (50,25).
        Bitmap b = Bitmap.createBitmap(Math.max(8, d.getIntrinsicWidth()), Math.max(8, d.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 10 seconds, running the main looper each round so that
        // posted work can make the condition true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition never held", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
