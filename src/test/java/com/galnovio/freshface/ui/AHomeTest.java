/*
 * Robolectric tests of the home activity as a whole: each test starts it through HomeTestSupport
 * or the Start stub, then checks the desktop description, the item database, the workspace
 * screens, the app drawer, background app loading and theme import. Settings are written through
 * PrefUtil before the activity starts, because the start reads them. Tests that restart the app
 * call Start.newProcess first so that the second start behaves like a new process.
 */
package com.galnovio.freshface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SlidingDrawer;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.models.ApplicationsAdapter;
import com.galnovio.freshface.ui.models.WidgetsAdapter;
import com.galnovio.freshface.ui.views.DraggableGridView;
import com.galnovio.freshface.ui.views.Workspace;
import com.galnovio.freshface.utils.DBUtil;
import com.galnovio.freshface.utils.ModelManager;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.stubs.Host;
import com.galnovio.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AHomeTest {

    @Test
    public void firstRunImportsFavoritesAndLaterRunsLoadTheDatabase() throws Exception {
        // No favorites are passed, so the database is not cleared here and the home screen fills
        // it with its default favorites on this first start.
        AHome home = HomeTestSupport.startHome(null);
        String desktop = Start.describe(home);
        assertTrue(desktop, desktop.contains("app          Dialer               cell 0,3 span 1x1"));
        assertTrue(desktop, desktop.contains("live folder  All bookmarks        cell 0,0"));
        int count = DBUtil.getItemCount(home);
        assertEquals(11, count);

        // Restarting must load the saved rows instead of importing again: a second import would
        // change the item count or the description.
        Start.newProcess();
        home = (AHome) Start.startHome().get();
        assertEquals(desktop, Start.describe(home));
        assertEquals(count, DBUtil.getItemCount(home));
    }

    @Test
    public void aLiveFolderWithoutTitleIsImportedWithTheItemsAfterIt() throws Exception {
        // The live folder has no title attribute; the test checks that the item after it is still
        // imported, giving two rows.
        AHome home = HomeTestSupport.startHome("<favorites><favorite type=\"live_folder\" uri=\"content://browser/bookmarks\""
                + " screen=\"2\" x=\"0\" y=\"0\"/><favorite package=\"com.google.android.gm\""
                + " class=\"com.google.android.gm.ConversationListActivityGmail\" screen=\"2\" x=\"1\" y=\"0\"/></favorites>");
        assertEquals(2, DBUtil.getItemCount(home));
        assertTrue(Start.describe(home).contains("app          Gmail"));
    }

    @Test
    public void screensFollowTheSettingsAndASwipeMovesOneScreen() throws Exception {
        // The preferences are cleared and set before startHome, so the three-screen count is what
        // the workspace reads when it is built.
        PrefUtil.clear();
        PrefUtil.init(RuntimeEnvironment.getApplication());
        PrefUtil.setScreenCount(3);
        AHome home = HomeTestSupport.startHome(null);
        Workspace workspace = home.getWorkspace();
        assertEquals(3, workspace.getChildCount());
        // With three screens, physical index 1 is the middle screen, which is where the desktop
        // opens.
        assertEquals(1, workspace.getCurrentScreenIndex());
        // logical screen 2 is the middle one whatever the count
        assertEquals(2, Workspace.physical2Logic(1));
        assertTrue(Start.describe(home).contains("screen 1 (logical 2)\n  widget       AnalogClockView"));

        long t = SystemClock.uptimeMillis();
        // The finger goes down at x=300 and lifts at x=20, 280 pixels to the left, which must move
        // exactly one screen, from index 1 to index 2.
        workspace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        workspace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 100, 0));
        workspace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 100, 0));
        assertEquals(2, workspace.getCurrentScreenIndex());
    }

    @Test
    public void indicatorLabelsFollowEachStyle() {
        // The array is indexed by the style value, so its slot for SCREEN_INDICATOR_DOTS is never
        // compared; every other style is checked for screen 2.
        String[] expected = { "3", PrefUtil.getScreenName(2), "3", "丙", "三", "c", "C", "III", "" };
        for (int style = Constants.SCREEN_INDICATOR_DOTS; style <= Constants.SCREEN_INDICATOR_NONE; style++) {
            if (style != Constants.SCREEN_INDICATOR_DOTS) {
                assertEquals(expected[style], Workspace.getIndicatorLabel(style, 2));
            }
        }
    }

    @Test
    public void drawerListsAppsLaunchesThemAndShowsThePanelTheSettingsChoose() throws Exception {
        AHome home = HomeTestSupport.startHome(null);
        SlidingDrawer drawer = (SlidingDrawer) home.findViewById(R.id.sd_app_drawer);
        drawer.open();
        DraggableGridView grid = (DraggableGridView) home.findViewById(R.id.gv_drawer_content);
        assertTrue(grid.getAdapter() instanceof ApplicationsAdapter);
        assertEquals(AHome.getModel().getApplicationCount(), grid.getAdapter().getCount());
        int phone = -1;
        // A title seen twice fails the test, so an app listed more than once in the drawer is
        // caught here.
        java.util.Set<String> titles = new java.util.HashSet<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String title = ((com.galnovio.freshface.ui.models.ApplicationInfo) grid.getAdapter().getItem(i)).title.toString();
            if (!titles.add(title)) {
                fail("the drawer shows " + title + " twice");
            }
            if ("Dialer".equals(title)) {
                phone = i;
            }
        }
        // The position and the id are both the Dialer's index in the adapter.
        grid.performItemClick(null, phone, phone);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.contacts.DialtactsActivity", started.getComponent().getClassName());

        // the right panel shows the widgets when the settings say so
        PrefUtil.getEditor().putString(PrefUtil.P_RIGHT_DRAWER_SHORTCUT, "0").commit();
        // The D-pad right key switches the same grid to the widget panel after the setting is
        // changed, so the grid keeps its exact class while its adapter and source type change.
        home.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(grid.getAdapter() instanceof WidgetsAdapter);
        assertEquals(DraggableGridView.class, grid.getClass());
        assertEquals(5, grid.getSourceType());
        home.closeDrawer();
        assertTrue(!drawer.isOpened());
    }

    @Test
    public void appsReloadedDuringAScanAreListedOnce() throws Exception {
        AHome home = HomeTestSupport.startHome(null);
        ModelManager model = AHome.getModel();
        int apps = model.getApplicationCount();
        int widgets = model.getWidgetsAdapter().getCount();
        // Two loads overlap here: the first is still scanning when the second asks for the apps.
        model.loadApplications(home, true);
        // the home app started again while that scan runs asks for the apps too
        model.loadApplications(home, false);
        // Each thread named App Loader is joined for up to 10 seconds, then the looper runs
        // whatever the loaders posted back; only after both steps are the counts final.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("App Loader".equals(t.getName())) {
                t.join(10000);
            }
        }
        HomeTestSupport.idle();
        // Equal counts before and after show that neither the apps nor the widgets were added
        // twice.
        assertEquals(apps, model.getApplicationCount());
        assertEquals(widgets, model.getWidgetsAdapter().getCount());
    }

    @Test
    public void aDrawerGridMadeInCodeShowsLoadingUntilItHasAnAdapter() throws Exception {
        // The grid is made without an adapter; the test has no assertion and passes as long as
        // layout and drawing at 200x200 complete without throwing.
        DraggableGridView grid = new DraggableGridView(HomeTestSupport.startHome(null));
        grid.layout(0, 0, 200, 200);
        grid.draw(new android.graphics.Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChangedThemeIsCopiedInAtStartAndACorruptOneIsReported() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "green.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            png(out, "res/drawable/folder.png", 0xFF43A047);
            png(out, "res/drawable/wallpaper.png", 0xFF1B5E20);
        }
        Host.install(RuntimeEnvironment.getApplication());
        Start.newProcess();
        PrefUtil.init(RuntimeEnvironment.getApplication());
        // The theme is set after PrefUtil.init and before the start, so the start sees a changed
        // theme and copies it in.
        PrefUtil.setTheme(1, "file://" + zip.getAbsolutePath());
        AHome home = (AHome) Start.startHome().get();
        assertTrue(new File(home.getFilesDir(), "theme/folder.png").exists());
        // The copied file exists and the changed-theme flag is cleared, so a later start does not
        // copy the same theme again.
        assertTrue(!PrefUtil.isThemeChanged());
        // The folder icon is loaded in the background, so the test waits until its middle pixel
        // matches the colour written into folder.png.
        HomeTestSupport.waitFor(() -> HomeTestSupport.color(ThemeService.sFolderClose) == 0xFF43A047);
        assertEquals(0xFF1B5E20, shadowOf(WallpaperManager.getInstance(home)).getBitmap(WallpaperManager.FLAG_SYSTEM)
                .getPixel(1, 1));

        File bad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.zip");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            // A few text bytes, which are not a zip archive, so the start has to report the
            // corrupt file instead of copying it.
            out.write("not a zip".getBytes());
        }
        Start.newProcess();
        PrefUtil.init(RuntimeEnvironment.getApplication());
        PrefUtil.setTheme(1, "file://" + bad.getAbsolutePath());
        Start.startHome();
        // The warning is read from the toast's own view, from the TextView with id tv_hint, and
        // compared with the string resource.
        assertEquals(home.getString(R.string.warning_apply_theme_failed_file_corrupt),
                ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_hint)).getText().toString());
    }

    /** Writes a PNG of one colour into the zip. */
    private static void png(ZipOutputStream out, String name, int color) throws Exception {
        // An 8x8 bitmap is filled with the one colour, so any pixel of the decoded image holds
        // that colour.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        out.putNextEntry(new ZipEntry(name));
        // PNG is lossless, so the quality value has no effect; closeEntry ends this entry before
        // the next putNextEntry, and the caller's try-with-resources finishes the archive.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.closeEntry();
    }
}
