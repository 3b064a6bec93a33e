/*
 * Drives the Settings preference screens as a user would. Tests tap rows through nested
 * sub-screens, answer list and colour dialogs, and return results from a stub font app. Each test
 * checks that what the screen writes is what PrefUtil's getters read back, in value and in type.
 * The last test opens Settings from the home menu, changes several options and destroys Settings.
 * It then waits for the running AHome to apply the changes to its screens, labels, drawer and
 * broadcasts.
 */
package com.galnovio.freshface.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.R;
import com.galnovio.freshface.preference.DesktopFontPreviewPreference;
import com.galnovio.freshface.preference.DrawerFontPreviewPreference;
import com.galnovio.freshface.ui.dialogs.ColorPickerDialog;
import com.galnovio.freshface.ui.models.ApplicationInfo;
import com.galnovio.freshface.ui.views.BubbleTextView;
import com.galnovio.freshface.ui.views.ColorClickWheel;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;
import com.galnovio.stubs.FontProvider;
import com.galnovio.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void newProcess() {
        // Clearing PrefUtil before each test means every test sees the defaults that opening
        // Settings writes, not values left by another test.
        PrefUtil.clear();
    }

    @Test
    public void opensWithEveryPreferenceOfTheTypeTheCodeCasts() {
        Settings settings = open().get();

        assertTypes(settings, CheckBoxPreference.class, "pref.use.texture.background", "pref.enable.worldtour",
                "pref.show.add.item", "pref.show.wallpaper.item", "pref.show.search.item", "pref.show.notifications.item",
                "pref.show.system.settins.item", "pref.show.ahome.console", "pref.show.import.export",
                "pref.apply.theme.wallpaper");
        assertTypes(settings, ListPreference.class, "pref.screen.indicator", "pref.screen.count",
                "pref.desktop.icon.label.font.size", "pref.drawer.icon.label.font.size", "pref.left.drawer.shortcut",
                "pref.right.drawer.shortcut");
        assertTypes(settings, Preference.class, "pref.drawer.background.color", "pref.icon.bubble.color",
                "pref.icon.label.color", "pref.desktop.icon.focus.color", "pref.drawer.icon.focus.color",
                "pref.drawer.icon.label.color", "pref.restore.desktop.font.default", "pref.restore.drawer.font.default",
                "pref.freshface.version");
        assertTypes(settings, PreferenceScreen.class, "pref.screen.drawer.icon.label.font",
                "pref.screen.desktop.icon.label.font");
        assertTypes(settings, DesktopFontPreviewPreference.class, "pref.desktop.font.preview");
        assertTypes(settings, DrawerFontPreviewPreference.class, "pref.drawer.font.preview");
        assertTypes(settings, EditTextPreference.class, "pref.theme.external.storage.root");

        // The defaults the screen writes are what the getters fall back to, in the types they read.
        assertEquals(5, PrefUtil.getScreenCount());
        assertEquals(0, PrefUtil.getScreenIndicator());
        assertEquals(14, PrefUtil.getDesktopIconLabelFontSize());
        assertEquals(14, PrefUtil.getDrawerIconLabelFontSize());
        assertFalse(PrefUtil.shouldShowLeftDrawer());
        assertFalse(PrefUtil.shouldShowRightDrawer());
        assertTrue(PrefUtil.shouldUseTextureBackground());
        assertEquals("FreshFace/Theme", PrefUtil.getThemeExternalStorageRoot());
        assertEquals(0xEB191919, PrefUtil.getDrawerBackgroundColor());
        assertEquals("Version 1.0", settings.findPreference("pref.freshface.version").getSummary());
    }

    @Test
    public void colorPickerSetsEachColorAndDefaultRestoresIt() {
        Settings settings = open().get();
        Map<String, IntSupplier> colors = new LinkedHashMap<>();
        colors.put("pref.drawer.background.color", PrefUtil::getDrawerBackgroundColor);
        colors.put("pref.icon.bubble.color", PrefUtil::getDesktopIconBubbleColor);
        colors.put("pref.icon.label.color", PrefUtil::getDesktopIconLabelColor);
        colors.put("pref.desktop.icon.focus.color", PrefUtil::getDesktopIconFocusColor);
        colors.put("pref.drawer.icon.focus.color", PrefUtil::getDrawerIconFocusColor);
        colors.put("pref.drawer.icon.label.color", PrefUtil::getDrawerIconLabelColor);
        for (Map.Entry<String, IntSupplier> e : colors.entrySet()) {
            // With the transparency bar at 55, the alpha is 255 - 55 = 200, which is 0xC8. So
            // every colour preference must read 0xC8FF0000 and be stored as an Integer.
            assertEquals(e.getKey(), 0xC8FF0000, pickColor(settings, e.getKey(), 55));
            assertEquals(e.getKey(), 0xC8FF0000, e.getValue().getAsInt());
            assertTrue(e.getKey(), PrefUtil.sPref.getAll().get(e.getKey()) instanceof Integer);
        }

        // Reopening the picker shows the stored transparency. The Default button then resets the
        // colour, and tapping the centre commits it.
        click(settings, "pref.icon.bubble.color");
        ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(55, ((SeekBar) dialog.findViewById(R.id.sb_transparence)).getProgress());
        dialog.findViewById(R.id.btn_default).performClick();
        tapCenter(dialog);
        assertEquals(0xB2191919, PrefUtil.getDesktopIconBubbleColor());
    }

    @Test
    public void fontFromAProviderIsPreviewedAndRestoredAfterConfirm() throws Exception {
        FontProvider.install(RuntimeEnvironment.getApplication());
        Settings settings = open().get();
        // Opens the drawer font-and-colour sub-screen first, so its preview row is shown and its
        // typeface can be compared before and after.
        click(settings, "pref.screen.drawer.font.and.color");
        PreferenceScreen screen = (PreferenceScreen) settings.findPreference("pref.screen.drawer.font.and.color");
        Typeface before = previewTitle(screen).getTypeface();

        click(settings, "pref.screen.drawer.icon.label.font");
        chooseFontProvider(settings);
        assertEquals(FontProvider.PACKAGE, PrefUtil.getDrawerIconLabelFontPackage());
        assertEquals(FontProvider.sFontPath, PrefUtil.getDrawerIconLabelFontPath());
        assertEquals("The font is selected.", ShadowToast.getTextOfLatestToast());
        // A provider font must change the preview's typeface straight away.
        assertNotEquals(before, previewTitle(screen).getTypeface());

        click(settings, "pref.restore.drawer.font.default");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.warning_conform_restore_drawer_font_default),
                shadowOf(confirm).getMessage().toString());
        // The negative answer keeps the provider font. The positive answer then resets the package
        // to "" and restores the preview's earlier typeface.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        HomeTestSupport.idle();
        assertEquals(FontProvider.PACKAGE, PrefUtil.getDrawerIconLabelFontPackage());

        click(settings, "pref.restore.drawer.font.default");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeTestSupport.idle();
        assertEquals("", PrefUtil.getDrawerIconLabelFontPackage());
        assertEquals("The font and colors are restored to default.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, previewTitle(screen).getTypeface());
    }

    @Test
    public void noFontProviderWarnsAndOffersTheMarket() {
        Settings settings = open().get();
        click(settings, "pref.screen.desktop.icon.label.font");
        // With no font provider installed, no chooser is started. The warning's positive button
        // opens a market search instead.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.warning_no_font_provider_found), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeTestSupport.idle();
        assertEquals("market://search?q=aHome Font Bundle", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void listsAndSwitchesWriteWhatThePrefUtilGettersRead() {
        Settings settings = open().get();
        // Each pick goes through the list dialog. The getters must read numbers and booleans back
        // from what was stored, so "7" comes back as 7.
        pick(settings, "pref.screen.count", "7");
        pick(settings, "pref.screen.indicator", "6");
        pick(settings, "pref.desktop.icon.label.font.size", "18");
        pick(settings, "pref.drawer.icon.label.font.size", "10");
        pick(settings, "pref.left.drawer.shortcut", "0");
        pick(settings, "pref.right.drawer.shortcut", "1");
        // Clicking a checkbox row toggles it, so texture background, on by default, goes off and
        // the world tour goes on.
        click(settings, "pref.use.texture.background");
        click(settings, "pref.enable.worldtour");

        assertEquals(7, PrefUtil.getScreenCount());
        assertEquals(6, PrefUtil.getScreenIndicator());
        assertEquals(18, PrefUtil.getDesktopIconLabelFontSize());
        assertEquals(10, PrefUtil.getDrawerIconLabelFontSize());
        assertTrue(PrefUtil.shouldShowLeftDrawer());
        assertEquals(0, PrefUtil.getLeftDrawerContent());
        assertEquals(1, PrefUtil.getRightDrawerContent());
        assertFalse(PrefUtil.shouldUseTextureBackground());
        assertTrue(PrefUtil.shouldEnableWorldTour());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeMenuOpensSettingsAndHomeAppliesWhatChangedOnLeaving() throws Exception {
        // Seeds a Dialer shortcut on screen 2, so the desktop has a label whose typeface and
        // colour can be checked.
        AHome home = HomeTestSupport.startHome("<favorites><favorite package=\"com.android.contacts\""
                + " class=\"com.android.contacts.DialtactsActivity\" screen=\"2\" x=\"0\" y=\"0\"/></favorites>");
        ActivityController<Settings> controller = openFromMenu(home);
        Settings settings = controller.get();
        pick(settings, "pref.screen.count", "7");
        click(settings, "pref.screen.desktop.icon.label.font");
        chooseFontProvider(settings);
        int labelColor = pickColor(settings, "pref.icon.label.color", 0);
        int drawerColor = pickColor(settings, "pref.drawer.background.color", 100);
        pickColor(settings, "pref.drawer.icon.focus.color", 0);
        pick(settings, "pref.left.drawer.shortcut", "0");
        click(settings, "pref.enable.worldtour");
        // Adds a Calculator app while Settings is open; the drawer must list it after the home
        // reloads.
        Host.addActivity(home.getPackageManager(), Host.APPS_PACKAGE, Host.APPS_PACKAGE + ".Calculator", "Calculator",
                Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // The home applies the changes only when Settings is left, so the controller runs pause,
        // stop and destroy.
        controller.pause().stop().destroy();

        HomeTestSupport.waitFor(() -> home.getWorkspace().getChildCount() == 7
                && HomeTestSupport.findWidget(home, BubbleTextView.class) != null);
        BubbleTextView label = HomeTestSupport.findWidget(home, BubbleTextView.class);
        // Draws the label once into a scratch bitmap before its typeface and colour are read.
        label.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertNotEquals(Typeface.DEFAULT, ThemeService.sDesktopTypeface);
        assertSame(ThemeService.sDesktopTypeface, label.getTypeface());
        assertEquals(labelColor, label.getCurrentTextColor());

        GridView drawer = (GridView) home.findViewById(R.id.gv_drawer_content);
        assertEquals(drawerColor, ((ColorDrawable) drawer.getBackground()).getColor());
        // the drawer's selector takes the new focus colour, and the home screen still shows
        int[] focused = { android.R.attr.state_window_focused };
        // A freshly built grid selector and the drawer's selector are put in the same state, and
        // their colours must match.
        Drawable selector = Utilities.createGridSelector();
        selector.setState(focused);
        drawer.getSelector().setState(focused);
        assertEquals(HomeTestSupport.color(selector), HomeTestSupport.color(drawer.getSelector()));
        // After the changes, the home is expected to show screen index 3.
        assertEquals(3, home.getWorkspace().getCurrentScreenIndex());
        HomeTestSupport.waitFor(() -> drawerShows(drawer, "Calculator"));

        Intent backgrounder = null;
        // Keeps the last BACKGROUNDER_CONTROL broadcast sent; after these changes it must carry
        // enablement true.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().endsWith(".BACKGROUNDER_CONTROL")) {
                backgrounder = sent;
            }
        }
        assertTrue(backgrounder.getBooleanExtra("enablement", false));
    }

    private static void assertTypes(Settings settings, Class<?> type, String... keys) {
        for (String key : keys) {
            Preference pref = settings.findPreference(key);
            // assertSame on classes needs the exact type, so a subclass or a missing key (null)
            // fails, with the key as the message.
            assertSame(key, type, pref == null ? null : pref.getClass());
        }
    }

    // ---- the user's moves

    /** Starts Settings as the console's button does. */
    private static ActivityController<Settings> open() {
        // setup() runs create, start and resume, so the preference rows are ready to tap.
        return Robolectric.buildActivity(Settings.class,
                new Intent(RuntimeEnvironment.getApplication(), Settings.class)).setup();
    }

    /** Picks Settings from the home menu and starts what it asks for. */
    private static ActivityController<Settings> openFromMenu(AHome home) {
        RoboMenu menu = new RoboMenu(home);
        home.onPrepareOptionsMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            // Matches the menu title "Settings" and keeps the last match. Settings is then built
            // from the intent the home started, so any extras the home adds are kept.
            if ("Settings".equals(menu.getItem(i).getTitle().toString())) {
                item = menu.getItem(i);
            }
        }
        home.onOptionsItemSelected(item);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Settings.class, started).setup();
    }

    /** Taps a preference's row, opening the sub-screens on the way to it as a user does. */
    private static void click(Settings settings, String key) {
        assertTrue(key, click(settings.getPreferenceScreen(), key));
        HomeTestSupport.idle();
    }

    /**
     * Searches this screen's rows for the key first. Only if none matches does it open the first
     * sub-screen holding the key, idle, and repeat inside it. Returns false when no screen holds
     * the key, which the caller turns into a failed assertion.
     */
    private static boolean click(PreferenceScreen screen, String key) {
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                screen.onItemClick(null, null, i, i);
                return true;
            }
        }
        // This second pass runs only when the first found nothing, so a key that is itself a
        // sub-screen row is clicked rather than searched inside.
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof PreferenceScreen && ((PreferenceScreen) row).findPreference(key) != null) {
                screen.onItemClick(null, null, i, i);
                HomeTestSupport.idle();
                return click((PreferenceScreen) row, key);
            }
        }
        return false;
    }

    /** Opens a list preference and taps the entry of the given value. */
    private static void pick(Settings settings, String key, String value) {
        ListPreference pref = (ListPreference) settings.findPreference(key);
        click(settings, key);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The value must be one of the preference's entry values; its index among the entries is
        // the row index in the dialog's list.
        int index = pref.findIndexOfValue(value);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        HomeTestSupport.idle();
    }

    /** Opens the colour picker of a preference, sets the transparency bar, picks red on the ring and taps the centre. */
    private static int pickColor(Settings settings, String key, int transparence) {
        click(settings, key);
        ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sb_transparence)).setProgress(transparence);
        ColorClickWheel wheel = (ColorClickWheel) dialog.findViewById(R.id.ccw_color);
        // Touches at 84% of the radius to the right of the centre, the point on the wheel's ring
        // the test expects to give pure red. The centre tap then commits the colour and closes the
        // dialog.
        float c = wheel.getWidth() / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, c + c * 0.84f, c);
        touch(wheel, MotionEvent.ACTION_UP, c + c * 0.84f, c);
        tapCenter(dialog);
        assertFalse(dialog.isShowing());
        // The expected colour takes its alpha from the bar: a transparence of 100 gives 155 << 24,
        // so 0x9BFF0000.
        return (255 - transparence) << 24 | 0xFF0000;
    }

    private static void tapCenter(Dialog dialog) {
        ColorClickWheel wheel = (ColorClickWheel) dialog.findViewById(R.id.ccw_color);
        float c = wheel.getWidth() / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, c, c);
        touch(wheel, MotionEvent.ACTION_UP, c, c);
        HomeTestSupport.idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and up get the same down time and event time and no meta state, and are handed to
        // the wheel through dispatchTouchEvent.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Answers the chooser Settings started: the user picks the font app, which runs and answers with
     * its font; the answer goes back to Settings.
     */
    private static void chooseFontProvider(Settings settings) {
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps the real request in EXTRA_INTENT. It is copied and pointed at the
        // first activity that resolves it, so a single installed provider is enough.
        Intent target = new Intent((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT));
        List<ResolveInfo> providers = settings.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
        target.setClassName(providers.get(0).activityInfo.packageName, providers.get(0).activityInfo.name);
        Activity provider = Robolectric.buildActivity(FontProvider.class, target).setup().get();
        // The stub provider finishes during its own setup with a result. That result code and data
        // are delivered back to Settings as the chooser's answer.
        assertTrue(provider.isFinishing());
        shadowOf(settings).receiveResult(chooser.intent, shadowOf(provider).getResultCode(),
                shadowOf(provider).getResultIntent());
        HomeTestSupport.idle();
    }

    /** The title of the font preview row that an open sub-screen shows now. */
    private static TextView previewTitle(PreferenceScreen screen) {
        // Reads from the sub-screen's dialog, so the sub-screen must be open. Throws when no row
        // shows the preview text.
        ListView list = (ListView) screen.getDialog().findViewById(android.R.id.list);
        String text = list.getContext().getString(R.string.preview_text_of_font);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && text.equals(title.getText().toString())) {
                return title;
            }
        }
        throw new AssertionError("no preview row");
    }

    private static boolean drawerShows(GridView drawer, String title) {
        ListAdapter apps = drawer.getAdapter();
        // The adapter is null until the drawer has loaded, so the loop guards against it and
        // waitFor keeps polling.
        for (int i = 0; apps != null && i < apps.getCount(); i++) {
            if (apps.getItem(i) instanceof ApplicationInfo && title.equals(String.valueOf(((ApplicationInfo) apps.getItem(i)).title))) {
                return true;
            }
        }
        return false;
    }
}
