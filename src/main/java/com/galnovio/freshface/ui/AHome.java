/*
 * The launcher activity. onCreate wires the workspace, the drag layer, the delete zone and the
 * drawer grid together, binds the theme service, registers one receiver for all prefixed
 * broadcasts and asks the static ModelManager to load the items. The model then calls
 * onItemsLoaded and onAppReloaded, which rebuild the screens and the drawer. Additions from the
 * dialog, the pickers and drops pass through addItemAt or addExternalWidget, which write the
 * database, then the model, then bind a view. Items store logical screens, and
 * Workspace.logic2Physical maps them to child indexes.
 */
package com.galnovio.freshface.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.LiveFolders;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.music.IMediaPlaybackService;
import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.api.LifeCycleSupport;
import com.galnovio.freshface.api.MultiInstanceSupport;
import com.galnovio.freshface.api.Resizable;
import com.galnovio.freshface.dnd.DragController;
import com.galnovio.freshface.dnd.DragSource;
import com.galnovio.freshface.dnd.DragState;
import com.galnovio.freshface.livefolder.AHomeLiveFolders;
import com.galnovio.freshface.livefolder.LiveFolderAdapter;
import com.galnovio.freshface.ui.dialogs.AddShortcutDialog;
import com.galnovio.freshface.ui.models.AppWidgetInfo;
import com.galnovio.freshface.ui.models.ApplicationInfo;
import com.galnovio.freshface.ui.models.ApplicationsAdapter;
import com.galnovio.freshface.ui.models.ExternalWidget;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.freshface.ui.models.LiveFolderInfo;
import com.galnovio.freshface.ui.models.UserFolderInfo;
import com.galnovio.freshface.ui.models.Widget;
import com.galnovio.freshface.ui.views.BubbleTextView;
import com.galnovio.freshface.ui.views.CellLayout;
import com.galnovio.freshface.ui.views.DeleteZone;
import com.galnovio.freshface.ui.views.DragLayer;
import com.galnovio.freshface.ui.views.DraggableGridView;
import com.galnovio.freshface.ui.views.ThemeableGridView;
import com.galnovio.freshface.ui.views.Workspace;
import com.galnovio.freshface.ui.widgets.analogclock.ACDBUtil;
import com.galnovio.freshface.ui.widgets.digitalclock.DCDBUtil;
import com.galnovio.freshface.ui.widgets.espn.ESPNDBUtil;
import com.galnovio.freshface.ui.widgets.rssreader.RSSReaderDBUtil;
import com.galnovio.freshface.ui.widgets.stock.StockDBUtil;
import com.galnovio.freshface.ui.widgets.weather.WeatherDBUtil;
import com.galnovio.freshface.utils.AppWidgetHelper;
import com.galnovio.freshface.utils.CellUtil;
import com.galnovio.freshface.utils.DBUtil;
import com.galnovio.freshface.utils.ExportSettingsTask;
import com.galnovio.freshface.utils.ImportSettingsTask;
import com.galnovio.freshface.utils.ModelManager;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.UpdateChecker;
import com.galnovio.freshface.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The home screen: the desktop's screens, the app drawer, folders and the add-item flows. It owns
 * the model, which outlives it, and follows the broadcasts of the console, the settings and the
 * widgets.
 */
