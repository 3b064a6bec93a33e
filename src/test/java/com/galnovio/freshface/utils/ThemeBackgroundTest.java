/*
 * Runs three launcher background behaviours under Robolectric with native graphics. The first
 * reads the launcher database through a content URI and writes a preferences file through another.
 * The second sets wallpapers and checks that a copy is kept on disk only while PrefUtil marks the
 * launcher disabled. The third publishes versions on UpdateServer, starts the home screen and
 * checks the update broadcast, the notification and the link it opens. The work runs
 * asynchronously, so the tests wait on it with waitFor and idle.
 */
package com.galnovio.freshface.utils;

import static com.galnovio.freshface.HomeTestSupport.idle;
import static com.galnovio.freshface.HomeTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.R;
import com.galnovio.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The parts that work behind the screens: the backup provider, the wallpaper keeper, the update check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeBackgroundTest {
    /**
     * The one Robolectric application for the run; its shadow records sent broadcasts and started
     * activities, which the update test reads.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void backupProviderHandsAnOutsideToolEachFile() throws Exception {
        // The comparison below reads ahome.db straight from disk, and Files.readAllBytes throws if
        // the file is not there, so home is started first.
        HomeTestSupport.startHome(null);
        ContentResolver resolver = mApp.getContentResolver();
        File db = mApp.getDatabasePath("ahome.db");
        // In mode "r" the provider must hand back the database byte for byte, so any copy or
        // transform it makes would fail the array comparison.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(Uri.parse("content://FreshFace/AppDbGet"), "r")) {
            assertArrayEquals(Files.readAllBytes(db.toPath()), new FileInputStream(pfd.getFileDescriptor()).readAllBytes());
        }
        // A minimal preferences map that sets pref.max.screen to 7; only its exact bytes are
        // checked, not how they parse.
        byte[] prefs = "<map><int name=\"pref.max.screen\" value=\"7\" /></map>".getBytes();
        // The descriptor closes when the try block ends, so the write is complete before the file
        // is read back.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(Uri.parse("content://FreshFace/PrefPut"), "w")) {
            new FileOutputStream(pfd.getFileDescriptor()).write(prefs);
        }
        // The bytes must arrive unchanged in the default shared-preferences file, found in
        // shared_prefs under the parent of the files directory.
        assertArrayEquals(prefs, Files.readAllBytes(
                new File(mApp.getFilesDir().getParentFile(), "shared_prefs/com.galnovio.freshface_preferences.xml").toPath()));
    }

    @Test
    public void theOriginalWallpaperIsKeptOnlyWhileFreshFaceIsDisabled() throws Exception {
        // Clearing before init keeps a disabled flag set by an earlier test from deciding this
        // one.
        PrefUtil.clear();
        PrefUtil.init(mApp);
        File kept = new File(mApp.getFilesDir(), "original-wallpaper.png");
        PrefUtil.setAHomeDisabled(false);
        wallpaper(0xFF445566);
        // Checked right after wallpaper(), which idles and then sleeps 200 ms, so a copy written
        // with that delay would still be caught.
        assertFalse(kept.exists());

        PrefUtil.setAHomeDisabled(true);
        wallpaper(0xFF112233);
        // The copy is written off the main thread, so the test waits first for the file and then
        // until it decodes; decodeFile gives null for a file it cannot read yet.
        waitFor(kept::exists);
        waitFor(() -> BitmapFactory.decodeFile(kept.getPath()) != null);
        // Every pixel of the 8×8 bitmap has the same colour, so (1,1) stands for the whole image
        // and proves the second wallpaper was kept, not the first.
        assertEquals(0xFF112233, BitmapFactory.decodeFile(kept.getPath()).getPixel(1, 1));
    }

    @Test
    public void homeAsksForANewerVersion() throws Exception {
        UpdateServer.start();
        // Published before home starts, because starting home is what triggers the check.
        UpdateServer.publish("2.0.1", "Faster drawer", "http://updates.example/app/FreshFace.apk");
        HomeTestSupport.startHome(null);
        waitFor(() -> shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> UpdateChecker.BROADCAST_UPDATE_INFO_RETRIEVED.equals(i.getAction())));
        Intent info = shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> UpdateChecker.BROADCAST_UPDATE_INFO_RETRIEVED.equals(i.getAction())).findFirst().get();
        assertEquals("2.0.1", info.getStringExtra(UpdateChecker.EXTRA_VERSION));
        assertEquals("Faster drawer", info.getStringExtra(UpdateChecker.EXTRA_DESCRIPTION));
        assertEquals("http://updates.example/app/FreshFace.apk", info.getStringExtra(UpdateChecker.EXTRA_URI));
        // Lets the main looper run the receiver that turns the broadcast into a notification.
        idle();
        // the user is told, and the notification opens the link
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id R.string.version_x, the same id the last
        // assertion uses.
        Notification n = shadowOf(nm).getNotification(R.string.version_x);
        assertEquals("Version 2.0.1", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Faster drawer", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        n.contentIntent.send();
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://updates.example/app/FreshFace.apk", view.getDataString());

        // the installed version is not announced
        nm.cancelAll();
        // Version 1.0 is expected to produce no notification.
        UpdateServer.publish("1.0", "", "");
        // Robolectric keeps every broadcast ever sent, so the wait compares counts to see a new
        // check rather than the old one.
        long before = updateChecks();
        HomeTestSupport.startHome(null);
        waitFor(() -> updateChecks() > before);
        idle();
        // cancelAll cleared the first notification, so a null here means none was posted for 1.0.
        assertNull(shadowOf(nm).getNotification(R.string.version_x));
    }

    /**
     * Counts every update-info broadcast so far; it only ever grows during a test.
     */
    private long updateChecks() {
        return shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> UpdateChecker.BROADCAST_UPDATE_INFO_RETRIEVED.equals(i.getAction())).count();
    }

    /** Sets a wallpaper of one colour, and lets the platform tell about it. */
    private void wallpaper(int color) throws Exception {
        // An 8×8 ARGB bitmap filled with one colour, so any pixel read later returns that colour.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        WallpaperManager.getInstance(mApp).setBitmap(b);
        // The change broadcast is sent explicitly so that receivers listening for it run.
        mApp.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // Gives work done off the main looper time to finish; the disabled-launcher case relies on
        // this wait for its negative check to mean anything.
        Thread.sleep(200);
    }
}
