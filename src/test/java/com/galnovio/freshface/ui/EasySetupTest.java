/*
 * Drives the setup console end to end under Robolectric, following each screen to the next through
 * Robolectric's queue of started intents. Each test starts the home app or a console screen, taps
 * buttons, and builds every following screen from the intent its predecessor started, so helper
 * calls must follow the order in which screens start one another. The final install intent goes
 * back to the running AHome through onNewIntent. Tests then poll with waitFor until the background
 * rebuild, download or export shows on the desktop, in preferences, in files or in the wallpaper.
 * Constants.SETUP is static state shared by every screen and is reset before each test.
 */
package com.galnovio.freshface.ui;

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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.freshface.ui.views.BubbleTextView;
import com.galnovio.freshface.ui.views.Workspace;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.stubs.ThemeServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EasySetupTest {
    /**
     * Favorites XML that seeds the desktop with one shortcut at screen 0, cell 0,0. home() checks
     * that it comes up as a single titled item, so tests can tell when a setup has replaced the
     * desktop.
     */
    private static final String START = "<favorites><favorite package=\"com.google.android.gm\""
            + " class=\"com.google.android.gm.ConversationListActivityGmail\" screen=\"0\" x=\"0\" y=\"0\"/></favorites>";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted because themes are downloaded to the external
        // storage directory and backups are written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Constants.SETUP is static and outlives a test in the same process, so its method and
        // fields are cleared before each test; otherwise a choice made in one test would carry
        // into the next.
        Constants.SETUP.setupMethod = 0;
        Constants.SETUP.reset();
    }

    /** The home app running with one item, as before a setup. */
    private AHome home() throws Exception {
        AHome home = HomeTestSupport.startHome(START);
        assertEquals("0:Gmail", titles(home));
        return home;
    }

    /** Starts the console as the launcher does. */
    private EasySetup console() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName());
        // Resolving the launcher intent checks that EasySetup is what the package's launcher entry
        // points at, instead of starting the class directly.
        ResolveInfo info = mApp.getPackageManager().resolveActivity(launch, 0);
        assertEquals(EasySetup.class.getName(), info.activityInfo.name);
        launch.setClassName(mApp, info.activityInfo.name);
        // setup() runs create, start and resume, so the returned console already has its views and
        // click handlers.
        return Robolectric.buildActivity(EasySetup.class, launch).setup().get();
    }

    /** The screen the last one started, started in its turn. */
    private <T extends Activity> T next(Class<T> cls) {
        // Pops the oldest started intent not yet taken from the application's queue. Each call
        // consumes one, so calls must match the order in which screens started them.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idle() runs work posted to the main looper, so handlers that start activities or show
        // dialogs have finished before the test inspects the result.
        idle();
    }

    private static AlertDialog dialog() {
        // Only the most recently shown dialog is returned; a dialog shown on top of another hides
        // the earlier one from the test.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The desktop's items as logical screen:title. */
    private static String titles(AHome home) {
        Workspace workspace = home.getWorkspace();
        StringBuilder out = new StringBuilder();
        // Walks every physical screen and every child view, reading the ItemInfo tag, and maps the
        // physical index to a logical one with Workspace.physical2Logic. Items without a title,
        // such as widgets, appear as "n:null".
        for (int s = 0; s < workspace.getChildCount(); s++) {
            ViewGroup screen = workspace.getScreen(s);
            for (int i = 0; i < screen.getChildCount(); i++) {
                ItemInfo item = (ItemInfo) screen.getChildAt(i).getTag();
                out.append(out.length() == 0 ? "" : ",").append(Workspace.physical2Logic(s)).append(':')
                        .append(item.title);
            }
        }
        return out.toString();
    }

    /** Hands the intent Install started to the running home app. */
    private void install(AHome home) {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AHome.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("easy.setup.mode", false));
        // Install does not apply the setup itself; it starts AHome with the easy.setup.mode flag.
        // Feeding that intent to the home already running is what triggers the rebuild checked
        // afterwards.
        home.onNewIntent(intent);
    }

    @Test
    public void consoleOpensFromLauncherAndMenuAndEachButtonReachesItsScreen() throws Exception {
        AHome home = home();
        RoboMenu menu = new RoboMenu(home);
        home.onPrepareOptionsMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last menu item whose title matches the console's title; if none matches,
            // item stays null.
            if (menu.getItem(i).getTitle().equals(mApp.getString(R.string.console_title_freshface_console))) {
                item = menu.getItem(i);
            }
        }
        home.onOptionsItemSelected(item);
        EasySetup fromHome = next(EasySetup.class);
        // Back on a console opened from the home menu must finish only the console. The console
        // opened later as the launcher entry finishes the home app as well.
        fromHome.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle();
        assertTrue(fromHome.isFinishing());
        assertFalse("Back from the home menu leaves the home app", home.isFinishing());

        // The two arrays are parallel: the button at index i must start the screen at index i.
        int[] buttons = { R.id.btn_do_it_for_me, R.id.btn_pick_from_list, R.id.btn_make_it_myself,
                R.id.btn_my_themes, R.id.btn_help, R.id.btn_settings };
        Class<?>[] screens = { ThemePreview.class, PickFromList.class, PickUsageModel.class, MyThemes.class,
                Help.class, Settings.class };
        for (int i = 0; i < buttons.length; i++) {
            // Uses a fresh console per button, and pops and checks each started intent before the
            // next click; the started screens themselves are not built.
            click(console(), buttons[i]);
            assertEquals(screens[i].getName(),
                    shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        }
        EasySetup console = console();
        console.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle();
        assertTrue(console.isFinishing());
        assertTrue("Back from the launcher's console finishes the home app too", home.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void doItForMeRebuildsTheDesktopFromThePresetInTheBuiltInTheme() throws Exception {
        AHome home = home();
        click(console(), R.id.btn_do_it_for_me);
        click(next(ThemePreview.class), R.id.btn_install);
        install(home);
        // The rebuild runs in the background, so waitFor polls until the preset's Dialer lands on
        // logical screen 2. After that, the seeded shortcut must be gone.
        waitFor(() -> titles(home).contains("2:Dialer"));
        assertFalse(titles(home).contains("Gmail"));
        // "turtle" is the built-in theme's package as stored in preferences. Its wallpaper is read
        // from the app's assets under turtle/res and compared pixel by pixel with the bitmap
        // WallpaperManager received, which needs the native graphics mode.
        assertEquals("turtle", PrefUtil.getThemePackage());
        Bitmap turtle = BitmapFactory.decodeStream(mApp.getAssets().open("turtle/res/drawable/wallpaper.jpg"));
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(turtle.getPixel(1, 1), wallpaper.getPixel(1, 1));
        // The folder colour is applied later than the desktop, so it is polled rather than
        // asserted once.
        waitFor(() -> HomeTestSupport.color(ThemeService.sFolderClose) == 0xFF8D6E63);
    }

    @Test
    public void makeItMyselfSetsUpTheUsageModelAndDownloadsAndAppliesTheTheme() throws Exception {
        AHome home = home();
        click(console(), R.id.btn_make_it_myself);
        PickUsageModel usage = next(PickUsageModel.class);
        // Choosing the web browsing usage model fills the preview icons at once, before Next, so
        // slots 3 and 4 already show the expected titles.
        usage.findViewById(R.id.rb_usage_web_browsing).performClick();
        assertEquals("YouTube", ((BubbleTextView) usage.findViewById(R.id.tv_icon3)).getText().toString());
        assertEquals(mApp.getString(R.string.live_folder_all_bookmarks),
                ((BubbleTextView) usage.findViewById(R.id.tv_icon4)).getText().toString());
        click(usage, R.id.btn_next);
        // The widget screen is passed through with nothing selected.
        click(next(PickWidgets.class), R.id.btn_next);
        PickTheme pick = next(PickTheme.class);
        LinearLayout themes = (LinearLayout) pick.findViewById(R.id.ll_themes);
        assertEquals(20, themes.getChildCount());
        // Theme rows are tagged with their theme number; the row tagged 35 must read "Whim".
        TextView whim = (TextView) themes.findViewWithTag(35);
        assertEquals("Whim", whim.getText().toString());
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the drawable at
        // the right of the row; it must be set while the theme file is absent.
        assertNotNull("not installed: the download mark", whim.getCompoundDrawables()[2]);
        whim.performClick();
        click(pick, R.id.btn_next);
        click(next(ThemePreview.class), R.id.btn_install);
        // Installing a theme not yet on the device first asks for confirmation; only after the
        // positive button does the install intent reach the home app.
        assertEquals(mApp.getString(R.string.warning_theme_is_not_downloaded), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        install(home);

        waitFor(() -> titles(home).contains("2:YouTube"));
        assertTrue(titles(home).contains("2:" + mApp.getString(R.string.live_folder_all_bookmarks)));
        assertFalse(titles(home).contains("Gmail"));
        // The folder and file name under external storage where the downloaded theme is expected
        // to land.
        File theme = new File(Environment.getExternalStorageDirectory(), "FreshFace/Theme/Partner Specials/Whim.apk");
        // The applied theme's wallpaper is extracted to files/theme/wallpaper.png. Waiting for it
        // means the download and the apply have both finished before the later asserts read any
        // state.
        waitFor(() -> new File(mApp.getFilesDir(), "theme/wallpaper.png").exists());
        assertTrue(theme.exists());
        // Source 1 marks a theme taken from a file, and the package preference then holds that
        // file's URI rather than a package name.
        assertEquals(1, PrefUtil.getThemeSource());
        assertEquals(android.net.Uri.fromFile(theme).toString(), PrefUtil.getThemePackage());
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(0xFF806020, wallpaper.getPixel(10, 10));
        assertEquals(mApp.getString(R.string.notif_title_theme_is_downloaded), notificationTitle());
    }

    private String notificationTitle() {
        // Looks the notification up under the id R.layout.status_bar_downloading. When nothing is
        // posted it returns null instead of throwing, so waitFor can keep polling it.
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(R.layout.status_bar_downloading);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void pickFromListSetsUpTheSchemeAndItsTheme() throws Exception {
        AHome home = home();
        click(console(), R.id.btn_pick_from_list);
        PickFromList pick = next(PickFromList.class);
        LinearLayout schemes = (LinearLayout) pick.findViewById(R.id.ll_schemes);
        // There are six scheme rows, tagged by index. The row tagged 0 must read Movie Buff and
        // carry the not-downloaded mark on its right.
        assertEquals(6, schemes.getChildCount());
        TextView movieBuff = (TextView) schemes.findViewWithTag(0);
        assertEquals(mApp.getString(R.string.scheme_movie_buff), movieBuff.getText().toString());
        assertNotNull("not installed: the download mark", movieBuff.getCompoundDrawables()[2]);
        movieBuff.performClick();
        // Tapping a scheme stores its theme in the shared setup state straight away; for Movie
        // Buff that is theme 14.
        assertEquals(14, Constants.SETUP.theme);
        click(pick, R.id.btn_next);
        click(next(ThemePreview.class), R.id.btn_install);
        // Answers yes to the not-downloaded warning, which lets the install intent go out.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        install(home);
        waitFor(() -> titles(home).contains("2:Dialer"));
        // replaceAll drops every widget entry that has a comma after it, so "1:null,1:Camera"
        // becomes "1:Camera". The last widget, "3:null", has no comma after it and stays in the
        // expected string.
        assertEquals("1:Camera,1:YouTube,2:Dialer,2:Email,2:Messages,2:Browser,3:null", titles(home).replaceAll("\\d:null,", ""));
        // The scheme's four widgets are found on the desktop by their view class.
        assertNotNull(HomeTestSupport.findWidget(home, com.galnovio.freshface.ui.widgets.weather.WeatherView.class));
        assertNotNull(HomeTestSupport.findWidget(home, com.galnovio.freshface.ui.widgets.analogclock.AnalogClockView.class));
        assertNotNull(HomeTestSupport.findWidget(home, com.galnovio.freshface.ui.widgets.espn.ESPNView.class));
        assertNotNull(HomeTestSupport.findWidget(home, com.galnovio.freshface.ui.widgets.music.MusicView.class));
        // The theme source turns to 1 only once the downloaded file is applied. The stored path is
        // a URI, so spaces show as %20.
        waitFor(() -> PrefUtil.getThemeSource() == 1);
        assertTrue(PrefUtil.getThemePackage().endsWith("/Partner%20Specials/Movie%20Buff.apk"));
    }

    @Test
    public void failedDownloadShowsTheFailureNotification() throws Exception {
        // Starts the stub theme server before the download task runs.
        ThemeServer.start();
        Constants.SETUP.theme = 36; // the server no longer holds the classic themes
        // Runs the download directly, without any screen, for the theme number held in the shared
        // setup state.
        new EasySetup.DownloadThemeTask(mApp).execute();
        waitFor(() -> mApp.getString(R.string.notif_title_failed_to_download_theme).equals(notificationTitle()));
        // After the failure, no file may be left at the theme's default external path.
        assertFalse(EasySetup.getDefaultExternalThemeFile(mApp, 36).exists());
    }

    @Test
    public void widgetsThatDoNotFitAreRefusedWithTheWarning() {
        // Usage model 0 fixes the free area on each screen that the picker checks selected widgets
        // against.
        Constants.SETUP.usageModel = 0;
        PickWidgets pick = Robolectric.buildActivity(PickWidgets.class).setup().get();
        LinearLayout widgets = (LinearLayout) pick.findViewById(R.id.ll_widgets);
        // three screens, each with a 4x3 free area: three 4x2+ widgets fill them
        for (int w : new int[] { Constants.WIDGET_ESPN, Constants.WIDGET_RSS_READER, Constants.WIDGET_STOCK }) {
            ((CheckBox) widgets.findViewWithTag(w)).setChecked(true);
        }
        CheckBox showtimes = (CheckBox) widgets.findViewWithTag(Constants.WIDGET_SHOWTIMES);
        // The picker undoes this fourth check itself and shows a toast whose tv_hint view holds
        // the warning. The selection in Constants.SETUP.widgets stays at three.
        showtimes.setChecked(true);
        assertFalse(showtimes.isChecked());
        assertEquals(mApp.getString(R.string.warning_cannot_select_more_widgets),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_hint)).getText().toString());
        assertEquals(3, Constants.SETUP.widgets.length);
    }

    @Test
    public void theFirstWidgetChosenBeforeStaysChosen() {
        Constants.SETUP.usageModel = 0;
        // A selection already in the shared setup state before the screen opens must show as
        // checked. Opening must not add it again, so the array keeps one entry.
        Constants.SETUP.widgets = new int[] { Constants.SELECTABLE_WIDGETS[0] };
        PickWidgets pick = Robolectric.buildActivity(PickWidgets.class).setup().get();
        LinearLayout widgets = (LinearLayout) pick.findViewById(R.id.ll_widgets);
        assertTrue(((CheckBox) widgets.findViewWithTag(Constants.SELECTABLE_WIDGETS[0])).isChecked());
        assertEquals(1, Constants.SETUP.widgets.length);
    }

    @Test
    public void saveCurrentThemeRefusesBadNamesAndExportsToTheBackupFolder() throws Exception {
        home();
        EasySetup console = console();
        click(console, R.id.btn_save_current_theme);
        // The two arrays are parallel. A blank name and a name with a path separator are refused
        // with their warnings, while "Mine", with warning 0, is accepted.
        String[] names = { "  ", "../escape", "Mine" };
        int[] warnings = { R.string.warning_theme_name_is_empty, R.string.warning_theme_name_is_invalid, 0 };
        for (int i = 0; i < names.length; i++) {
            AlertDialog input = dialog();
            ((EditText) input.findViewById(R.id.et_input)).setText(names[i]);
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            if (warnings[i] != 0) {
                assertEquals(mApp.getString(warnings[i]), shadowOf(dialog()).getMessage().toString());
                // After a refusal, the warning is dismissed and the save dialog reopened, so the
                // next pass of the loop finds a fresh input dialog as the latest one.
                dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                click(console, R.id.btn_save_current_theme);
            }
        }
        File backup = new File(Environment.getExternalStorageDirectory(), "FreshFace/Backup/Mine");
        // The export runs in the background and ends with the saved hint dialog. After that, the
        // backup folder must hold non-empty databases and shared_prefs folders.
        waitFor(() -> mApp.getString(R.string.hint_theme_saved).equals(String.valueOf(shadowOf(dialog()).getMessage())));
        assertTrue(new File(backup, "databases").list().length > 0);
        assertTrue(new File(backup, "shared_prefs").list().length > 0);

        // A second save under a name that already exists is refused with the exists warning.
        click(console, R.id.btn_save_current_theme);
        AlertDialog input = dialog();
        ((EditText) input.findViewById(R.id.et_input)).setText("Mine");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(mApp.getString(R.string.warning_custom_theme_exists), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void disableRestoresTheWallpaperFinishesHomeAndStartsThePlatformLauncher() throws Exception {
        AHome home = home();
        Bitmap original = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        original.eraseColor(0xFF123456);
        // An 8x8 bitmap of one colour is written as original-wallpaper.png in the app's files
        // directory. After disabling, the wallpaper must have that colour again.
        try (FileOutputStream out = mApp.openFileOutput("original-wallpaper.png", 0)) {
            original.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EasySetup console = console();
        click(console, R.id.btn_disable);
        // Confirms the disable dialog. The home app must then finish and the platform launcher's
        // activity must be started.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PrefUtil.isAHomeDisabled());
        assertTrue(home.isFinishing());
        assertEquals("com.android.launcher.Launcher",
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        WallpaperManager wm = WallpaperManager.getInstance(mApp);
        // The wallpaper is set in the background, so the test waits until the shadow holds a
        // bitmap.
        waitFor(() -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        assertEquals(0xFF123456, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(1, 1));
    }

    @Test
    public void helpExpandsEachQuestionToItsAnswer() {
        click(console(), R.id.btn_help);
        Help help = next(Help.class);
        ExpandableListView list = help.getExpandableListView();
        // There are 11 question groups. With group 2 expanded, list child 3 is its answer and
        // child 4 the next question, read against answer5 and faq6.
        assertEquals(11, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(2);
        idle();
        TextView answer = (TextView) list.getChildAt(3);
        assertEquals(mApp.getString(R.string.answer5), answer.getText().toString());
        assertEquals(mApp.getString(R.string.faq6), ((TextView) list.getChildAt(4)).getText().toString());
    }
}