public class AHome extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The music playback service, bound when the music widget asks for it.
     */
    public static IMediaPlaybackService sService;

    /**
     * Passed to showDialog; onCreateDialog answers it with an AddShortcutDialog.
     */
    public static final int DIALOG_ADD_ITEM = 1;

    /**
     * Request codes that onActivityResult switches on; a shortcut pick can chain on to the
     * application picker or to shortcut creation.
     */
    private static final int REQUEST_PICK_APPLICATION = 1;
    private static final int REQUEST_PICK_SHORTCUT = 2;
    private static final int REQUEST_CREATE_SHORTCUT = 3;
    private static final int REQUEST_CREATE_LIVE_FOLDER = 4;
    private static final int REQUEST_PICK_WALLPAPER = 5;
    private static final int REQUEST_PICK_PHOTO = 6;

    /**
     * Menu ids from Menu.FIRST upward; onPrepareOptionsMenu adds most of them only when the
     * settings allow it.
     */
    private static final int MENU_ADD = Menu.FIRST;
    private static final int MENU_WALLPAPER = MENU_ADD + 1;
    private static final int MENU_SEARCH = MENU_ADD + 2;
    private static final int MENU_NOTIFICATIONS = MENU_ADD + 3;
    private static final int MENU_SYSTEM_SETTINGS = MENU_ADD + 4;
    private static final int MENU_SETTINGS = MENU_ADD + 5;
    private static final int MENU_CONSOLE = MENU_ADD + 6;
    private static final int MENU_EXPORT = MENU_ADD + 7;
    private static final int MENU_IMPORT = MENU_ADD + 8;

    static final String EXTRA_START_FROM_FRESHFACE = "com.galnovio.extra.START_FROM_FRESHFACE";

    /**
     * Every action received or sent here is this prefix plus a short name; onBroadcast strips the
     * prefix before comparing.
     */
    private static final String BROADCAST_PREFIX = "com.galnovio.freshface.broadcast.";

    /**
     * Static, so the loaded items survive when the activity is recreated; callbacks into a
     * finished instance are guarded by mDestroyed.
     */
    private static final ModelManager sModel = new ModelManager();

    private DragLayer mDragLayer;
    private Workspace mWorkspace;
    private SlidingDrawer mDrawer;
    private DraggableGridView mDrawerGrid;
    private DeleteZone mDeleteZone;
    /**
     * The window of the open folder inside the drag layer, or null; showFolder keeps at most one
     * open.
     */
    private View mOpenFolder;

    /**
     * The vacant-cell map of the screen where an add began; findAddCell searches it for the item's
     * span.
     */
    private CellUtil.CellInfo mAddItemCellInfo;
    private boolean mWaitingForDialog;
    /**
     * The photo frame waiting for REQUEST_PICK_PHOTO; it is cleared as soon as that result
     * arrives.
     */
    private Widget mPhotoFrameWidget;
    /**
     * 0 is the left panel, 1 all apps, 2 the right panel; the drawer starts on the middle one.
     */
    private int mDrawerPanel = 1;

    private ThemeService mThemeService;
    private boolean mMusicServiceBound;
    /**
     * Set at the start of onDestroy, so model callbacks that arrive later return without touching
     * views.
     */
    private boolean mDestroyed;

    private final ServiceConnection mThemeConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mThemeService = ((ThemeService.LocalBinder) service).getService();
            // Until this runs mThemeService is null, and reloadTheme only copies the theme's
            // files.
            mThemeService.requestLoadThemeResources(false);
        }

        public void onServiceDisconnected(ComponentName name) {
            mThemeService = null;
        }
    };

    private final ServiceConnection mMusicConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Kept in a static field so the music widgets can reach it; the broadcast tells them
            // it is ready.
            sService = IMediaPlaybackService.Stub.asInterface(service);
            sendBroadcast(new Intent(BROADCAST_PREFIX + "MEDIA_SERVICE_BINDED"));
        }

        public void onServiceDisconnected(ComponentName name) {
            sService = null;
        }
    };

    /**
     * Every registered action goes to onBroadcast on the main thread.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences and the widget host are set up first, because the theme handling,
        // setScreenCount and the loader below read them.
        PrefUtil.init(this);
        PrefUtil.setAHomeDisabled(false);
        AppWidgetHelper.init(getApplicationContext());
        ThemeService.loadDefaultThemeIcons(this);
        applyThemeIfChanged();

        setContentView(R.layout.ahome);
        mDragLayer = (DragLayer) findViewById(R.id.dl_draglayer);
        mWorkspace = (Workspace) findViewById(R.id.ws_workspace);
        mDrawer = (SlidingDrawer) findViewById(R.id.sd_app_drawer);
        mDrawerGrid = (DraggableGridView) findViewById(R.id.gv_drawer_content);
        mDeleteZone = (DeleteZone) findViewById(R.id.delete_zone);

        mWorkspace.setHome(this);
        mWorkspace.setDragger(mDragLayer);
        mDeleteZone.setHome(this);
        // The workspace scrolls during a drag, and both the workspace and the delete zone take
        // drops; the delete zone also listens to drags.
        mDragLayer.setDragScroller(mWorkspace);
        mDragLayer.addDropTarget(mWorkspace);
        mDragLayer.addDropTarget(mDeleteZone);
        mDragLayer.addDragListener(mDeleteZone);
        mDrawerGrid.setHome(this);
        mDrawerGrid.setDragger(mDragLayer);
        // The workspace starts with no screens, so this adds the preferred count; then the middle
        // one shows, index 2 of 5 for example.
        setScreenCount(PrefUtil.getScreenCount());
        mWorkspace.snapToScreen(PrefUtil.getScreenCount() / 2);

        bindService(new Intent(this, ThemeService.class), mThemeConnection, Context.BIND_AUTO_CREATE);

        // One filter holds all the actions, each with the prefix; the names, CHNAGE_WIDGET_SIZE
        // included, must match the senders exactly.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "UPDATE_HOME_UI", "CLEAR_DRAWING_CACHE", "RELOAD_APPS",
                "FINISH", "THEME_DOWNLOADED", "EASY_SETUP_COMPLETED",
                "RESTORE_THEME_COMPLETED", "CHNAGE_WIDGET_SIZE", "BIND_MEDIA_SERVICE", "THEME_RESOURCE_LOADED",
                "UPDATE_INFO_RETRIEVED" }) {
            filter.addAction(BROADCAST_PREFIX + action);
        }
        registerReceiver(mReceiver, filter);

        SharedPreferences home = getSharedPreferences("home", MODE_PRIVATE);
        String locale = Locale.getDefault().toString();
        // The stored locale defaults to the current one, so a first run counts as unchanged; the
        // new value is saved before loading.
        boolean localeChanged = !locale.equals(home.getString("locale", locale));
        home.edit().putString("locale", locale).commit();
        // The loader is told whether the locale changed and whether the items table is still
        // empty; later reloads pass true as the last argument.
        sModel.loadUserItems(this, localeChanged, DBUtil.getItemCount(this) == 0, false);

        new UpdateChecker(getApplicationContext()).execute();
        // The same handling runs for the launching intent and, through onNewIntent, for later
        // ones.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaced so that getIntent answers the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * The console asks for the setup it prepared; a restore hands over its backup folder.
     */
    private void handleIntent(Intent intent) {
        // Easy setup reloads the theme and runs the setup task; the theme is downloaded as well
        // unless setup was "do it for me" or the theme is already installed.
        if (intent.getBooleanExtra("easy.setup.mode", false)) {
            reloadTheme();
            new EasySetup.EasySetupTask(this).execute();
            if (Constants.SETUP.setupMethod != Constants.SETUP_FROM_DO_IT_FOR_ME
                    && !EasySetup.isThemeInstalled(this, Constants.SETUP.theme)) {
                new EasySetup.DownloadThemeTask(this).execute();
            }
        }
        // A backup folder takes precedence: only one of the two branches runs.
        if (intent.getSerializableExtra("backup_dir") != null) {
            restoreTheme((File) intent.getSerializableExtra("backup_dir"));
        } else if (PrefUtil.isThemeChanged()) {
            // a theme selected in My themes while this home runs: its art and icons come in
            reloadTheme();
            sModel.loadUserItems(this, false, false, true);
        }
    }

    /**
     * A restore wrote the backup's preferences past PrefUtil.setTheme, so its theme is taken as
     * chosen here; the wallpaper the backup saved comes back, and the desktop is loaded again on
     * the restored number of screens.
     */
    private void restoreTheme(File backupDir) {
        PrefUtil.setTheme(PrefUtil.getThemeSource(), PrefUtil.getThemePackage());
        reloadTheme();
        File wallpaper = new File(backupDir, "wallpaper.png");
        // A failed wallpaper restore is only logged; the screens and items are restored
        // regardless.
        if (wallpaper.exists()) {
            try {
                InputStream is = new FileInputStream(wallpaper);
                setWallpaper(is);
                is.close();
            } catch (Exception e) {
                Log.w("FreshFace", "failed to restore the wallpaper", e);
            }
        }
        // The screen count comes first, because bindItem skips items whose screen is out of range.
        setScreenCount(PrefUtil.getScreenCount());
        sModel.loadUserItems(this, false, false, true);
    }

    @Override
    protected void onDestroy() {
        // Set before teardown, so a loader callback posted meanwhile returns early.
        mDestroyed = true;
        unregisterReceiver(mReceiver);
        unbindService(mThemeConnection);
        if (mMusicServiceBound) {
            unbindService(mMusicConnection);
            mMusicServiceBound = false;
        }
        // The model is static and would outlive this instance: its loaders are stopped and it is
        // unbound from this activity.
        sModel.abortLoaders();
        sModel.unbind();
        AppWidgetHelper.deleteAppWidgetHost();
        super.onDestroy();
    }

    /**
     * Applies a theme chosen since the last start: its files are copied in, and its wallpaper set
     * when the settings say so.
     */
    private void applyThemeIfChanged() {
        // Runs once per theme change: the flag is cleared at the end, whatever the copy returned.
        if (!PrefUtil.isThemeChanged()) {
            return;
        }
        int result = Utilities.copyThemeToInternalStorage(this);
        // Any other failure code shows no warning.
        switch (result) {
            case Constants.E_NO_SPACE:
                showWarning(R.string.warning_apply_theme_failed_no_space);
                break;
            case Constants.E_FILE_CORRUPT:
                showWarning(R.string.warning_apply_theme_failed_file_corrupt);
                break;
            case Constants.E_CANNOT_CREATE_DIR:
                showWarning(R.string.warning_apply_theme_failed_cannot_create_dir);
                break;
        }
        // The wallpaper is set only after a successful copy and when the settings ask for it.
        if (result == Constants.E_OK && PrefUtil.shouldApplyThemeWallpaper()) {
            InputStream is = Utilities.loadThemeWallpaperInputStream(this);
            if (is != null) {
                try {
                    setWallpaper(is);
                    is.close();
                } catch (Exception e) {
                    Log.w("FreshFace", "failed to set theme wallpaper", e);
                }
            }
        }
        // Cleared after a failed copy too, so the next start does not retry it.
        PrefUtil.clearThemeChange();
    }

    private void reloadTheme() {
        applyThemeIfChanged();
        // The service may not be bound yet; then only the files are applied, and
        // onServiceConnected loads the resources.
        if (mThemeService != null) {
            mThemeService.requestLoadThemeResources(false);
        }
    }

    private void showWarning(int resId) {
        Utilities.makeText(this, getString(resId), Toast.LENGTH_LONG).show();
    }

    void onBroadcast(Intent intent) {
        // Every registered action carries the prefix, so the rest is the short name compared
        // below.
        String action = intent.getAction().substring(BROADCAST_PREFIX.length());
        // The font flag can come with any action; the typefaces are reloaded first, so the refresh
        // below already draws with them.
        if (intent.getBooleanExtra(Constants.BC_KEY_FONT_CHANGED, false)) {
            ThemeService.sDesktopTypeface = Utilities.loadDesktopTypeface(this);
            ThemeService.sDrawerTypeface = Utilities.loadDrawerTypeface(this);
        }
        if (action.equals("FINISH")) {
            finish();
        } else if (action.equals("THEME_DOWNLOADED") || action.equals("THEME_RESOURCE_LOADED")) {
            if (action.equals("THEME_DOWNLOADED")) {
                reloadTheme();
            }
            refreshDesktop();
        } else if (action.equals("EASY_SETUP_COMPLETED")) {
            sModel.loadUserItems(this, false, false, true);
        } else if (action.equals("RESTORE_THEME_COMPLETED")) {
            restoreTheme((File) intent.getSerializableExtra("backup_dir"));
        } else if (action.equals("UPDATE_HOME_UI")) {
            // A new screen count moves items between physical screens, so all of them are loaded
            // and bound again.
            if (intent.getBooleanExtra(Constants.BC_KEY_SCREEN_COUNT_CHANGED, false)) {
                setScreenCount(PrefUtil.getScreenCount());
                sModel.loadUserItems(this, false, false, true);
            }
            // A new drawer style needs a new selector, the grid re-themed, and the current panel's
            // adapter set again.
            if (intent.getBooleanExtra(Constants.BC_KEY_DRAWER_SYTLE_CHANGED, false)) {
                ThemeService.sGridSelector = Utilities.createGridSelector();
                mDrawerGrid.applyTheme();
                onAppReloaded();
            }
            refreshDesktop();
        } else if (action.equals("CLEAR_DRAWING_CACHE")) {
            mWorkspace.destroyDrawingCache();
            refreshDesktop();
        } else if (action.equals("RELOAD_APPS")) {
            sModel.loadApplications(this, true);
        } else if (action.equals("CHNAGE_WIDGET_SIZE")) {
            resizeWidget(intent.getIntExtra(Constants.BC_KEY_INSTANCE_ID, -1),
                    intent.getIntExtra(Constants.BC_KEY_WIDTH, 0), intent.getIntExtra(Constants.BC_KEY_HEIGHT, 0));
        } else if (action.equals("UPDATE_INFO_RETRIEVED")) {
            announceUpdate(intent);
        } else if (action.equals("BIND_MEDIA_SERVICE")) {
            // When the service is already connected, the widgets are told again; otherwise it is
            // bound once, and mMusicServiceBound records success, so onDestroy unbinds only what
            // was bound.
            if (sService != null) {
                sendBroadcast(new Intent(BROADCAST_PREFIX + "MEDIA_SERVICE_BINDED"));
            } else if (!mMusicServiceBound) {
                Intent service = new Intent();
                service.setClassName("com.android.music", "com.android.music.MediaPlaybackService");
                mMusicServiceBound = bindService(service, mMusicConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Tells the user of a version other than the installed one; the notification opens its link.
     */
    private void announceUpdate(Intent info) {
        String version = info.getStringExtra(UpdateChecker.EXTRA_VERSION);
        try {
            // The same version as the one installed announces nothing.
            if (version.equals(getPackageManager().getPackageInfo(getPackageName(), 0).versionName)) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not thrown: this app is installed
        }
        String uri = info.getStringExtra(UpdateChecker.EXTRA_URI);
        Intent view = new Intent(Intent.ACTION_VIEW);
        // Without a link, the view intent carries no data.
        if (uri != null) {
            view.setData(Uri.parse(uri));
        }
        String title = String.format(getString(R.string.version_x), version);
        String text = info.getStringExtra(UpdateChecker.EXTRA_DESCRIPTION);
        Notification notify = new Notification(R.drawable.icon, title, System.currentTimeMillis());
        notify.setLatestEventInfo(this, title, text, PendingIntent.getActivity(this, 0, view, 0));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.string.version_x, notify);
    }

    /**
     * Draws the desktop and the drawer again, in the current fonts, colours and theme art.
     */
    private void refreshDesktop() {
        // Folder icons get the current closed-folder art, and every child is invalidated and laid
        // out again so it picks up the theme's new statics.
        for (int i = 0; i < mWorkspace.getChildCount(); i++) {
            CellLayout screen = mWorkspace.getScreen(i);
            for (int j = 0; j < screen.getChildCount(); j++) {
                View child = screen.getChildAt(j);
                Object tag = child.getTag();
                if (tag instanceof UserFolderInfo && child instanceof TextView) {
                    ((TextView) child).setCompoundDrawablesWithIntrinsicBounds(null, ThemeService.sFolderClose, null, null);
                }
                child.invalidate();
                child.requestLayout();
            }
        }
        android.widget.ImageView handle = (android.widget.ImageView) findViewById(R.id.hv_apps_handle);
        handle.setBackgroundDrawable(ThemeService.sPortraitHandleBg);
        handle.setImageDrawable(ThemeService.sPortraitHandleIcon);
        // The drawer grid reloads from its adapter, drawing with the new selector and handle art.
        mDrawerGrid.invalidateData();
    }

    /**
     * Adds or removes screens at the right end to reach count. The screen showing keeps its
     * logical number, which counts from the middle screen.
     */
    private void setScreenCount(int count) {
        // Keeps the middle screen in the middle; for example, growing from 3 screens while showing
        // index 1 to 5 screens gives shift 5/2 - 3/2 = 1, so index 2 shows.
        int shift = count / 2 - mWorkspace.getChildCount() / 2;
        LayoutInflater inflater = getLayoutInflater();
        while (mWorkspace.getChildCount() < count) {
            CellLayout screen = (CellLayout) inflater.inflate(R.layout.workspace_screen, mWorkspace, false);
            // New screens take long clicks, which open the add dialog on their vacant cells.
            screen.setOnLongClickListener(this);
            mWorkspace.addView(screen);
        }
        while (mWorkspace.getChildCount() > count) {
            // Screens are removed from the right end, together with the views on them.
            mWorkspace.removeViewAt(mWorkspace.getChildCount() - 1);
        }
        mWorkspace.snapToScreen(mWorkspace.getCurrentScreenIndex() + shift);
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public static ModelManager getModel() {
        return sModel;
    }

    public void onItemsLoaded(boolean forceReload) {
        if (mDestroyed) {
            // posted by a loader that outlived this activity
            return;
        }
        if (mDragLayer.isDragging()) {
            // the dragged view belongs to the views removed below
            mDragLayer.endDrag();
        }
        // Every screen is emptied first, so rebinding never duplicates a view.
        for (int i = 0; i < mWorkspace.getChildCount(); i++) {
            mWorkspace.getScreen(i).removeAllViews();
        }
        // a loader that started meanwhile fills new lists under the model's lock: bind a finished state
        ArrayList<ItemInfo> items;
        ArrayList<AppWidgetInfo> appWidgets;
        synchronized (sModel) {
            items = sModel.getDesktopItems() == null ? new ArrayList<ItemInfo>() : new ArrayList<ItemInfo>(sModel.getDesktopItems());
            appWidgets = sModel.getDesktopAppWidgets() == null ? new ArrayList<AppWidgetInfo>()
                    : new ArrayList<AppWidgetInfo>(sModel.getDesktopAppWidgets());
        }
        for (ItemInfo item : items) {
            bindItem(item);
        }
        // App widgets are bound after all other items.
        for (AppWidgetInfo info : appWidgets) {
            bindItem(info);
        }
    }

    /**
     * Makes the view of a desktop item and puts it in its cells.
     */
    private View bindItem(ItemInfo item) {
        // An item whose logical screen has no physical screen, after a reduction of screens for
        // example, gets no view and is skipped.
        int screen = Workspace.logic2Physical(item.logicalScreen);
        if (screen < 0 || screen >= mWorkspace.getChildCount()) {
            return null;
        }
        View view = createItemView(item, mWorkspace.getScreen(screen));
        if (view != null) {
            // The tag is the ItemInfo; onClick, onLongClick, findItemView and refreshDesktop all
            // reach the item through it.
            view.setTag(item);
            view.setOnLongClickListener(this);
            mWorkspace.getScreen(screen).addView(view, item.cellX, item.cellY, item.spanX, item.spanY);
        }
        return view;
    }

    private View createItemView(ItemInfo item, ViewGroup parent) {
        LayoutInflater inflater = getLayoutInflater();
        switch (item.itemType) {
            case Constants.ITEM_TYPE_APPLICATION:
            case Constants.ITEM_TYPE_SHORTCUT: {
                ApplicationInfo app = (ApplicationInfo) item;
                BubbleTextView view = (BubbleTextView) inflater.inflate(R.layout.application, parent, false);
                // The thumbnail is made once per ApplicationInfo; filtered stops a second scaling
                // when the item is bound again.
                if (!app.filtered) {
                    app.icon = Utilities.createIconThumbnail(app.icon, this);
                    app.filtered = true;
                }
                view.setCompoundDrawablesWithIntrinsicBounds(null, app.icon, null, null);
                view.setText(app.title);
                view.setOnClickListener(this);
                return view;
            }
            case Constants.ITEM_TYPE_USER_FOLDER: {
                TextView view = (TextView) inflater.inflate(R.layout.folder_icon, parent, false);
                view.setCompoundDrawablesWithIntrinsicBounds(null, ThemeService.sFolderClose, null, null);
                view.setText(item.title);
                view.setOnClickListener(this);
                return view;
            }
            case Constants.ITEM_TYPE_LIVE_FOLDER: {
                LiveFolderInfo folder = (LiveFolderInfo) item;
                TextView view = (TextView) inflater.inflate(R.layout.live_folder_icon, parent, false);
                Drawable icon = folder.icon != null ? folder.icon
                        : getResources().getDrawable(R.drawable.ic_launcher_folder_live);
                view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                view.setText(item.title);
                view.setOnClickListener(this);
                return view;
            }
            case Constants.ITEM_TYPE_WIDGET:
                // An ITEM_TYPE_WIDGET is either an app widget hosted from another app or a
                // built-in Widget with its own layout.
                if (item instanceof AppWidgetInfo) {
                    AppWidgetInfo info = (AppWidgetInfo) item;
                    AppWidgetProviderInfo provider = AppWidgetHelper.sAppWidgetManager.getAppWidgetInfo(info.appWidgetId);
                    // A new host view is created on every bind and kept on the info, where resize
                    // and removal find it.
                    info.hostView = AppWidgetHelper.sAppWidgetHost.createView(this, info.appWidgetId, provider);
                    info.hostView.setAppWidget(info.appWidgetId, provider);
                    return info.hostView;
                }
                Widget widget = (Widget) item;
                View view = inflater.inflate(widget.layoutResource, parent, false);
                view.setTag(widget);
                // A photo frame's root view is cast to ImageView to show its stored photo.
                if (widget.photo != null) {
                    ((android.widget.ImageView) view).setImageBitmap(widget.photo);
                }
                // Each instance learns its row id, which is the key its own settings are stored
                // under.
                if (view instanceof MultiInstanceSupport) {
                    ((MultiInstanceSupport) view).setInstanceId(widget.id);
                }
                return view;
        }
        return null;
    }

    public void onAppReloaded() {
        if (!mDestroyed) {
            // Posted to the main thread, so the model can call this from any thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    setDrawerPanel(mDrawerPanel);
                }
            });
        }
    }

    /**
     * The drawer has three panels: all apps in the middle, and at its sides the contents the
     * settings choose for the left and right panels.
     */
    private void setDrawerPanel(int panel) {
        // Panel 1 and all apps are the default; a side panel shows only when enabled, otherwise
        // the panel becomes 1. For example, panel 0 with the left drawer off gives all apps in
        // panel 1.
        int content = Constants.DRAWER_CONTENT_ALL_APPS;
        if (panel == 0 && PrefUtil.shouldShowLeftDrawer()) {
            content = PrefUtil.getLeftDrawerContent();
        } else if (panel == 2 && PrefUtil.shouldShowRightDrawer()) {
            content = PrefUtil.getRightDrawerContent();
        } else {
            panel = 1;
        }
        mDrawerPanel = panel;
        BaseAdapter adapter;
        switch (content) {
            case Constants.DRAWER_CONTENT_ALL_WIDGETS:
                adapter = sModel.getWidgetsAdapter();
                break;
            case Constants.DRAWER_CONTENT_RECENT_APPS:
                adapter = sModel.getRecentAppsAdapter(this);
                break;
            case Constants.DRAWER_CONTENT_RUNNING_APPS:
                adapter = sModel.getRunningAppsAdapter(this);
                break;
            default:
                adapter = sModel.getApplicationsAdapter();
                break;
        }
        // The widgets list drags as widgets; every other content drags as apps.
        mDrawerGrid.setSourceType(content == Constants.DRAWER_CONTENT_ALL_WIDGETS ? DragState.SOURCE_ALL_WIDGETS
                : DragState.SOURCE_ALL_APPS);
        mDrawerGrid.setAdapter(adapter);
        mDrawerGrid.invalidateData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mDrawer.isOpened() && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // Clamped to 0..2, so left on panel 0 stays on 0 and right on panel 2 stays on 2.
            setDrawerPanel(Math.max(0, Math.min(2, mDrawerPanel + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1))));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // A folder closes before the drawer; with neither open, back does nothing, since super is
        // not called.
        if (mOpenFolder != null) {
            closeFolder();
        } else if (mDrawer.isOpened()) {
            closeDrawer();
        }
    }

    public void closeDrawer() {
        mDrawer.close();
    }

    public void startActivitySafely(Intent intent) {
        // Every launch gets a new task; a missing activity or a permission refusal shows a toast
        // instead of ending the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof ApplicationInfo) {
            // Launched with a copy, so addFlags does not change the stored intent.
            startActivitySafely(new Intent(((ApplicationInfo) tag).intent));
        } else if (tag instanceof UserFolderInfo) {
            openUserFolder((UserFolderInfo) tag);
        } else if (tag instanceof LiveFolderInfo) {
            openLiveFolder((LiveFolderInfo) tag);
        }
    }

    /**
     * A long press on an empty area of a screen offers to add an item there; on an item it starts
     * moving it.
     */
    public boolean onLongClick(View v) {
        // A locked workspace leaves the long click unhandled.
        if (mWorkspace.isLocked()) {
            return false;
        }
        if (v instanceof CellLayout) {
            // The whole vacant-cell map of the pressed screen is kept for the dialog's choice.
            setAddItemCellInfo(((CellLayout) v).findAllVacantCells(null));
            showDialog(DIALOG_ADD_ITEM);
        } else if (v.getTag() instanceof ItemInfo) {
            // a widget's child hands on the long click of the whole widget
            while (!(v.getParent() instanceof CellLayout)) {
                v = (View) v.getParent();
            }
            mWorkspace.startDrag(v);
        }
        return true;
    }

    // ---- adding items

    public void setAddItemCellInfo(CellUtil.CellInfo cellInfo) {
        mAddItemCellInfo = cellInfo;
    }

    public void setWaitingForDialog(boolean waiting) {
        mWaitingForDialog = waiting;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_ADD_ITEM) {
            return new AddShortcutDialog(this).createDialog();
        }
        return super.onCreateDialog(id);
    }

    /**
     * The cell of the pending add that fits spanX by spanY cells, or null with a warning.
     */
    private int[] findAddCell(int spanX, int spanY) {
        int[] xy = new int[2];
        // Fails when no add is pending, the cell info is no longer valid, or no free area fits the
        // span.
        if (mAddItemCellInfo == null || !mAddItemCellInfo.valid || !mAddItemCellInfo.findCellForSpan(xy, spanX, spanY)) {
            Toast.makeText(this, R.string.out_of_space, Toast.LENGTH_SHORT).show();
            return null;
        }
        return xy;
    }

    public void addWidget(Widget widget) {
        int[] xy = findAddCell(widget.spanX, widget.spanY);
        if (xy != null) {
            addItemAt(widget, mAddItemCellInfo.screen, xy[0], xy[1]);
        }
    }

    public void addExternalWidget(ExternalWidget widget) {
        int appWidgetId = AppWidgetHelper.bindAppWidgetId(widget.intent);
        // bindAppWidgetId answers -1 when binding failed.
        if (appWidgetId == -1) {
            Toast.makeText(this, R.string.warning_failed_to_add_external_widget, Toast.LENGTH_SHORT).show();
            return;
        }
        AppWidgetInfo info = new AppWidgetInfo(appWidgetId);
        AppWidgetProviderInfo provider = AppWidgetHelper.sAppWidgetManager.getAppWidgetInfo(appWidgetId);
        float density = getResources().getDisplayMetrics().density;
        // Spans come from the provider's minimum size in dp, at 80 dp per column and 100 dp per
        // row, clamped to 1..4; for example, minWidth 294 px at density 1.5 is 196 dp, and
        // ceil(2.45) gives 3 columns.
        info.spanX = Math.min(4, Math.max(1, (int) Math.ceil(provider.minWidth / density / 80)));
        info.spanY = Math.min(4, Math.max(1, (int) Math.ceil(provider.minHeight / density / 100)));
        int[] xy = findAddCell(info.spanX, info.spanY);
        if (xy == null) {
            // When no area fits, the bound id is released so the host keeps no unused widget.
            AppWidgetHelper.deleteAppWidgetId(appWidgetId);
            return;
        }
        // As for other items, the row is written before the model and the view are updated.
        DBUtil.addItem(this, info, Constants.CONTAINER_DESKTOP, mAddItemCellInfo.screen, xy[0], xy[1], false);
        sModel.addDesktopAppWidget(info);
        bindItem(info);
    }

    /**
     * Puts an item from the drawer, a user folder or an add flow on a physical screen and saves it.
     * Built-in widgets are copied, so the drawer's entries stay templates.
     */
    public void addItemAt(ItemInfo info, int screen, int cellX, int cellY) {
        // An app widget dropped on a screen has that screen scanned again and goes through the
        // binding flow; the given cell is not used.
        if (info instanceof ExternalWidget) {
            CellLayout layout = mWorkspace.getScreen(screen);
            mAddItemCellInfo = layout.findAllVacantCells(null);
            addExternalWidget((ExternalWidget) info);
            return;
        }
        if (info instanceof Widget) {
            info = new Widget((Widget) info);
        }
        // The model and the view follow only when the database accepted the item; folders also
        // join the model's folder list.
        if (DBUtil.addOrMoveItem(this, info, Constants.CONTAINER_DESKTOP, screen, cellX, cellY)) {
            sModel.addDesktopItem(info);
            if (info instanceof UserFolderInfo || info instanceof LiveFolderInfo) {
                sModel.addFolder((com.galnovio.freshface.ui.models.FolderInfo) info);
            }
            bindItem(info);
        }
    }

    /**
     * Saves a desktop item moved to a physical screen and cell.
     */
    public void moveItem(ItemInfo info, int screen, int cellX, int cellY) {
        DBUtil.moveItem(this, info, Constants.CONTAINER_DESKTOP, screen, cellX, cellY);
    }

    public boolean acceptsIntoFolder(Object folder, ItemInfo info) {
        // Only apps go into folders, and only into user folders; live folders accept nothing.
        return folder instanceof UserFolderInfo && info instanceof ApplicationInfo;
    }

    /**
     * Puts an app into a user folder; a desktop icon that was dragged there leaves the desktop.
     */
    public void addToFolder(Object folder, ItemInfo info, View dragged) {
        UserFolderInfo folderInfo = (UserFolderInfo) folder;
        ApplicationInfo app = (ApplicationInfo) info;
        // A view dragged from the desktop is removed along with its desktop entry; drops from the
        // drawer pass null and remove nothing.
        if (dragged != null) {
            ((ViewGroup) dragged.getParent()).removeView(dragged);
            sModel.removeDesktopItem(app);
        }
        // Inside a folder no cell matters: the current screen and cell 0,0 are stored.
        DBUtil.addOrMoveItem(this, app, folderInfo.id, mWorkspace.getCurrentScreenIndex(), 0, 0);
        folderInfo.add(app);
    }

    /**
     * Removes an item from the desktop and the database, with what it keeps elsewhere.
     */
    public void removeItem(ItemInfo info, View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // A user folder is removed through deleteUserFolderContents instead of deleteItem; both
        // kinds of folder leave the model's folder list.
        if (info instanceof UserFolderInfo) {
            DBUtil.deleteUserFolderContents(this, (UserFolderInfo) info);
            sModel.removeFolder((UserFolderInfo) info);
        } else {
            DBUtil.deleteItem(this, info);
            if (info instanceof LiveFolderInfo) {
                sModel.removeFolder((LiveFolderInfo) info);
            }
        }
        // App widgets are kept in a separate model list and hold a host id that must be released.
        if (info instanceof AppWidgetInfo) {
            sModel.removeDesktopAppWidget((AppWidgetInfo) info);
            AppWidgetHelper.deleteAppWidgetId(((AppWidgetInfo) info).appWidgetId);
        } else {
            sModel.removeDesktopItem(info);
        }
        if (info instanceof Widget) {
            Widget widget = (Widget) info;
            // Each built-in widget kind keeps settings stored under widget.id, which go with it;
            // the photo frame drops its stored photo.
            switch (widget.subType) {
                case Constants.SUB_TYPE_WIDGET_ANALOG_CLOCK:
                    ACDBUtil.deleteConfig(this, widget.id);
                    break;
                case Constants.SUB_TYPE_WIDGET_DIGITAL_CLOCK:
                    DCDBUtil.deleteConfig(this, widget.id);
                    break;
                case Constants.SUB_TYPE_WIDGET_WEATHER:
                    WeatherDBUtil.deleteConfig(this, widget.id);
                    break;
                case Constants.SUB_TYPE_WIDGET_ESPN:
                    ESPNDBUtil.deleteConfig(this, widget.id);
                    break;
                case Constants.SUB_TYPE_WIDGET_RSS_READER:
                    RSSReaderDBUtil.deleteConfig(this, widget.id);
                    break;
                case Constants.SUB_TYPE_WIDGET_STOCK:
                    StockDBUtil.deleteConfig(this, widget.id);
                    break;
                case Constants.SUB_TYPE_WIDGET_PHOTO_FRAME:
                    widget.deletePhoto();
                    break;
            }
        }
        // Views with a life cycle are told they are removed.
        if (view instanceof LifeCycleSupport) {
            ((LifeCycleSupport) view).onDestory();
        }
    }

    /**
     * Follows a widget's request for another size, when the cells are free; else the widget takes
     * its old size back.
     */
    private void resizeWidget(int instanceId, int width, int height) {
        ItemInfo info = sModel.getDesktopItem(instanceId);
        // An unknown instance id leaves the request unanswered.
        if (info == null) {
            return;
        }
        int screen = Workspace.logic2Physical(info.logicalScreen);
        CellLayout layout = mWorkspace.getScreen(screen);
        View view = findItemView(info);
        // No view or no free cells: the widget is told to return to its stored spans.
        if (view == null || !layout.isVacant(info.cellX, info.cellY, width, height, view)) {
            if (view instanceof Resizable) {
                ((Resizable) view).rollbackModelSize(info.spanX, info.spanY);
            }
            return;
        }
        // The new size is saved before the view changes.
        DBUtil.moveItem(this, info, Constants.CONTAINER_DESKTOP, screen, info.cellX, info.cellY, width, height);
        if (info.subType == Constants.SUB_TYPE_WIDGET_DIGITAL_CLOCK) {
            // the digital clock has a layout for each size
            layout.removeView(view);
            ((Widget) info).layoutResource = width == 4 && height == 1 ? R.layout.widget_digital_clock
                    : R.layout.widget_square_digital_clock;
            bindItem(info);
        } else {
            // Other widgets keep their view and only take the new spans before a layout pass.
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) view.getLayoutParams();
            lp.cellHSpan = width;
            lp.cellVSpan = height;
            view.requestLayout();
        }
    }

    private View findItemView(ItemInfo info) {
        for (int s = 0; s < mWorkspace.getChildCount(); s++) {
            CellLayout layout = mWorkspace.getScreen(s);
            for (int i = 0; i < layout.getChildCount(); i++) {
                // Compared by reference: the view's tag must be this very ItemInfo.
                if (layout.getChildAt(i).getTag() == info) {
                    return layout.getChildAt(i);
                }
            }
        }
        return null;
    }

    public void beginAddShortcut() {
        // The system picker lists the shortcut creators plus one extra entry, named
        // group_applications, which leads on to the application picker in onActivityResult.
        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        ArrayList<String> shortcutNames = new ArrayList<String>();
        shortcutNames.add(getString(R.string.group_applications));
        pickIntent.putStringArrayListExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
        ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();
        shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher_application));
        pickIntent.putParcelableArrayListExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);
        pickIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.select_shortcut));
        startActivityForResult(pickIntent, REQUEST_PICK_SHORTCUT);
    }

    /**
     * Lists the built-in widgets and the other apps' widgets.
     */
    public void beginAddWidget() {
        final BaseAdapter adapter = sModel.getWidgetsAdapter();
        // Null until the widgets are loaded; then no dialog shows.
        if (adapter == null) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.group_widgets)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Widget widget = (Widget) adapter.getItem(which);
                        // App widgets are bound through the host; built-in ones are copied so the
                        // list keeps its entries.
                        if (widget instanceof ExternalWidget) {
                            addExternalWidget((ExternalWidget) widget);
                        } else {
                            addWidget(new Widget(widget));
                        }
                    }
                }).show();
    }

    /**
     * A new folder, the built-in bookmarks folder, or a live folder of another app.
     */
    public void beginAddFolder() {
        final List<ResolveInfo> providers = getPackageManager().queryIntentActivities(
                new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER), 0);
        // The two fixed entries come first, so a provider's index is which - 2.
        CharSequence[] names = new CharSequence[providers.size() + 2];
        names[0] = getString(R.string.shortcut_folder);
        names[1] = getString(R.string.live_folder_all_bookmarks);
        for (int i = 0; i < providers.size(); i++) {
            names[i + 2] = providers.get(i).loadLabel(getPackageManager());
        }
        new AlertDialog.Builder(this).setTitle(R.string.select_folder)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            UserFolderInfo folder = new UserFolderInfo();
                            folder.title = getString(R.string.shortcut_folder);
                            addToAddCell(folder);
                        } else if (which == 1) {
                            LiveFolderInfo folder = new LiveFolderInfo();
                            folder.title = getString(R.string.live_folder_all_bookmarks);
                            folder.uri = AHomeLiveFolders.AllBookmarks.CONTENT_URI;
                            folder.displayMode = LiveFolders.DISPLAY_MODE_LIST;
                            // Both live-folder paths call mapBridge before saving.
                            AHomeLiveFolders.mapBridge(folder);
                            addToAddCell(folder);
                        } else {
                            ResolveInfo provider = providers.get(which - 2);
                            Intent intent = new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER);
                            intent.setClassName(provider.activityInfo.packageName, provider.activityInfo.name);
                            startActivityForResult(intent, REQUEST_CREATE_LIVE_FOLDER);
                        }
                    }
                }).show();
    }

    private void addToAddCell(ItemInfo info) {
        // The search uses the item's own span.
        int[] xy = findAddCell(info.spanX, info.spanY);
        if (xy != null) {
            addItemAt(info, mAddItemCellInfo.screen, xy[0], xy[1]);
        }
    }

    /**
     * The wallpapers of the theme, or the system's choosers.
     */
    public void selectWallpaper() {
        new AlertDialog.Builder(this).setTitle(R.string.wallpaper)
                .setItems(new CharSequence[] { getString(R.string.select_wallpaper_from_theme),
                        getString(R.string.select_wallpaper_from) }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Both choices use the same request code.
                            startActivityForResult(new Intent(AHome.this, ThemeWallpaperChooser.class),
                                    REQUEST_PICK_WALLPAPER);
                        } else {
                            startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                                    getString(R.string.select_wallpaper_from)), REQUEST_PICK_WALLPAPER);
                        }
                    }
                }).show();
    }

    /**
     * Lets the user pick the image a photo frame shows.
     */
    public void updatePhotoFrame(Widget widget) {
        // Remembered until the picker's result arrives.
        mPhotoFrameWidget = widget;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared on any result, including a cancelled one.
        mWaitingForDialog = false;
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PICK_SHORTCUT: {
                String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                // The extra entry is recognised by its label; any other result is the chosen
                // shortcut creator, started for its shortcut.
                if (getString(R.string.group_applications).equals(name)) {
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
                    pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
                    startActivityForResult(pickIntent, REQUEST_PICK_APPLICATION);
                } else {
                    startActivityForResult(data, REQUEST_CREATE_SHORTCUT);
                }
                break;
            }
            case REQUEST_PICK_APPLICATION: {
                ApplicationInfo app = new ApplicationInfo();
                // Launches reset the task when needed and start in a new one.
                app.setActivity(data.getComponent(), Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                PackageManager pm = getPackageManager();
                try {
                    app.title = pm.getActivityInfo(data.getComponent(), 0).loadLabel(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    // When the activity cannot be resolved, its class name serves as the title.
                    app.title = data.getComponent().getClassName();
                }
                app.icon = Utilities.loadThemeAppIcon(this, app.intent);
                addToAddCell(app);
                break;
            }
            case REQUEST_CREATE_SHORTCUT: {
                ApplicationInfo shortcut = new ApplicationInfo();
                shortcut.itemType = Constants.ITEM_TYPE_SHORTCUT;
                shortcut.intent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                shortcut.title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                Bitmap bitmap = (Bitmap) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                // A bitmap icon is scaled now and marked filtered, so createItemView does not
                // scale it again.
                if (bitmap != null) {
                    shortcut.icon = new com.galnovio.freshface.utils.FastBitmapDrawable(
                            Utilities.createBitmapThumbnail(bitmap, this));
                    shortcut.filtered = true;
                    shortcut.customIcon = true;
                } else {
                    // With no bitmap the icon resource is stored, while the icon shown comes from
                    // the theme for the shortcut's intent.
                    shortcut.iconResource = (Intent.ShortcutIconResource) data
                            .getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                    shortcut.icon = Utilities.loadThemeAppIcon(this, shortcut.intent);
                }
                addToAddCell(shortcut);
                break;
            }
            case REQUEST_CREATE_LIVE_FOLDER: {
                LiveFolderInfo folder = new LiveFolderInfo();
                folder.title = data.getStringExtra(LiveFolders.EXTRA_LIVE_FOLDER_NAME);
                folder.uri = data.getData();
                folder.baseIntent = (Intent) data.getParcelableExtra(LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT);
                // The grid mode applies when the creator names none.
                folder.displayMode = data.getIntExtra(LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE,
                        LiveFolders.DISPLAY_MODE_GRID);
                folder.iconResource = (Intent.ShortcutIconResource) data
                        .getParcelableExtra(LiveFolders.EXTRA_LIVE_FOLDER_ICON);
                AHomeLiveFolders.mapBridge(folder);
                addToAddCell(folder);
                break;
            }
            case REQUEST_PICK_PHOTO: {
                // Cleared before decoding, so no later pick reaches a stale frame.
                Widget widget = mPhotoFrameWidget;
                mPhotoFrameWidget = null;
                if (widget == null || data.getData() == null) {
                    break;
                }
                try {
                    InputStream is = getContentResolver().openInputStream(data.getData());
                    widget.photo = android.graphics.BitmapFactory.decodeStream(is);
                    is.close();
                } catch (Exception e) {
                    Log.w("FreshFace", "failed to read photo", e);
                    break;
                }
                // The photo is stored, then shown on the frame's view if it is bound.
                widget.writePhoto();
                View frame = findItemView(widget);
                if (frame != null) {
                    ((android.widget.ImageView) frame).setImageBitmap(widget.photo);
                }
                break;
            }
        }
    }

    // ---- folders

    private void openUserFolder(final UserFolderInfo folder) {
        View window = getLayoutInflater().inflate(R.layout.user_folder, mDragLayer, false);
        AbsListView content = (AbsListView) window.findViewById(R.id.content);
        // The adapter shows folder.contents itself; clicks launch a copy of an item's intent.
        content.setAdapter(new ApplicationsAdapter(this, folder.contents));
        content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivitySafely(new Intent(folder.contents.get(position).intent));
            }
        });
        content.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press starts dragging the app out and closes the folder.
                startFolderDrag(folder, folder.contents.get(position), view);
                return true;
            }
        });
        showFolder(folder, window);
    }

    /**
     * Moves an app out of an open user folder: it leaves the folder once a desktop cell, another
     * folder or the delete zone takes it.
     */
    private void startFolderDrag(final UserFolderInfo folder, final ApplicationInfo app, View view) {
        // Set before startDrag so drop targets know the origin.
        DragState.source = DragState.SOURCE_USER_FOLDER;
        mDragLayer.startDrag(view, new DragSource() {
            public void setDragger(DragController dragger) {
            }

            public void beforeDropCompleted(View target, boolean success) {
            }

            public void onDropCompleted(View target, boolean success) {
                if (success) {
                    // The app leaves the folder only after a successful drop; a failed drop keeps
                    // it there.
                    folder.remove(app);
                }
            }
        }, app, DragController.DRAG_ACTION_MOVE);
        // The drag continues in the drag layer after the folder window is gone.
        closeFolder();
    }

    private void openLiveFolder(final LiveFolderInfo folder) {
        View window = getLayoutInflater().inflate(folder.displayMode == LiveFolders.DISPLAY_MODE_LIST
                ? R.layout.live_folder_list : R.layout.live_folder_grid, mDragLayer, false);
        AbsListView content = (AbsListView) window.findViewById(R.id.content);
        // With a null cursor no adapter is set and the window stays empty.
        Cursor cursor = AHomeLiveFolders.mapQuery(this, folder);
        if (cursor != null) {
            content.setAdapter(new LiveFolderAdapter(this, folder, cursor));
        }
        content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LiveFolderAdapter.ViewHolder holder = (LiveFolderAdapter.ViewHolder) view.getTag();
                if (holder.intent != null) {
                    startActivitySafely(holder.intent);
                } else if (folder.baseIntent != null) {
                    Intent intent = new Intent(folder.baseIntent);
                    intent.setData(Uri.withAppendedPath(folder.baseIntent.getData(), String.valueOf(holder.id)));
                    startActivitySafely(intent);
                }
            }
        });
        showFolder(folder, window);
    }

    private void showFolder(com.galnovio.freshface.ui.models.FolderInfo folder, View window) {
        // Only one folder is open at a time: any previous window is closed first.
        closeFolder();
        ((TextView) window.findViewById(R.id.close)).setText(folder.title);
        window.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeFolder();
            }
        });
        // closeFolder finds the info again through the window's tag to clear this flag.
        folder.opened = true;
        window.setTag(folder);
        mDragLayer.addView(window);
        mOpenFolder = window;
    }

    public void closeFolder() {
        if (mOpenFolder != null) {
            ((com.galnovio.freshface.ui.models.FolderInfo) mOpenFolder.getTag()).opened = false;
            mDragLayer.removeView(mOpenFolder);
            mOpenFolder = null;
        }
    }

    // ---- the menu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt every time the menu opens, so changed settings apply at once.
        menu.clear();
        if (PrefUtil.shouldShowAddItem()) {
            menu.add(0, MENU_ADD, 0, R.string.add).setIcon(R.drawable.ic_launcher_shortcut);
        }
        if (PrefUtil.shouldShowWallpaperItem()) {
            menu.add(0, MENU_WALLPAPER, 0, R.string.wallpaper).setIcon(R.drawable.ic_launcher_wallpapers);
        }
        if (PrefUtil.shouldShowSearchItem()) {
            menu.add(0, MENU_SEARCH, 0, R.string.search);
        }
        if (PrefUtil.shouldShowNotificationsItem()) {
            menu.add(0, MENU_NOTIFICATIONS, 0, R.string.notifications).setIcon(R.drawable.option_menu_notifications);
        }
        if (PrefUtil.shouldShowSystemSettingsItem()) {
            menu.add(0, MENU_SYSTEM_SETTINGS, 0, R.string.system_setting);
        }
        menu.add(0, MENU_SETTINGS, 0, R.string.settings);
        if (PrefUtil.shouldShowAHomeConsole()) {
            menu.add(0, MENU_CONSOLE, 0, R.string.console_title_freshface_console);
        }
        if (PrefUtil.shouldShowImportExport()) {
            menu.add(0, MENU_EXPORT, 0, R.string.save_uppercase);
            menu.add(0, MENU_IMPORT, 0, R.string.restore);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Export and import share this folder on external storage.
        final File backupDir = new File(Environment.getExternalStorageDirectory(), "FreshFace/Backup/Desktop");
        switch (item.getItemId()) {
            case MENU_ADD:
                // An add from the menu uses the free cells of the current screen.
                setAddItemCellInfo(mWorkspace.getCurrentScreen().findAllVacantCells(null));
                showDialog(DIALOG_ADD_ITEM);
                return true;
            case MENU_WALLPAPER:
                selectWallpaper();
                return true;
            case MENU_SEARCH:
                startActivitySafely(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, ""));
                return true;
            case MENU_NOTIFICATIONS:
                try {
                    Object statusBar = getSystemService("statusbar");
                    // Reached by reflection; any failure is only logged.
                    statusBar.getClass().getMethod("expandNotificationsPanel").invoke(statusBar);
                } catch (Exception e) {
                    Log.w("FreshFace", "cannot expand the status bar", e);
                }
                return true;
            case MENU_SYSTEM_SETTINGS:
                startActivitySafely(new Intent(android.provider.Settings.ACTION_SETTINGS));
                return true;
            case MENU_SETTINGS:
                startActivity(new Intent(this, Settings.class));
                return true;
            case MENU_CONSOLE:
                startActivity(new Intent(this, EasySetup.class).putExtra(EXTRA_START_FROM_FRESHFACE, true));
                return true;
            case MENU_EXPORT:
                backupDir.mkdirs();
                new ExportSettingsTask(this, backupDir).execute();
                return true;
            case MENU_IMPORT:
                new ImportSettingsTask(this, backupDir) {
                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        // Runs whatever success says: the theme, wallpaper, screens and items are
                        // restored from the same folder.
                        restoreTheme(backupDir);
                    }
                }.execute();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
