/*
 * Exercises the My themes screen against a stubbed host that holds a theme app, a downloaded theme
 * file and backup folders. Each test starts the home app fresh through startHome, opens the screen
 * and waits for its background scan. It then drives the screen through choose, which taps a row
 * and picks an entry of the menu that row opens. Results reach the running home when the intent My
 * themes started is handed to the home's controller. The test then waits for the reload and checks
 * preferences, theme colours, desktop items and the wallpaper.
 */
package com.galnovio.freshface.ui;

import static com.galnovio.freshface.HomeTestSupport.color;
import static com.galnovio.freshface.HomeTestSupport.idle;
import static com.galnovio.freshface.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.views.BubbleTextView;
import com.galnovio.freshface.ui.views.CellLayout;
import com.galnovio.freshface.utils.DBUtil;
import com.galnovio.freshface.utils.ExportSettingsTask;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;
import com.galnovio.stubs.Start;
import com.galnovio.stubs.ThemeApps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** My themes, opened from the console while the home runs, on the host's theme app, theme file and backups. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyThemesTest {
    /**
     * Package of the stub theme app; selecting it stores this name as the theme package, with
     * source 0.
     */
    private static final String OCEAN = "com.galnovio.stubs.theme.ocean";
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Backups are kept one folder per name under FreshFace/Backup. The Sunset file sits in the
     * Downloads folder, which startHome deletes before each start.
     */
    private final File mBackups = new File(Environment.getExternalStorageDirectory(), "FreshFace/Backup");
    private final File mSunset = new File(Environment.getExternalStorageDirectory(), "FreshFace/Theme/Downloads/Sunset 1.0.apk");

    /** A restore ends with a desktop reload; it finishes here, not in the next test. */
    @After
    public void finishReload() throws Exception {
        Start.waitForLoad();
    }

    @Test
    public void listsThemeFilesThemeAppsBackupsAndTheDefaultWithAHintWhileScanningAndWhenNoneIsSaved() throws Exception {
        startHome(null);
        new File(mBackups, "Mine").mkdirs();
        // create() alone shows the loading hint on child 0. Only start and resume begin the scan
        // that switches the view to child 1, the list.
        ActivityController<MyThemes> controller = Robolectric.buildActivity(MyThemes.class).create();
        MyThemes themes = controller.get();
        ViewAnimator center = (ViewAnimator) themes.findViewById(R.id.va_center_area);
        assertEquals(0, center.getDisplayedChild());
        assertEquals(themes.getString(R.string.loading), text(themes, R.id.tv_hint));
        controller.start().resume().visible();
        waitFor(() -> center.getDisplayedChild() == 1);
        // Rows come in a fixed order: the default look, backups, theme apps, then theme files.
        // Dates are checked only by prefix because they depend on file times.
        assertEquals("Default theme|The look FreshFace comes with", row(themes, 0));
        assertTrue(row(themes, 1).startsWith("Mine|Saved on "));
        assertEquals("Ocean|Installed theme app", row(themes, 2));
        assertTrue(row(themes, 3).startsWith("Sunset 1.0|Downloaded on "));
        // what each kind offers
        assertEquals("[Select]", choose(themes, 0, null));
        assertEquals("[Restore, Delete]", choose(themes, 1, null));
        assertEquals("[Select, Uninstall]", choose(themes, 2, null));
        assertEquals("[Select, Delete]", choose(themes, 3, null));

        // With the backup, the file and the app all removed, a fresh screen ends its scan on child
        // 0 with the no-saved-themes hint.
        new File(mBackups, "Mine").delete();
        mSunset.delete();
        shadowOf(mApp.getPackageManager()).deletePackage(OCEAN);
        MyThemes empty = Robolectric.buildActivity(MyThemes.class).setup().get();
        waitFor(() -> empty.getString(R.string.no_saved_themes).equals(text(empty, R.id.tv_hint)));
        assertEquals(0, ((ViewAnimator) empty.findViewById(R.id.va_center_area)).getDisplayedChild());
    }

    @Test
    public void selectingAThemeAppAppliesItInTheRunningHome() throws Exception {
        ActivityController<? extends Activity> home = startHome(null);
        MyThemes themes = open();
        // No backup exists here, so row 1 is the Ocean theme app.
        choose(themes, 1, "Select");
        assertEquals("Theme \"Ocean\" is selected.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, PrefUtil.getThemeSource());
        assertEquals(OCEAN, PrefUtil.getThemePackage());
        // Selecting stores source 0 with the package, shows a toast and finishes the screen. The
        // home applies the theme only when it receives the intent that was started.
        assertTrue(themes.isFinishing());

        home.newIntent(started(themes, AHome.class));
        Start.waitForLoad();
        File theme = new File(mApp.getFilesDir(), "theme");
        // Applying extracts the theme app's wallpaper to files/theme/wallpaper2.png. The system
        // wallpaper, folder, drawer background and Dialer icon colours then come from Ocean.
        assertTrue(new File(theme, "wallpaper2.png").exists());
        assertEquals(0xFF1565C0, wallpaper().getPixel(1, 1));
        waitFor(() -> color(ThemeService.sFolderClose) == 0xFFFDD835);
        assertEquals(0xFF0D47A1, ThemeService.sDrawerBg.getPixel(1, 1));
        assertEquals(0xFFE53935, color(phone((AHome) home.get()).getCompoundDrawables()[1]));
    }

    @Test
    public void restoreBringsBackTheSavedDesktopThemeAndWallpaper() throws Exception {
        ActivityController<? extends Activity> home = startHome(OCEAN);
        // The backup must keep this green wallpaper and seven screens, so the restore can be told
        // apart from the state set up afterwards.
        ownWallpaper();
        screens(7);
        File backup = save(home.get(), "Blue desktop");
        int items = DBUtil.getItemCount(mApp);
        // then the user moves on: fewer screens, another theme and an empty desktop
        screens(3);
        // Source 1 with a file URI switches to Sunset. Waiting for its folder colour proves the
        // switch was applied before the desktop is emptied.
        PrefUtil.setTheme(1, Uri.fromFile(mSunset).toString());
        home.newIntent(new Intent(mApp, AHome.class));
        waitFor(() -> color(ThemeService.sFolderClose) == 0xFF8E24AA);
        DBUtil.deleteAll(mApp);

        MyThemes themes = open();
        // Row 0 offers Restore in this test. The restore runs in the background, so the test waits
        // for the screen to finish.
        choose(themes, 0, "Restore");
        waitFor(themes::isFinishing);
        // The completion broadcast and the intent that restarts the home both name the same backup
        // folder under backup_dir.
        Intent done = shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("RESTORE_THEME_COMPLETED")).findFirst().get();
        assertEquals(backup, done.getSerializableExtra("backup_dir"));
        Intent start = started(themes, AHome.class);
        assertEquals(backup, start.getSerializableExtra("backup_dir"));
        home.newIntent(start);
        Start.waitForLoad();
        assertEquals(OCEAN, PrefUtil.getThemePackage());
        waitFor(() -> color(ThemeService.sFolderClose) == 0xFFFDD835);
        assertEquals(items, DBUtil.getItemCount(mApp));
        // After the restore, the database count, the screen count and the number of views on
        // screens must all match the backup, and the Dialer shortcut must be back.
        assertEquals(7, ((AHome) home.get()).getWorkspace().getChildCount());
        assertEquals("every restored item is on a screen", items, shown((AHome) home.get()));
        assertNotNull(phone((AHome) home.get()));
        assertEquals(0xFF2E7D32, wallpaper().getPixel(1, 1));
    }

    @Test
    public void homeMenuRestoreBringsBackTheSavedThemeAndWallpaper() throws Exception {
        ActivityController<? extends Activity> home = startHome(OCEAN);
        ownWallpaper();
        save(home.get(), "Desktop");
        PrefUtil.setTheme(1, Uri.fromFile(mSunset).toString());
        home.newIntent(new Intent(mApp, AHome.class));
        waitFor(() -> color(ThemeService.sFolderClose) == 0xFF8E24AA);

        Menu menu = new RoboMenu(home.get());
        home.get().onPrepareOptionsMenu(menu);
        // Builds the home's options menu and chooses the item with id Menu.FIRST + 8. This restore
        // needs no My themes screen and applies in place.
        home.get().onOptionsItemSelected(menu.findItem(Menu.FIRST + 8));
        waitFor(() -> color(ThemeService.sFolderClose) == 0xFFFDD835);
        assertEquals(OCEAN, PrefUtil.getThemePackage());
        assertEquals(0xFF2E7D32, wallpaper().getPixel(1, 1));
    }

    /** Sets a wallpaper of the user's own, green, which a backup keeps. */
    private void ownWallpaper() throws java.io.IOException {
        Bitmap own = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        own.eraseColor(0xFF2E7D32);
        WallpaperManager.getInstance(mApp).setBitmap(own);
    }

    /** Sets the number of screens as Settings does. */
    private void screens(int count) throws InterruptedException {
        PrefUtil.setScreenCount(count);
        // Sends the same update Settings triggers, with the screen-count flag set. waitForLoad
        // returns after the home has rebuilt its screens.
        mApp.sendBroadcast(new Intent("com.galnovio.freshface.broadcast.UPDATE_HOME_UI")
                .putExtra(com.galnovio.freshface.Constants.BC_KEY_SCREEN_COUNT_CHANGED, true));
        Start.waitForLoad();
    }

    /** The desktop items that have a view on a screen. */
    private static int shown(AHome home) {
        int count = 0;
        // Counts child views over all screens; shortcuts and widgets both count, so the total can
        // be compared with DBUtil.getItemCount.
        for (int s = 0; s < home.getWorkspace().getChildCount(); s++) {
            count += home.getWorkspace().getScreen(s).getChildCount();
        }
        return count;
    }

    @Test
    public void aFailedRestoreWipesWhatItImported() throws Exception {
        ActivityController<? extends Activity> home = startHome(null);
        File backup = save(home.get(), "Broken");
        // Overwrites weather.db in the backup with plain text, so importing that database fails
        // partway through the restore.
        try (FileOutputStream out = new FileOutputStream(new File(backup, "databases/weather.db"))) {
            out.write("not a database".getBytes());
        }
        MyThemes themes = open();
        choose(themes, 0, "Restore");
        waitFor(themes::isFinishing);
        // the launcher database was imported before the weather one failed, and is emptied again
        assertEquals(0, DBUtil.getItemCount(mApp));
    }

    @Test
    public void deleteRemovesFilesAndBackupsWarnsWhenItCannotAndUninstallAsksThePlatform() throws Exception {
        startHome(null);
        // Adds an empty backup named Mine and a second theme file, Spare.apk; the deletes below
        // use their row positions.
        new File(mBackups, "Mine/databases").mkdirs();
        File spare = new File(mSunset.getParentFile(), "Spare.apk");
        ThemeApps.packageFile("sunset", spare);
        MyThemes themes = open();
        // Each delete removes its row, so once Spare and Mine are gone, Sunset 1.0 has moved up to
        // row 2.
        choose(themes, 3, "Delete");
        assertFalse(spare.exists());
        choose(themes, 1, "Delete");
        assertFalse(new File(mBackups, "Mine").exists());
        assertTrue(row(themes, 2).startsWith("Sunset 1.0|"));

        // a theme file someone else removed since the list was made
        mSunset.delete();
        // The file is already gone, so the delete fails: a warning dialog shows and the row stays,
        // leaving three rows.
        choose(themes, 2, "Delete");
        assertEquals(themes.getString(R.string.warning_failed_to_delete_theme),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(3, themes.getListView().getAdapter().getCount());

        choose(themes, 1, "Uninstall");
        // Uninstall does not remove the app itself; it starts ACTION_DELETE for the package URI
        // and waits for a result. The test plays the platform's part by deleting the package and
        // answering RESULT_OK, after which the screen rescans.
        Intent uninstall = shadowOf(themes).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + OCEAN, uninstall.getDataString());
        shadowOf(mApp.getPackageManager()).deletePackage(OCEAN);
        shadowOf(themes).receiveResult(uninstall, Activity.RESULT_OK, null);
        waitFor(() -> themes.getString(R.string.no_saved_themes).equals(text(themes, R.id.tv_hint)));
    }

    /** Starts the home app with the theme given (null for the default look) as the start does. */
    private ActivityController<? extends Activity> startHome(String theme) throws Exception {
        // Wipes backups and the Downloads folder before installing the host stub, then simulates a
        // new process and reloads preferences so nothing from an earlier test remains. A non-null
        // theme is stored as a theme app, with source 0, before the home starts.
        Utilities.deleteFileRecursively(mBackups);
        Utilities.deleteFileRecursively(mSunset.getParentFile());
        com.galnovio.stubs.Host.install(mApp);
        Start.newProcess();
        PrefUtil.init(mApp);
        if (theme != null) {
            PrefUtil.setTheme(0, theme);
        }
        return Start.startHome();
    }

    /** Opens My themes as the console's button does and waits for its list. */
    private MyThemes open() throws InterruptedException {
        MyThemes themes = Robolectric.buildActivity(MyThemes.class, new Intent(mApp, MyThemes.class)).setup().get();
        // The list adapter is set only when the background scan ends, so waiting for it means rows
        // can be read.
        waitFor(() -> themes.getListAdapter() != null);
        return themes;
    }

    /** Saves the desktop, its settings and wallpaper into a backup folder, as saving the current theme does. */
    private File save(Activity activity, String name) throws InterruptedException {
        File dir = new File(mBackups, name);
        // The task reports through onPostExecute. A one-element array lets the anonymous subclass
        // hand its Boolean back, and null means the task is still running.
        Boolean[] result = new Boolean[1];
        new ExportSettingsTask(activity, dir) {
            @Override
            protected void onPostExecute(Boolean success) {
                result[0] = success;
            }
        }.execute();
        waitFor(() -> result[0] != null);
        assertTrue(result[0]);
        return dir;
    }

    /** Taps the row, and picks the named item of the menu it opens (null: closes it); gives the menu's items. */
    private static String choose(MyThemes themes, int position, String item) {
        ListView list = themes.getListView();
        // getChildAt(position) indexes the rows currently laid out, so the tapped row must have a
        // view.
        list.performItemClick(list.getChildAt(position), position, position);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        if (item == null) {
            menu.dismiss();
        } else {
            // Clicks the item by its index in the menu. The returned string is List.toString of
            // all the items, for example "[Select, Delete]".
            shadowOf(menu).clickOnItem(items.indexOf(item));
            idle();
        }
        return items.toString();
    }

    private static String row(MyThemes themes, int position) {
        View v = themes.getListView().getChildAt(position);
        // Joins the row's name and date, for example "Ocean|Installed theme app".
        return ((TextView) v.findViewById(R.id.tv_name)).getText() + "|" + ((TextView) v.findViewById(R.id.tv_date)).getText();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity a, Class<?> cls) {
        // Pops the next started intent and checks its target class before returning it.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static BubbleTextView phone(AHome home) {
        for (int s = 0; s < home.getWorkspace().getChildCount(); s++) {
            CellLayout screen = home.getWorkspace().getScreen(s);
            for (int i = 0; i < screen.getChildCount(); i++) {
                View v = screen.getChildAt(i);
                // Returns the first Dialer shortcut found on any screen, or null when the desktop
                // has none.
                if (v instanceof BubbleTextView && "Dialer".equals(((BubbleTextView) v).getText().toString())) {
                    return (BubbleTextView) screen.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The colour at the middle of the drawable. */
    private Bitmap wallpaper() {
        // Returns the bitmap last handed to the wallpaper shadow for the system wallpaper; callers
        // sample a single pixel from it.
        return shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }
}
