/*
 * Start screen of the home-screen theming flow: each button either records a choice in the shared
 * Constants.SETUP object and hands off to the next setup activity, or runs a side job such as
 * saving the current theme, disabling, or downloading more. The static helpers turn
 * Constants.SETUP.theme into PrefUtil theme preferences, and finishEasySetup applies them before
 * starting AHome. onCreate resets Constants.SETUP, so the later screens and the nested tasks must
 * fill it before reading it. DownloadThemeTask fetches a theme apk to external storage and shows
 * status-bar progress. EasySetupTask rebuilds the home-screen database from favorites XML, and
 * RestoreDefaultWallpaperTask puts back the wallpaper saved on first launch.
 */
package com.galnovio.freshface.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RemoteViews;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.client.SessionManager;
import com.galnovio.freshface.utils.AppWidgetHelper;
import com.galnovio.freshface.utils.AsyncTask;
import com.galnovio.freshface.utils.DBUtil;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.ExportSettingsTask;
import com.galnovio.freshface.utils.ItemImporter;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;
import com.galnovio.freshface.utils.WidgetLayoutUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The front page of Fresh Face to guide users to a desired home screen theme.
 */
public class EasySetup extends Activity implements DialogUtil.WarningDialogListener,
        DialogUtil.CheckBoxWarningDialogListener, DialogUtil.InputDialogListener, View.OnClickListener {

    /**
     * Dialog ids passed to showDialog and handed back by the DialogUtil listener callbacks, so
     * each one must stay unique within this activity for the switch statements below to route
     * correctly.
     */
    private static final int DIALOG_CONFIRM_DISABLE = 1;
    private static final int DIALOG_CONFIRM_ENTER_THIRD_PARTY_SITE = 2;
    private static final int DIALOG_INPUT_NAME = 3;
    private static final int DIALOG_NAME_CANNOT_BE_EMPTY = 4;
    private static final int DIALOG_SAVING_CURRENT_THEME = 5;
    private static final int DIALOG_THEME_SAVED = 6;
    private static final int DIALOG_CONFIRM_OVERWRITE_THEME = 7;
    private static final int DIALOG_PLEASE_INSERT_SD_CARD = 8;
    private static final int DIALOG_THEME_SAVE_FAILED = 9;
    private static final int DIALOG_NAME_IS_INVALID = 10;

    /**
     * Static, so it outlives this activity instance. onCreate sets it only when the extra is
     * present, onNewIntent always sets it, and Back clears it; it decides whether Back also
     * broadcasts FINISH.
     */
    private static boolean sStartFromFreshFace = false;
    /**
     * Makes the package lookup in onCreate run once per process instead of on every visit.
     */
    private static boolean sWorldTourChecked = false;

    /**
     * Built once by initViews and passed to SessionManager in onCreate; initViews must run first,
     * or null is handed over on the first launch.
     */
    static String sUserAgent;

    /**
     * Carries the validated name from the name dialog to the overwrite confirmation, and is the
     * initial text of the name dialog. It is cleared just before a save starts.
     */
    private String mCustomThemeName;
    /**
     * Set in onDestroy so SaveThemeTask callbacks that finish late skip showDialog and
     * removeDialog on a dead activity.
     */
    private boolean mDestoryed = false;

    /**
     * Resolves to <external storage>/<PrefUtil theme root>/Partner Specials/<name>.apk, where name
     * is entry themeChoice of widget_theme_name_array. An entry "Sky" gives ".../Partner
     * Specials/Sky.apk". An index outside the array throws ArrayIndexOutOfBoundsException.
     */
    static public File getDefaultExternalThemeFile(Context context,
            int themeChoice) {
        String[] themeNameArray = context.getResources().getStringArray(
                R.array.widget_theme_name_array);
        File externalStorage = Environment.getExternalStorageDirectory();
        File themeRoot = new File(externalStorage, PrefUtil
                .getThemeExternalStorageRoot());
        return new File(themeRoot, "Partner Specials/"
                + themeNameArray[themeChoice] + ".apk");
    }

    /**
     * Sets the pref of FreshFace
     * 
     * @param context
     */
    private static final void setThemePrefByAssetPath(Context context,
            String assetPath) {
        // Each static helper calls PrefUtil.init with the Context it is given, so it also works
        // when called from a task holding only a Context, as DownloadThemeTask.onPostExecute does.
        PrefUtil.init(context);
        PrefUtil.setTheme(Constants.SOURCE_BUILTIN, assetPath);
    }

    /**
     * Fallback used by setThemePref when the chosen theme is not built in, not present as an
     * external apk, and not installed as a package.
     */
    private static final void setThemeToDefault(Context context) {
        PrefUtil.init(context);
        PrefUtil.setThemePackage("");
    }

    /**
     * Picks one of three sources. Built-in flags win because isThemeExternal always returns false
     * for built-in themes; otherwise an existing external apk wins over an installed package.
     */
    private static final void setThemePrefByTheme(Context context, int theme) {
        PrefUtil.init(context);

        String[] themeNameArray = context.getResources().getStringArray(
                R.array.widget_theme_name_array);
        String themeName = themeNameArray[theme];
        boolean builtin = Constants.BUILTIN_FLAGS[theme];
        boolean external = isThemeExternal(context, theme);
        String themePackage = null;
        if (builtin) {
            // Built-in themes map to asset folders: the display name is lower-cased and spaces
            // become underscores, so "Sky Blue" becomes "sky_blue".
            themePackage = themeName.toLowerCase().replace(' ', '_'); // special
                                                                      // case
        } else if (external) {
            // The external apk is stored as a file URI string rather than a plain path.
            Uri uri = Uri.fromFile(EasySetup.getDefaultExternalThemeFile(
                    context, theme));
            themePackage = uri.toString();
        } else {
            // THEME_PACKAGES starts at THEME_FIRST, so this branch expects a non-built-in theme
            // index of at least THEME_FIRST.
            themePackage = Constants.THEME_PACKAGES[theme - Constants.THEME_FIRST];
        }
        // built-in assets, an external theme file or an installed package
        PrefUtil.setTheme(builtin ? Constants.SOURCE_BUILTIN : external ? Constants.SOURCE_ZIP_FILE
                : Constants.SOURCE_PACKAGE, themePackage);
    }

    /**
     * Clears the files/theme directory before writing any preference. If it exists and cannot be
     * deleted, nothing is changed. "Do it for me" always uses the built-in "turtle" assets; the
     * two other paths first confirm the chosen theme is available and otherwise reset to the
     * default. Any other setupMethod value only deletes the directory.
     */
    static final void setThemePref(Context context) {
        File dst = new File(context.getFilesDir(), "theme");
        if (!dst.exists() || Utilities.deleteFileRecursively(dst)) {
            switch (Constants.SETUP.setupMethod) {
            case Constants.SETUP_FROM_DO_IT_FOR_ME:
                setThemePrefByAssetPath(context, "turtle");
                break;
            case Constants.SETUP_FROM_PICK_FROM_LIST:
            case Constants.SETUP_FROM_MAKE_IT_MYSELF:
                boolean exist = isThemeInstalled(context, Constants.SETUP.theme);
                if (!exist) {
                    setThemeToDefault(context);
                    return;
                }
                setThemePrefByTheme(context, Constants.SETUP.theme);
                break;
            }
        }
    }

    /**
     * Checks the cheapest source first: the built-in flag, then the external apk file, then the
     * installed package. NameNotFoundException leaves the result false. As in setThemePrefByTheme,
     * the package array is indexed by themeChoice minus THEME_FIRST.
     */
    static final boolean isThemeInstalled(Context context, int themeChoice) {
        boolean exist = Constants.BUILTIN_FLAGS[themeChoice];
        if (!exist) {
            File file = getDefaultExternalThemeFile(context, themeChoice);
            exist = file.exists();
            if (!exist) {
                PackageManager pm = context.getPackageManager();
                try {
                    PackageInfo pi = pm.getPackageInfo(
                            Constants.THEME_PACKAGES[themeChoice - Constants.THEME_FIRST], 0);
                    exist = pi != null;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return exist;
    }

    /**
     * True only for non-built-in themes whose apk exists at getDefaultExternalThemeFile;
     * setThemePrefByTheme relies on this to choose SOURCE_ZIP_FILE.
     */
    private static boolean isThemeExternal(Context context, int themeChoice) {
        boolean external;
        if (!Constants.BUILTIN_FLAGS[themeChoice]) {
            File file = getDefaultExternalThemeFile(context, themeChoice);
            external = file.exists();
        } else {
            external = false;
        }
        return external;
    }

    /**
     * Writes the theme preferences before starting AHome so they are in place when it starts, and
     * marks the launch with the easy.setup.mode extra.
     */
    static final void finishEasySetup(Context context) {
        setThemePref(context);
        Intent intent = new Intent(context, AHome.class);
        intent.putExtra("easy.setup.mode", true);
        context.startActivity(intent);
    }

    /**
     * Order matters here: SETUP is reset before any button can fill it, and initViews builds
     * sUserAgent before it is handed to SessionManager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_easy_setup);
        Constants.SETUP.reset();
        initViews();

        if (SessionManager.isNeedRelogin()) {
            SessionManager.destroy();
        }
        SessionManager.setUserAgent(sUserAgent);

        // Judge the start source of this activity.
        Intent intent = getIntent();
        // Without the extra, the static flag keeps whatever value an earlier launch gave it.
        if (intent.hasExtra("com.galnovio.extra.START_FROM_FRESHFACE")) {
            sStartFromFreshFace = intent.getBooleanExtra(
                    "com.galnovio.extra.START_FROM_FRESHFACE", false);
        }

        PrefUtil.init(this);
        // Runs only on the very first visit. The visited flag is committed before the copy starts,
        // so a failed copy is not retried. The saved original-wallpaper.png is what
        // RestoreDefaultWallpaperTask restores when the user disables.
        if (!PrefUtil.isAHomeConsoleVisited()) {
            SharedPreferences.Editor editor = PrefUtil.getEditor();
            editor.putBoolean("pref.ahome.console.visited", true);
            editor.commit();

            // Saving the wallpaper is file I/O, so it runs on a plain background thread and does
            // not delay onCreate.
            new Thread() {
                @Override
                public void run() {
                    File dst = new File(getFilesDir(), "original-wallpaper.png");
                    Utilities.saveWallpaper(EasySetup.this, dst);
                }
            }.start();
        }

        // check world tour installation
        if (!sWorldTourChecked) {
            boolean installed = false;
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(
                        "org.jraf.android.worldtour", 0);
                installed = pi != null;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // This can only switch the world-tour preference on; a missing package never turns it
            // off.
            if (installed) {
                PrefUtil.setEnableWorldTour(true);
            }

            sWorldTourChecked = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, a missing extra here resets the flag to false.
        sStartFromFreshFace = intent.getBooleanExtra(
                "com.galnovio.extra.START_FROM_FRESHFACE", false);
    }

    @Override
    protected void onDestroy() {
        mDestoryed = true;
        super.onDestroy();
    }

    /**
     * Dialogs whose listener is this activity send their buttons back to onWarningDialogOK/Cancel,
     * the checkbox variant of onWarningDialogOK, or onInputDialogOK; OK-only notices pass null and
     * need no follow-up.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_CONFIRM_DISABLE:
            dialog = DialogUtil.createYesNoWarningDialog(this, id,
                    getString(R.string.warning_confirm_disable_current_theme),
                    this);
            break;
        case DIALOG_CONFIRM_ENTER_THIRD_PARTY_SITE:
            String message = getString(R.string.warning_confirm_enter_third_party_site);
            String checkText = getString(R.string.dont_show_it_again);
            dialog = DialogUtil.createYesNoCheckBoxWarningDialog(this, id,
                    message, checkText, this);
            break;
        case DIALOG_INPUT_NAME:
            dialog = DialogUtil.createInputDialog(this, id,
                    getString(R.string.hint_name_your_theme), mCustomThemeName,
                    false, this);
            break;
        case DIALOG_NAME_CANNOT_BE_EMPTY:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_theme_name_is_empty), null);
            break;
        case DIALOG_NAME_IS_INVALID:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_theme_name_is_invalid), null);
            break;
        case DIALOG_SAVING_CURRENT_THEME:
            dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
                    getString(R.string.hint_saving_current_theme), false, null);
            break;
        case DIALOG_THEME_SAVED:
            dialog = DialogUtil.createInfoDialog(this, id,
                    getString(R.string.hint_theme_saved), null);
            break;
        case DIALOG_CONFIRM_OVERWRITE_THEME:
            dialog = DialogUtil.createYesNoWarningDialog(this, id,
                    getString(R.string.warning_custom_theme_exists), this);
            break;
        case DIALOG_PLEASE_INSERT_SD_CARD:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_please_insert_sd_card), null);
            break;
        case DIALOG_THEME_SAVE_FAILED:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_theme_save_failed), null);
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs the ExportSettingsTask export into backupDir and shows the saving, saved and failed
     * dialogs around it. mContext.get() can return null once the activity is gone, so each
     * callback checks it together with mDestoryed.
     */
    private static final class SaveThemeTask extends ExportSettingsTask {

        public SaveThemeTask(EasySetup context, File backupDir) {
            super(context, backupDir);
        }

        @Override
        protected void onPreExecute() {
            EasySetup act = (EasySetup) mContext.get();
            if (act != null && !act.mDestoryed) {
                act.showDialog(DIALOG_SAVING_CURRENT_THEME);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            EasySetup act = (EasySetup) mContext.get();
            if (act != null && !act.mDestoryed) {
                // The progress dialog is removed rather than dismissed, so the next save builds it
                // again through onCreateDialog.
                act.removeDialog(DIALOG_SAVING_CURRENT_THEME);
                if (result) {
                    act.showDialog(DIALOG_THEME_SAVED);
                } else {
                    act.showDialog(DIALOG_THEME_SAVE_FAILED);
                    // On failure the partly written backup directory is deleted, so a failed save
                    // does not leave a folder that would trigger the overwrite prompt next time.
                    File dir = getBackupDir();
                    if (dir.exists()) {
                        Utilities.deleteFileRecursively(dir);
                    }
                }
            }
        }
    }

    @Override
    public void onInputDialogCancel(int id) {
        // Do nothing
    }

    /**
     * Checks run in order: empty name, name that escapes the backup folder, missing external
     * storage, then an existing backup. Only the last one leads to the overwrite confirmation
     * instead of saving at once.
     */
    @Override
    public void onInputDialogOK(int id, String value) {
        File externalStorage;
        switch (id) {
        case DIALOG_INPUT_NAME:
            // A null value is turned into null rather than trimmed, so TextUtils.isEmpty treats it
            // the same as a blank entry.
            String name = value == null ? null : value.trim();
            if (TextUtils.isEmpty(name)) {
                showDialog(DIALOG_NAME_CANNOT_BE_EMPTY);
            } else if (!validateCustomThemeName(name)) {
                showDialog(DIALOG_NAME_IS_INVALID);
            } else if (!Utilities.hasExternalStorage()) {
                showDialog(DIALOG_PLEASE_INSERT_SD_CARD);
            } else {
                // Kept so onWarningDialogOK can rebuild the same backup path if the user confirms
                // the overwrite.
                mCustomThemeName = name;
                externalStorage = Environment.getExternalStorageDirectory();
                File backupDir = new File(externalStorage,
                        "FreshFace/Backup/" + mCustomThemeName);
                if (backupDir.exists()) {
                    showDialog(DIALOG_CONFIRM_OVERWRITE_THEME);
                } else {
                    // Cleared before saving so the next name dialog starts empty.
                    mCustomThemeName = null;
                    new SaveThemeTask(this, backupDir).execute();
                }
            }
            break;
        }
    }

    @Override
    public void onWarningDialogCancel(int id) {
        switch (id) {
        // Declining the overwrite reopens the name dialog so another name can be chosen.
        case DIALOG_CONFIRM_OVERWRITE_THEME:
            showDialog(DIALOG_INPUT_NAME);
            break;
        }
    }

    @Override
    public void onWarningDialogOK(int id) {
        switch (id) {
        // Disabling sets the preference, restores the wallpaper in the background, broadcasts
        // FINISH to the app's other screens, then starts the platform launcher by explicit class
        // name and finishes.
        case DIALOG_CONFIRM_DISABLE:
            PrefUtil.setAHomeDisabled(true);
            new RestoreDefaultWallpaperTask(this).execute();
            // Send broadcast to kill self;
            Intent intent = new Intent("com.galnovio.freshface.broadcast.FINISH");
            sendBroadcast(intent);
            startLauncher();
            break;
        case DIALOG_CONFIRM_OVERWRITE_THEME:
            // Rebuilds the same path that onInputDialogOK found to exist; this depends on
            // mCustomThemeName still holding that name.
            File externalStorage = Environment.getExternalStorageDirectory();
            File backupDir = new File(externalStorage, "FreshFace/Backup/"
                    + mCustomThemeName);
            mCustomThemeName = null;
            new SaveThemeTask(this, backupDir).execute();
            break;
        }
    }

    @Override
    public void onWarningDialogOK(int id, boolean checked) {
        switch (id) {
        case DIALOG_CONFIRM_ENTER_THIRD_PARTY_SITE:
            // Ticking "don't show it again" turns off the reminder, so the Download More button
            // then skips this dialog.
            if (checked) {
                PrefUtil.setRemindThirdPartySite(false);
            }
            showDownloadCategory();
            break;
        }
    }

    /**
     * Accepts a name only if its canonical file sits directly inside FreshFace/Backup. "Spring"
     * passes; "../x" resolves to the storage root and "a/b" to Backup/a, so both fail. A
     * canonicalisation error also counts as invalid.
     */
    private boolean validateCustomThemeName(String name) {
        File externalStorage = Environment.getExternalStorageDirectory();
        File backupDir = new File(externalStorage, "FreshFace/Backup");
        File theme = new File(backupDir, name);
        File canonicalFile;
        try {
            canonicalFile = theme.getCanonicalFile();
        } catch (IOException e) {
            return false;
        }
        File canonicalParent = canonicalFile.getParentFile();
        return Utilities.isSameFile(backupDir, canonicalParent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // When this screen was not opened from within FreshFace, Back also broadcasts FINISH.
            // In every case the flag is reset, the activity finishes and the key is consumed.
            if (!sStartFromFreshFace) {
                // Send broadcast to kill self;
                Intent intent = new Intent("com.galnovio.freshface.broadcast.FINISH");
                sendBroadcast(intent);
            }

            sStartFromFreshFace = false;
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_do_it_for_me:
            doItForMe();
            showThemePreview();
            break;
        case R.id.btn_pick_from_list:
            pickFromList();
            break;
        case R.id.btn_make_it_myself:
            // "Make it myself" preselects THEME_FIRST_CANDIDATE before the usage-model screen;
            // setupMethod is set inside pickUsageModel.
            Constants.SETUP.theme = Constants.THEME_FIRST_CANDIDATE;
            pickUsageModel();
            break;
        case R.id.btn_save_current_theme:
            // The storage check runs before the name dialog as well as after it, so the user is
            // not asked for a name that cannot be saved.
            if (!Utilities.hasExternalStorage()) {
                showDialog(DIALOG_PLEASE_INSERT_SD_CARD);
            } else {
                showDialog(DIALOG_INPUT_NAME);
            }
            break;
        case R.id.btn_my_themes:
            showMyThemes();
            break;
        case R.id.btn_download_more:
            if (PrefUtil.shouldRemindThirdPartySite()) {
                showDialog(DIALOG_CONFIRM_ENTER_THIRD_PARTY_SITE);
            } else {
                showDownloadCategory();
            }
            break;
        case R.id.btn_disable:
            showDialog(DIALOG_CONFIRM_DISABLE);
            break;
        case R.id.btn_help:
            showHelp();
            break;
        case R.id.btn_settings:
            showSettings();
            break;
        }
    }

    /**
     * Wires every button to onClick, then builds the user agent in the form
     * MODEL/RELEASE/app_name/version.
     */
    private void initViews() {
        // 'Disable FreshFace'
        Button btn_disable = (Button) findViewById(R.id.btn_disable);
        btn_disable.setOnClickListener(this);

        // 'Pick from List'
        Button btn_pick_from_list = (Button) findViewById(R.id.btn_pick_from_list);
        btn_pick_from_list.setOnClickListener(this);

        // 'Do It For Me'
        Button btn_do_it_for_me = (Button) findViewById(R.id.btn_do_it_for_me);
        btn_do_it_for_me.setOnClickListener(this);

        // 'Make It My Self'
        Button btn_make_it_myself = (Button) findViewById(R.id.btn_make_it_myself);
        btn_make_it_myself.setOnClickListener(this);

        // 'Save Current Theme'
        Button btn_save_current_theme = (Button) findViewById(R.id.btn_save_current_theme);
        btn_save_current_theme.setOnClickListener(this);

        // 'My Themes'
        Button btn_my_themes = (Button) findViewById(R.id.btn_my_themes);
        btn_my_themes.setOnClickListener(this);

        // 'Download More Wallpapers'
        Button btn_download_more = (Button) findViewById(R.id.btn_download_more);
        btn_download_more.setOnClickListener(this);

        // 'Help'
        Button btn_help = (Button) findViewById(R.id.btn_help);
        btn_help.setOnClickListener(this);

        // 'Settings'
        Button btn_settings = (Button) findViewById(R.id.btn_settings);
        btn_settings.setOnClickListener(this);

        // Compose user-agent string.
        String curVersion = null;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            curVersion = pi.versionName;
            // A package without a versionName reports "1.0.0" in the user agent.
            if (curVersion == null) {
                curVersion = "1.0.0";
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing.
        }

        // Built only once per process; later calls reuse the first string.
        if (sUserAgent == null) {
            StringBuilder buf = new StringBuilder();
            buf.append(android.os.Build.MODEL).append('/').append(
                    android.os.Build.VERSION.RELEASE).append('/').append(
                    getString(R.string.app_name)).append('/').append(curVersion);
            sUserAgent = buf.toString();
        }
    }

    /**
     * The navigation helpers below finish this screen after starting the next one; showSettings is
     * the only one that keeps it on the back stack.
     */
    private void showHelp() {
        Intent intent = new Intent(this, Help.class);
        startActivity(intent);
        finish();
    }

    private void startLauncher() {
        Intent intent = new Intent();
        intent.setClassName("com.android.launcher",
                "com.android.launcher.Launcher");
        startActivity(intent);
        finish();
    }

    private void showDownloadCategory() {
        Intent intent = new Intent(this, DownloadCategory.class);
        startActivity(intent);
        finish();
    }

    private void showMyThemes() {
        Intent intent = new Intent(this, MyThemes.class);
        startActivity(intent);
        finish();
    }

    private void showSettings() {
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
    }

    /**
     * Fixed choices for "do it for me": the Aqua World theme, usage model "don't care", and the
     * music and search-bar widgets. setThemePref and EasySetupTask read these values later.
     */
    private void doItForMe() {
        Constants.SETUP.setupMethod = Constants.SETUP_FROM_DO_IT_FOR_ME;
        Constants.SETUP.theme = Constants.THEME_AQUA_WORLD;
        Constants.SETUP.usageModel = Constants.USAGE_MODEL_DONT_CARE;
        Constants.SETUP.widgets = new int[] { Constants.WIDGET_MUSIC, Constants.WIDGET_SEARCH_BAR };
    }

    private void showThemePreview() {
        Intent intent = new Intent(this, ThemePreview.class);
        startActivity(intent);
        finish();
    }

    /**
     * setupMethod must be set before the next screen starts, because setThemePref and
     * EasySetupTask switch on it at the end of the flow.
     */
    private void pickUsageModel() {
        Constants.SETUP.setupMethod = Constants.SETUP_FROM_MAKE_IT_MYSELF;
        Intent intent = new Intent(this, PickUsageModel.class);
        startActivity(intent);
        finish();
    }

    private void pickFromList() {
        Constants.SETUP.setupMethod = Constants.SETUP_FROM_PICK_FROM_LIST;
        Intent intent = new Intent(this, PickFromList.class);
        startActivity(intent);
        finish();
    }

    /**
     * Downloads the selected theme apk to getDefaultExternalThemeFile, updating a status-bar
     * progress notification. On success it applies the theme and broadcasts
     * BROADCAST_THEME_DOWNLOADED; on failure it deletes the partial file. mApkSize comes from
     * Content-Length and is both the progress maximum and the divisor for the percentage.
     */
    public static class DownloadThemeTask extends
            AsyncTask<Void, Void, Boolean> {

        private int mApkSize;
        private WeakReference<Context> mContext;
        private int mTheme;

        DownloadThemeTask(Context context) {
            mContext = new WeakReference<Context>(context);
            // The theme is captured when the task is built, so later changes to Constants.SETUP do
            // not change which theme is downloaded or applied.
            mTheme = Constants.SETUP.theme;
        }

        /**
         * The theme's display name is put into the path unescaped; doInBackground escapes it with
         * Utilities before building the request.
         */
        private String getThemeUrl(String theme) {
            return "http://downloads.example/app/FreshFace/" + theme + ".apk";
        }

        /**
         * Registers only the http scheme on port 80, uses HTTP/1.1 with UTF-8 content and no
         * Expect: 100-continue, and sets 30 s connect and read timeouts.
         */
        private DefaultHttpClient createHttpClient() {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            SocketFactory sf = PlainSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("http", sf, 80));

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(params, false);
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    params, schemeRegistry);
            DefaultHttpClient client = new DefaultHttpClient(ccm, params);
            // Retries up to 3 times on I/O failure, but not once a request has been fully sent.
            client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
                    3, false));
            return client;
        }

        /**
         * Returns true only when the whole body has been copied. A missing context or stream, an
         * existing file that cannot be deleted, a parent directory that cannot be created, or any
         * error during the copy gives false. Both streams are closed in finally on every path.
         */
        private boolean processGetResponse(HttpResponse response, int theme)
                throws IOException {
            Context context = mContext.get();
            if (context == null) {
                return false;
            }

            byte[] buf = new byte[4096];
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            if (is == null) {
                return false;
            }

            // Any earlier copy is deleted first, so a new download never appends to old data.
            File dstFile = getDefaultExternalThemeFile(context, theme);
            if (dstFile.exists()) {
                if (!dstFile.delete()) {
                    return false;
                }
            }
            File parent = dstFile.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    return false;
                }
            }

            FileOutputStream fos = null;

            // total is cumulative, and each read posts a notification. A 10000-byte body read in
            // 4096-byte chunks reports 0, 4096, 8192 and 10000.
            try {
                fos = new FileOutputStream(dstFile);
                int len = 0;
                int total = 0;
                // The first pass writes nothing and reports zero progress.
                while (len != -1) {
                    fos.write(buf, 0, len);
                    total += len;
                    postProgressNotify(context, total);
                    len = is.read(buf);
                }
                // Returning from inside try still runs finally, so the output is flushed and
                // closed before the result is used.
                return true;
            } catch (Exception e) {

            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        // Ignore exception.
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // Ignore exception.
                    }
                }
            }

            return false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Naming the worker thread makes it easy to spot in thread dumps.
            Thread.currentThread().setName("Download Theme Task");

            Context context = mContext.get();
            if (context == null) {
                return false;
            }

            // Shows the notification before the request is sent; mApkSize is still 0 here, so the
            // text reads 0/0 (0%).
            postProgressNotify(context, 0);

            String[] themeNameArray = context.getResources().getStringArray(
                    R.array.widget_theme_name_array);
            String theme = themeNameArray[mTheme];

            DefaultHttpClient client = createHttpClient();
            try {
                HttpGet method = new HttpGet(Utilities
                        .escapeSpecialCharForUrlSegments(getThemeUrl(theme)));
                HttpResponse response = client.execute(method);
                // Any status below 300 is treated as success; redirects and errors skip to return
                // false.
                if (response.getStatusLine().getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES) {
                    Header header = response.getFirstHeader("Content-Length");
                    // Without Content-Length there is no total for the progress bar, so the
                    // download is abandoned.
                    if (header == null) {
                        return false;
                    }
                    // Parsed with Utilities.getInt, and a second 0 notification is posted so the
                    // bar shows its real maximum before data arrives.
                    mApkSize = Utilities.getInt(header.getValue());
                    postProgressNotify(context, 0);
                    return processGetResponse(response, mTheme);
                }
            } catch (Exception e) {
                // Do nothing.
            } finally {
                // Shuts the connection manager down on every path, including the early returns,
                // since each task creates its own client.
                client.getConnectionManager().shutdown();
            }

            return false;
        }

        /**
         * Runs on the UI thread with the result of doInBackground. Both branches post a text
         * notification under the same id as the progress one, so it replaces the bar.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            Context context = mContext.get();
            if (context == null) {
                return;
            }

            if (result) {
                // 'Theme has been successfully downloaded, applied.'
                String title = context
                        .getString(R.string.notif_title_theme_is_downloaded);
                String text = context
                        .getString(R.string.notif_theme_is_downloaded_applied);
                postTextNotify(context, title, text);

                // The apk now exists, so isThemeExternal is true and the preference records the
                // downloaded file as a SOURCE_ZIP_FILE theme.
                setThemePrefByTheme(context, mTheme);

                // Announce the downloaded theme.
                Intent intent = new Intent(Constants.BROADCAST_THEME_DOWNLOADED);
                context.sendBroadcast(intent);
            } else {
                // 'Failed to download theme.'
                String title = context
                        .getString(R.string.notif_title_failed_to_download_theme);
                String text = context
                        .getString(R.string.notif_failed_to_download_theme);
                postTextNotify(context, title, text);

                // Removes any partial file so isThemeInstalled does not report a broken download
                // as installed.
                File file = getDefaultExternalThemeFile(context, mTheme);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        /**
         * Builds a new notification on each call with a custom RemoteViews layout. Tapping it
         * opens AHome. It uses the fixed id R.layout.status_bar_downloading, so every update
         * replaces the previous one.
         */
        private void postProgressNotify(Context context, int progress) {
            Notification notify = new Notification();
            notify.icon = R.drawable.icon;
            notify.tickerText = context.getString(R.string.notif_downloading_theme);
            notify.contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, AHome.class), 0);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.status_bar_downloading);
            remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.icon);
            remoteViews.setProgressBar(R.id.pb_progress, mApkSize, progress,
                    false);
            // The percentage avoids dividing by zero before the size is known. With 2048 of 8192
            // bytes the text reads "2048/8192 (25%)".
            remoteViews.setTextViewText(R.id.tv_progress, String.format(
                    "%d/%d (%d%%)", progress, mApkSize,
                    mApkSize == 0 ? 0 : progress * 100 / mApkSize));
            notify.contentView = remoteViews;
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(R.layout.status_bar_downloading, notify);
        }

        /**
         * Uses the same notification id as the progress updates, so the final message takes the
         * place of the progress bar.
         */
        private void postTextNotify(Context context, String title, String text) {
            Notification notify = new Notification(R.drawable.icon, text,
                    System.currentTimeMillis());
            notify.setLatestEventInfo(context, title, text,
                    PendingIntent.getActivity(context, 0, new Intent(context,
                            AHome.class), 0));
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(R.layout.status_bar_downloading, notify);
        }
    }

    /**
     * Rebuilds the home-screen content for the chosen setup path on a background thread, then
     * broadcasts BROADCAST_EASY_SETUP_COMPLETED. The "do it for me" and "pick from list" paths
     * import a fixed favorites XML resource; "make it myself" builds the layout from the usage
     * model and the chosen widgets.
     */
    public static class EasySetupTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Template for one widget entry: subType name, screen, cell x and y, and span in cells,
         * filled by String.format in completeSetup.
         */
        private static final String sBuiltinWidget = "<favorite type=\"widget\" subType=\"%s\" screen=\"%d\" x=\"%d\" y=\"%d\" spanX=\"%d\" spanY=\"%d\"/>";

        private WeakReference<Context> mContext;

        EasySetupTask(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Thread.currentThread().setName("Easy Setup Task");

            boolean success = false;
            // An unknown setupMethod or scheme leaves success false, but onPostExecute still
            // broadcasts completion.
            switch (Constants.SETUP.setupMethod) {
            case Constants.SETUP_FROM_DO_IT_FOR_ME:
                success = completeSetup(R.xml.turtle_favorites);
                break;
            case Constants.SETUP_FROM_PICK_FROM_LIST:
                switch (Constants.SETUP.scheme) {
                case Constants.SCHEME_MOVIE_BUFF:
                    success = completeSetup(R.xml.movie_buff_favorites);
                    break;
                case Constants.SCHEME_MUSICIAN:
                    success = completeSetup(R.xml.musician_favorites);
                    break;
                case Constants.SCHEME_NEWS_JUNKIE:
                    success = completeSetup(R.xml.news_junkie_favorites);
                    break;
                case Constants.SCHEME_RUNNER:
                    success = completeSetup(R.xml.runner_favorites);
                    break;
                case Constants.SCHEME_TRAVELER:
                    success = completeSetup(R.xml.traveler_favorites);
                    break;
                }
                break;
            case Constants.SETUP_FROM_MAKE_IT_MYSELF:
                // These arrays come straight from Constants.SETUP; completeSetup sorts widgets in
                // place, so the shared array is reordered.
                int[] widgets = Constants.SETUP.widgets;
                int usageModel = Constants.SETUP.usageModel;
                success = completeSetup(usageModel, widgets);
                break;
            }
            return success;
        }

        /**
         * Clears the existing widget host and database, imports the layout XML for the usage
         * model, then builds and imports a favorites document for the widgets. Returns false only
         * when the context is gone; a null widgets array leaves just the usage-model items.
         */
        private boolean completeSetup(int usageModel, int[] widgets) {
            Context context = mContext.get();
            if (context == null) {
                return false;
            }

            // The old widget host is deleted and a new one initialised before the database is
            // wiped, so stale widget ids are not reused by the imported items.
            AppWidgetHelper.deleteAppWidgetHost();
            AppWidgetHelper.init(context);

            DBUtil.deleteAll(context);

            TypedArray array = context.getResources().obtainTypedArray(
                    R.array.usage_model_layout_xml_id_array);
            // usageModel indexes usage_model_layout_xml_id_array; a missing entry yields 0, and
            // the import is then skipped.
            int resId = array.getResourceId(usageModel, 0);
            array.recycle();

            if (resId != 0) {
                ItemImporter.importItems(context, resId);
            }

            if (widgets != null) {
                // Sort widgets by layout privilege
                bubbleSort(widgets);

                // Widgets are sorted first so higher-privilege widgets get first pick of free
                // cells. WidgetLayoutUtil keeps occupancy state between init and destroy, and all
                // placement calls must happen in between.
                WidgetLayoutUtil.init(usageModel);

                final int[] pos = new int[2];
                final int[] span = new int[2];

                StringBuilder buf = new StringBuilder();
                buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                buf.append("<favorites>");

                for (int w : widgets) {
                    // Widget 8 always takes the top row of screen 1.
                    if (w == Constants.WIDGET_SEARCH_BAR) {
                        // The search bar is fixed to screen 1 at cell (0,0) with span 4x1. It is
                        // marked occupied so widgets placed after it avoid that row.
                        String info = String
                                .format(
                                        sBuiltinWidget,
                                        Constants.BUILTIN_SUB_TYPE_NAME[w],
                                        1, 0, 0, 4, 1);
                        buf.append(info);
                        WidgetLayoutUtil.markOccupied(1, 0, 0, 4, 1);
                        continue;
                    }

                    // Find the cell to place the widget
                    String info = null;
                    int selectedScreen = -1;
                    // Screens are tried in the order 2, 1, 3; placeWidget fills pos and span on
                    // success. A widget that fits on none of them is left out of the XML.
                    if (WidgetLayoutUtil.placeWidget(2, w, pos, span)) {
                        selectedScreen = 2;
                    } else if (WidgetLayoutUtil.placeWidget(1, w, pos, span)) {
                        selectedScreen = 1;
                    } else if (WidgetLayoutUtil.placeWidget(3, w, pos, span)) {
                        selectedScreen = 3;
                    }
                    // With screen 2, pos {0,1} and span {4,2}, the entry reads screen="2" x="0"
                    // y="1" spanX="4" spanY="2".
                    if (selectedScreen != -1) {
                        info = String.format(sBuiltinWidget,
                                Constants.BUILTIN_SUB_TYPE_NAME[w],
                                selectedScreen, pos[0], pos[1], span[0], span[1]);
                    }
                    if (info != null) {
                        buf.append(info);
                    }
                }

                buf.append("</favorites>");

                // Layout state is released before the import, after the last placement call.
                WidgetLayoutUtil.destroy();

                ItemImporter.importItems(context, buf.toString());
            }

            return true;
        }

        /**
         * Resets the widget host and database and imports one favorites resource. A resource id of
         * 0 leaves everything as it was yet still returns true.
         */
        private boolean completeSetup(int resId) {
            Context context = mContext.get();
            if (context == null) {
                return false;
            }

            if (resId != 0) {
                AppWidgetHelper.deleteAppWidgetHost();
                AppWidgetHelper.init(context);

                DBUtil.deleteAll(context);

                ItemImporter.importItems(context, resId);
            }
            return true;
        }

        /**
         * Linear scan that returns true on the first element equal to needle.
         */
        boolean hasValue(int[] intArray, int needle) {
            final int N = intArray.length;
            for (int i = 0; i < N; ++i) {
                if (intArray[i] == needle) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sorts in place by descending WIDGET_LAYOUT_PRIVILEGE. Swaps happen only when the left
         * value is strictly lower, so widgets with equal privilege keep their order. Privileges
         * [1,3,2] end as [3,2,1].
         */
        private void bubbleSort(int[] intArray) {
            for (int i = intArray.length - 1; i > 0; --i) {
                for (int j = 0; j < i; ++j) {
                    int privA = Constants.WIDGET_LAYOUT_PRIVILEGE[intArray[j]];
                    int privB = Constants.WIDGET_LAYOUT_PRIVILEGE[intArray[j + 1]];
                    if (privA < privB) {
                        int t = intArray[j];
                        intArray[j] = intArray[j + 1];
                        intArray[j + 1] = t;
                    }
                }
            }
        }

        /**
         * Broadcasts completion whether or not the setup succeeded; only a lost context suppresses
         * it.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            Context context = mContext.get();
            if (context == null) {
                return;
            }
            Intent intent = new Intent(Constants.BROADCAST_EASY_SETUP_COMPLETED);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Restores the wallpaper saved by onCreate on first launch, or the bundled turtle wallpaper
     * when no copy was saved. Started from the disable confirmation.
     */
    public static class RestoreDefaultWallpaperTask extends
            AsyncTask<Void, Void, Void> {

        private WeakReference<Context> mContext;

        RestoreDefaultWallpaperTask(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The context is held weakly, so if it has been collected the wallpaper is left
            // unchanged.
            Context context = mContext.get();
            if (context == null) {
                return null;
            }

            InputStream is = null;
            try {
                try {
                    is = context.openFileInput("original-wallpaper.png");
                } catch (IOException e) {
                    // No saved wallpaper; fall back to the bundled one.
                }
                // A missing saved file only raises the inner exception; the bundled asset is then
                // tried. An error opening the asset or setting the wallpaper is caught by the
                // outer handler and leaves the wallpaper as it was.
                if (is == null) {
                    is = context.getAssets().open("turtle/res/drawable/wallpaper.jpg");
                }
                if (is != null) {
                    // Context.setWallpaper reads the whole stream; the stream is closed in finally
                    // on every path.
                    context.setWallpaper(is);
                }
            } catch (IOException e) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }
    }
}
