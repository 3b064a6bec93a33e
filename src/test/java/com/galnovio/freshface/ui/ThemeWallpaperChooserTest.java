/*
 * Robolectric tests of the theme wallpaper chooser. The first test starts from the home screen's
 * options menu, takes the intent the home starts for a result, and builds the chooser from it. It
 * then pages through a stub theme's three wallpapers and sets the last one. The second test checks
 * the warning dialogs shown when no theme is set or its images are absent, and the third checks
 * thumbnail sizing. The helpers click a view and drain the looper, read the page hint, and render
 * the shown drawable to sample its centre colour, so every assertion sees the screen after posted
 * work has run.
 */
package com.galnovio.freshface.ui;

import static com.galnovio.freshface.HomeTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;
import com.galnovio.stubs.Host;
import com.galnovio.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** The theme's wallpapers, reached from the home menu's Wallpaper item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeWallpaperChooserTest {
    /**
     * Application context shared by the stub host setup, the preferences and the wallpaper manager
     * shadow.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void pagesThroughTheThemesWallpapersAndSetsOne() throws Exception {
        Host.install(mApp);
        Start.newProcess();
        PrefUtil.init(mApp);
        // The theme is stored as a package name here under index 0, while the second test stores a
        // file URI under index 1; preferences must be initialised before it is written.
        PrefUtil.setTheme(0, "com.galnovio.stubs.theme.ocean");
        AHome home = (AHome) Start.startHome().get();
        Menu menu = new RoboMenu(home);
        // The menu is filled before item Menu.FIRST + 1 is selected; that opens a list dialog, and
        // tapping its item 0 starts the chooser for a result.
        home.onPrepareOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        // Building the chooser from the exact intent the home started passes along whatever extras
        // the home put in it.
        ThemeWallpaperChooser chooser = Robolectric.buildActivity(ThemeWallpaperChooser.class, intent).setup().get();

        // Three distinct centre colours after three pages proves each page shows a different
        // image, not the same one three times.
        Set<Integer> shown = new HashSet<>();
        assertEquals("1/3", hint(chooser));
        shown.add(shown(chooser));
        click(chooser, R.id.btn_next);
        assertEquals("2/3", hint(chooser));
        shown.add(shown(chooser));
        click(chooser, R.id.btn_next);
        shown.add(shown(chooser));
        click(chooser, R.id.btn_next);
        // Paging wraps both ways: three nexts from 1/3 come back to 1/3, and prev from 1/3 goes to
        // 3/3.
        assertEquals("1/3", hint(chooser));
        click(chooser, R.id.btn_prev);
        assertEquals("3/3", hint(chooser));
        assertEquals(Set.of(0xFF1565C0, 0xFF00897B, 0xFF283593), shown);

        int last = shown(chooser);
        click(chooser, R.id.btn_set);
        // The system wallpaper's pixel must equal the centre colour of the image last on show, so
        // the image set is the one displayed; setting also returns RESULT_OK and finishes the
        // chooser.
        assertEquals(last, shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(1, 1));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void warnsWhenNoThemeIsSetOrItsWallpapersCannotBeLoaded() throws Exception {
        Host.install(mApp);
        // Clearing before init leaves no theme stored, which is the case the first warning covers.
        PrefUtil.clear();
        PrefUtil.init(mApp);
        ThemeWallpaperChooser chooser = Robolectric.buildActivity(ThemeWallpaperChooser.class).setup().get();
        assertEquals(mApp.getString(R.string.warning_no_theme_set), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handler runs through the looper, so the finish is only seen after
        // idling.
        idle();
        assertTrue(chooser.isFinishing());

        // a theme chosen but not applied yet: none of its images are in
        Utilities.deleteFileRecursively(new File(mApp.getFilesDir(), "theme"));
        // A file URI to an apk that was never written, with the theme directory deleted, fails at
        // load rather than at lookup and gives the second, different warning.
        PrefUtil.setTheme(1, Uri.fromFile(new File(mApp.getCacheDir(), "some.apk")).toString());
        Robolectric.buildActivity(ThemeWallpaperChooser.class).setup();
        assertEquals(mApp.getString(R.string.warning_fail_to_load_wallpaper_from_theme), message());
    }

    @Test
    public void wallpaperThumbnailsFitTheirBox() {
        // A 960x800 image scaled to height 80 is a factor of 0.1, so it is 96 wide inside a
        // 107-wide thumbnail, about 5 px of margin each side; x=2 falls in that margin and x=53 in
        // the middle.
        Bitmap wallpaper = Bitmap.createBitmap(960, 800, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(0xFF283593);
        Bitmap thumb = Utilities.createWallpaperThumbnail(wallpaper);
        assertEquals(107, thumb.getWidth());
        assertEquals(80, thumb.getHeight());
        // scaled to 96x80 and centred: the margins stay clear
        assertEquals(0, thumb.getPixel(2, 40));
        assertEquals(0xFF283593, thumb.getPixel(53, 40));
    }

    /**
     * Text of the most recent dialog's message, compared against the warning strings.
     */
    private static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static String hint(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_hint)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // Idling after the click lets handlers it posted run before the caller's next assertion.
        a.findViewById(id).performClick();
        idle();
    }

    /** The colour at the middle of the image on show. */
    private static int shown(Activity a) {
        // Drawing into a bitmap at the intrinsic size works for any Drawable type, not only a
        // BitmapDrawable; the centre pixel is sampled because each test wallpaper is compared as a
        // single colour.
        Drawable d = ((ImageView) a.findViewById(R.id.iv_wallpaper)).getDrawable();
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
