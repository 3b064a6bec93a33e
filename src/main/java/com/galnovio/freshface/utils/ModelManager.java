/*
 * Keeps the launcher's in-memory model. It holds desktop items, app widgets and folders read from
 * the AHomeProvider content provider, plus a title-sorted list of launcher activities and
 * available widgets taken from the PackageManager and AppWidgetManager. loadUserItems starts an
 * ItemsLoader thread that rebuilds the desktop lists while holding the ModelManager lock, then
 * calls home.onItemsLoaded on the UI thread and, unless the reload was forced, loadApplications.
 * loadApplications starts a minimum-priority AppLoader thread, which builds its own lists and
 * copies them into the lists the adapters wrap on the UI thread. The recent and running app lists
 * are looked up in the component map that AppLoader fills, so they stay empty until it has
 * finished once. Loaders stop only through volatile flags, and stopping callers wait up to five
 * seconds for each thread.
 */
package com.galnovio.freshface.utils;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.livefolder.AHomeLiveFolders;
import com.galnovio.freshface.provider.AHomeProvider;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.AppWidgetInfo;
import com.galnovio.freshface.ui.models.ApplicationInfo;
import com.galnovio.freshface.ui.models.ApplicationsAdapter;
import com.galnovio.freshface.ui.models.ExternalWidget;
import com.galnovio.freshface.ui.models.FolderInfo;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.freshface.ui.models.LiveFolderInfo;
import com.galnovio.freshface.ui.models.UserFolderInfo;
import com.galnovio.freshface.ui.models.Widget;
import com.galnovio.freshface.ui.models.WidgetsAdapter;
import com.galnovio.freshface.ui.views.Workspace;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelManager {
    /**
     * Upper bound in milliseconds on each join when a running loader is stopped; if the thread has
     * not ended by then, the caller goes on without waiting further.
     */
    private static final long APPLICATION_NOT_RESPONDING_TIMEOUT = 5000;

    /**
     * One collator for the default locale, shared by both sorts in AppLoader, so titles are
     * ordered by locale rules rather than by raw character codes.
     */
    private static final Collator sCollator = Collator.getInstance();

    /**
     * Set only at the end of an ItemsLoader run that was not stopped. loadUserItems reads it
     * together with forceReload and localeChanged to decide whether a new scan is needed.
     */
    private boolean mItemsLoaded = false;
    /**
     * Set by AppLoader after it posts its result. loadApplications reuses mApplications and
     * mWidgets only while this is true and the locale has not changed.
     */
    private boolean mAppLoaded = false;

    /**
     * Items placed directly on the desktop: shortcuts, user and live folders and built-in widgets.
     * Shortcuts whose container is a folder live in that folder's contents instead.
     */
    private ArrayList<ItemInfo> mDesktopItems;
    /**
     * Host-provided widgets on the desktop, kept apart from mDesktopItems and identified by their
     * appWidgetId.
     */
    private ArrayList<AppWidgetInfo> mDesktopAppWidgets;
    private ArrayList<ApplicationInfo> mApplications;
    /**
     * Maps each launcher activity's component to its entry in mApplications; loadRecentApp and
     * loadRunningApp resolve task components through it.
     */
    private Map<ComponentName, ApplicationInfo> mAppCompMaps;
    private ArrayList<ApplicationInfo> mRecentApps;
    private ArrayList<ApplicationInfo> mRunningApps;
    private ArrayList<Widget> mWidgets;
    /**
     * Folders keyed by provider row id. An entry can be created before the folder's own row is
     * read, when a shortcut names that id as its container.
     */
    private HashMap<Integer, FolderInfo> mFolders;

    private ItemsLoader mItemsLoader;
    private AppLoader mAppLoader;
    private ApplicationsAdapter mApplicationsAdapter;
    private WidgetsAdapter mWidgetsAdapter;

    /**
     * Kept beside the loader so a stopped loader's thread can be joined with the timeout.
     */
    private Thread mItemLoaderThread;
    private Thread mAppLoaderThread;

    public ModelManager() {
    }

    /**
     * Stops both loaders if they are running, waits up to the timeout for each thread, then drops
     * every list, adapter and loaded flag, so the next loadUserItems rebuilds everything from the
     * provider. The loaders check their stop flag only between rows or items, so the join is what
     * gives the current step time to finish.
     */
    public void clearAll() {
        if (mItemsLoader != null && mItemsLoader.isRunning()) {
            mItemsLoader.stop();
            try {
                mItemLoaderThread.join(APPLICATION_NOT_RESPONDING_TIMEOUT);
            } catch (InterruptedException e) {
                // Not responding
            }
        }
        if (mAppLoader != null && mAppLoader.isRunning()) {
            mAppLoader.stop();
            try {
                mAppLoaderThread.join(APPLICATION_NOT_RESPONDING_TIMEOUT);
            } catch (InterruptedException e) {
                // Not responding
            }
        }

        mItemsLoader = null;
        mAppLoader = null;

        mDesktopItems = null;
        mDesktopAppWidgets = null;
        mApplications = null;
        mAppCompMaps = null;
        mRecentApps = null;
        mRunningApps = null;
        mWidgets = null;
        mFolders = null;

        mItemsLoaded = false;
        mAppLoaded = false;
        mWidgetsAdapter = null;
        mApplicationsAdapter = null;
    }

    /**
     * Null until loadApplications has run, and again after clearAll or unbind.
     */
    public ApplicationsAdapter getApplicationsAdapter() {
        return mApplicationsAdapter;
    }

    public WidgetsAdapter getWidgetsAdapter() {
        return mWidgetsAdapter;
    }

    /**
     * Each call creates a new list and fills it from the current recent tasks. The returned
     * adapter wraps that list, so adapters handed out by earlier calls keep their own contents.
     */
    public ApplicationsAdapter getRecentAppsAdapter(AHome home) {
        mRecentApps = new ArrayList<ApplicationInfo>();
        loadRecentApp(home);
        return new ApplicationsAdapter(home, mRecentApps);
    }

    /**
     * Same pattern as getRecentAppsAdapter, filled from running tasks instead of recent ones.
     */
    public ApplicationsAdapter getRunningAppsAdapter(AHome home) {
        mRunningApps = new ArrayList<ApplicationInfo>();
        loadRunningApp(home);
        return new ApplicationsAdapter(home, mRunningApps);
    }

    /**
     * Returns the user folder stored under id. When there is none, or the entry is a folder of
     * another kind, it creates an empty one and stores it, replacing that entry. Shortcuts that
     * name a container can then be filed before or after the folder's own row is read, and the
     * folder's fields are filled in when its row arrives.
     */
    private UserFolderInfo findOrMakeUserFolder(HashMap<Integer, FolderInfo> folders, int id) {
        FolderInfo folderInfo = folders.get(id);
        if (folderInfo == null || !(folderInfo instanceof UserFolderInfo)) {
            folderInfo = new UserFolderInfo();
            folders.put(id, folderInfo);
        }

        return (UserFolderInfo) folderInfo;
    }

    /**
     * Live-folder counterpart of findOrMakeUserFolder: a stored entry of another folder type is
     * replaced by a new empty LiveFolderInfo under the same id.
     */
    private LiveFolderInfo findOrMakeLiveFolder(HashMap<Integer, FolderInfo> folders, int id) {
        FolderInfo folderInfo = folders.get(id);
        if (folderInfo == null || !(folderInfo instanceof LiveFolderInfo)) {
            folderInfo = new LiveFolderInfo();
            folders.put(id, folderInfo);
        }
        return (LiveFolderInfo) folderInfo;
    }

    /**
     * Searches desktop items first, then the contents of each user folder; live folders are not
     * searched. Returns null when neither holds the id or nothing has been loaded. Being
     * synchronized on the manager, it waits while ItemsLoader holds the lock during a rebuild.
     */
    public synchronized ItemInfo getItemById(int id) {
        if (mDesktopItems != null) {
            for (ItemInfo item : mDesktopItems) {
                if (item.id == id) {
                    return item;
                }
            }
        }

        if (mFolders != null) {
            for (FolderInfo folder : mFolders.values()) {
                if (folder instanceof UserFolderInfo) {
                    UserFolderInfo ufInfo = (UserFolderInfo) folder;
                    for (ApplicationInfo info : ufInfo.contents) {
                        if (info.id == id) {
                            return info;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the ApplicationInfo for a shortcut or application row and chooses its icon in this
     * order: a bitmap stored in the row, the theme icon for the intent, a named resource in
     * another package, then the default activity icon. Title, intent, id and position are set by
     * the caller, ItemsLoader.
     */
    private ApplicationInfo getApplicationInfo(PackageManager manager, Cursor c, AHome home,
            int itemType, int iconTypeIndex, int iconPackageIndex, int iconResourceIndex, int iconIndex,
            Intent intent) {

        ApplicationInfo info = new ApplicationInfo();
        info.itemType = itemType;

        final int iconType = c.getInt(iconTypeIndex);
        // Only bitmap-type rows carry a blob. A missing blob, or one BitmapFactory cannot decode,
        // leaves icon null so the later sources are tried.
        if (iconType == Constants.ICON_TYPE_BITMAP) {
            final byte[] data = c.getBlob(iconIndex);
            if (data != null) {
                final Bitmap icon = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (icon != null) {
                    // customIcon marks an icon that came from the row itself rather than from a
                    // package or theme.
                    info.icon = new FastBitmapDrawable(Utilities.createBitmapThumbnail(icon, home));
                    info.filtered = true;
                    info.customIcon = true;
                }
            }
        }

        // Tried for every row without a decoded bitmap, so a resource-type row uses its stored
        // resource only when loadThemeAppIcon returns null.
        if (info.icon == null) {
            info.icon = Utilities.loadThemeAppIcon(home, intent);
            info.filtered = true;
            info.customIcon = false;
        }

        // Resolves the stored package and resource name through that package's Resources.
        if (info.icon == null && iconType == Constants.ICON_TYPE_RESOURCE) {
            String packageName = c.getString(iconPackageIndex);
            String resourceName = c.getString(iconResourceIndex);
            PackageManager pkgManager = home.getPackageManager();
            try {
                Resources resources = pkgManager.getResourcesForApplication(packageName);
                final int id = resources.getIdentifier(resourceName, null, null);
                // getIdentifier returns 0 when the name does not resolve. The generic activity
                // icon is then used, but iconResource below is still recorded with the stored
                // names.
                if (id != 0) {
                    info.icon = resources.getDrawable(id);
                } else {
                    info.icon = pkgManager.getDefaultActivityIcon();
                }
            } catch (Exception e) {
                Log.e("FreshFace", "failed to load icon from " + packageName + ":" + resourceName);
            }
            if (info.icon != null) {
                info.iconResource = new Intent.ShortcutIconResource();
                info.iconResource.packageName = packageName;
                info.iconResource.resourceName = resourceName;
                info.customIcon = false;
            }
        }

        // Last fallback, so the returned info has an icon even when every earlier source failed.
        if (info.icon == null) {
            info.icon = home.getPackageManager().getDefaultActivityIcon();
        }

        return info;
    }

    /**
     * Rewrites the stored title of each application row to the label the PackageManager reports
     * now; ItemsLoader calls it after a locale change so shortcuts carry names in the new
     * language. Only rows whose intent is ACTION_MAIN with an explicit component are touched. Rows
     * with an unparseable intent or a component that is no longer installed are skipped by the
     * per-row catches. Updates go through CONTENT_URI_NO_NOTIFICATION, and the cursor is closed in
     * the finally block.
     */
    private static void updateShortcutLabels(ContentResolver resolver, PackageManager manager) {
        final Cursor c = resolver.query(AHomeProvider.CONTENT_URI,
                new String[] { "_id", "title", "intent", "itemType" },
                null, null, null);

        // Column indexes are resolved once, before the loop reads any rows.
        final int idIndex = c.getColumnIndexOrThrow("_id");
        final int intentIndex = c.getColumnIndexOrThrow("intent");
        final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
        final int titleIndex = c.getColumnIndexOrThrow("title");

        try {
            while (c.moveToNext()) {
                try {
                    // Shortcuts, folders and widgets keep the title they were saved with.
                    if (c.getInt(itemTypeIndex) != Constants.ITEM_TYPE_APPLICATION) {
                        continue;
                    }

                    String intentUri = c.getString(intentIndex);
                    if (intentUri != null) {
                        final Intent shortcut = Intent.getIntent(intentUri);
                        if (Intent.ACTION_MAIN.equals(shortcut.getAction())) {
                            final ComponentName name = shortcut.getComponent();
                            if (name != null) {
                                final ActivityInfo activityInfo = manager.getActivityInfo(name, 0);
                                final String title = c.getString(titleIndex);
                                String label = getLabel(manager, activityInfo);

                                // Writes only when the stored title is missing or differs; for
                                // example, a stored "Camera" with the current label "Kamera" gets
                                // one update, and rows that already match cost no write.
                                if (title == null || !title.equals(label)) {
                                    final ContentValues values = new ContentValues();
                                    values.put("title", label);

                                    resolver.update(AHomeProvider.CONTENT_URI_NO_NOTIFICATION, values,
                                            "_id=?",
                                            new String[] { String.valueOf(c.getLong(idIndex)) });
                                }
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Handles only resource-type icons; any other icon type leaves the live folder's icon and
     * iconResource as they were. The package and resource names are recorded even when the
     * drawable could not be loaded.
     */
    private static void loadLiveFolderIcon(AHome home, Cursor c, int iconTypeIndex,
            int iconPackageIndex, int iconResourceIndex, LiveFolderInfo liveFolderInfo) {

        int iconType = c.getInt(iconTypeIndex);
        switch (iconType) {
            case Constants.ICON_TYPE_RESOURCE:
                String packageName = c.getString(iconPackageIndex);
                String resourceName = c.getString(iconResourceIndex);
                PackageManager packageManager = home.getPackageManager();
                try {
                    Resources resources = packageManager.getResourcesForApplication(packageName);
                    final int id = resources.getIdentifier(resourceName, null, null);
                    if (id != 0) {
                        liveFolderInfo.icon = resources.getDrawable(id);
                    }
                } catch (Exception e) {
                    // Ignore
                }
                liveFolderInfo.iconResource = new Intent.ShortcutIconResource();
                liveFolderInfo.iconResource.packageName = packageName;
                liveFolderInfo.iconResource.resourceName = resourceName;
                break;
        }
    }

    /**
     * Uses the activity's label, with the application label and then the activity class name as
     * fallbacks.
     */
    private static String getLabel(PackageManager manager, ActivityInfo activityInfo) {
        String label = activityInfo.loadLabel(manager).toString();
        if (label == null) {
            label = manager.getApplicationLabel(activityInfo.applicationInfo).toString();
            if (label == null) {
                label = activityInfo.name;
            }
        }
        return label;
    }

    /**
     * Starts a new ItemsLoader when the reload is forced, when items were never loaded, or when
     * the locale changed; a loader that is still running is stopped and joined first. Otherwise
     * the desktop is already in memory, so it goes straight to loadApplications and reports
     * onItemsLoaded(false) on the calling thread.
     */
    public void loadUserItems(AHome home, boolean localeChanged, boolean initApps, boolean forceReload) {
        if (forceReload || !mItemsLoaded || localeChanged) {
            if (mItemsLoader != null && mItemsLoader.isRunning()) {
                mItemsLoader.stop();
                try {
                    mItemLoaderThread.join(APPLICATION_NOT_RESPONDING_TIMEOUT);
                } catch (InterruptedException e) {
                    // Not responding
                }
            }

            mItemLoaderThread = null;
            // Cleared before the new thread starts, so isItemsLoaded reports false for the whole
            // reload.
            mItemsLoaded = false;
            mItemsLoader = new ItemsLoader(home, localeChanged, initApps, forceReload);
            mItemLoaderThread = new Thread(mItemsLoader, "Items Loader");
            mItemLoaderThread.start();
        } else {
            // On this path apps are requested before onItemsLoaded, the reverse of the threaded
            // path, where ItemsLoader calls onItemsLoaded first and then loadApplications.
            loadApplications(home, localeChanged);
            home.onItemsLoaded(false);
        }
    }

    /**
     * When apps are already loaded and the locale is unchanged, it wraps the existing lists in new
     * adapters and calls onAppReloaded at once. Otherwise it makes sure lists and adapters exist,
     * stops any running AppLoader and starts a new one. AppLoader later fills the same list
     * objects on the UI thread, so the adapters created here show the result.
     */
    public void loadApplications(AHome home, boolean localeChanged) {
        if (mAppLoaded && !localeChanged) {
            mApplicationsAdapter = null;
            mApplicationsAdapter = new ApplicationsAdapter(home, mApplications);
            mWidgetsAdapter = null;
            mWidgetsAdapter = new WidgetsAdapter(home, mWidgets);
            home.onAppReloaded();
        } else {
            // On a plain reload the existing lists and adapters are kept, so adapters handed out
            // earlier see the new contents. A locale change or a missing adapter replaces them all
            // with empty ones.
            if (mApplicationsAdapter == null || mWidgetsAdapter == null || localeChanged) {
                mApplicationsAdapter = null;
                mApplications = null;
                mAppCompMaps = null;
                mWidgetsAdapter = null;
                mWidgets = null;
                mApplications = new ArrayList<ApplicationInfo>();
                mAppCompMaps = new HashMap<ComponentName, ApplicationInfo>();
                mApplicationsAdapter = new ApplicationsAdapter(home, mApplications);
                mWidgets = new ArrayList<Widget>();
                mWidgetsAdapter = new WidgetsAdapter(home, mWidgets);
            }

            // The previous scan is stopped first, so two AppLoaders do not write into the same
            // lists.
            if (mAppLoader != null && mAppLoader.isRunning()) {
                mAppLoader.stop();
                try {
                    mAppLoaderThread.join(APPLICATION_NOT_RESPONDING_TIMEOUT);
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            mAppLoaderThread = null;
            mAppLoader = new AppLoader(home);
            mAppLoaderThread = new Thread(mAppLoader, "App Loader");
            // Lowest priority, so the scan of all activities and widget providers competes as
            // little as possible with the UI thread.
            mAppLoaderThread.setPriority(Thread.MIN_PRIORITY);
            // Reset before the thread starts, so a call made during the scan takes this branch
            // again instead of reusing half-filled lists.
            mAppLoaded = false;
            mAppLoaderThread.start();
        }
    }

    /**
     * Fills mRecentApps with launcher activities matching up to 16 recent tasks, in the order
     * ActivityManager returns them. It returns early, leaving the list as the caller made it, when
     * the component map is missing or empty (AppLoader has not finished) or when there are no
     * recent tasks. Tasks whose base component is not in the map are dropped, so the list can hold
     * fewer than 16 entries.
     */
    private void loadRecentApp(AHome home) {
        List<ApplicationInfo> apps = mRecentApps;
        Map<ComponentName, ApplicationInfo> comp2app = mAppCompMaps;
        if (comp2app == null || comp2app.isEmpty()) {
            return;
        }
        ActivityManager am = (ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> list = am.getRecentTasks(16, 0);
        if (list == null || list.isEmpty()) {
            return;
        }
        apps.clear();
        for (ActivityManager.RecentTaskInfo recent : list) {
            ComponentName comp;
            // comp is assigned inside the condition; tasks without a base intent or without an
            // explicit component are skipped.
            if (recent.baseIntent == null || (comp = recent.baseIntent.getComponent()) == null) {
                continue;
            }
            ApplicationInfo ai = comp2app.get(comp);
            if (ai != null) {
                apps.add(ai);
            }
        }
    }

    /**
     * Like loadRecentApp, but matches the base activity of up to 32 running tasks against the
     * component map, keeping the task order.
     */
    private void loadRunningApp(AHome home) {
        List<ApplicationInfo> apps = mRunningApps;
        Map<ComponentName, ApplicationInfo> comp2app = mAppCompMaps;
        if (comp2app == null || comp2app.isEmpty()) {
            return;
        }
        ActivityManager am = (ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(32);
        if (list == null || list.isEmpty()) {
            return;
        }
        apps.clear();
        for (ActivityManager.RunningTaskInfo running : list) {
            if (running.baseActivity == null) {
                continue;
            }
            ApplicationInfo ai = comp2app.get(running.baseActivity);
            if (ai != null) {
                apps.add(ai);
            }
        }
    }

    /**
     * Drops both adapters and clears the drawable callbacks of app, widget and desktop item icons
     * and of live folder icons, so those drawables no longer refer back to views. The lists
     * themselves are kept, so a later loadApplications with an unchanged locale reuses them.
     */
    public void unbind() {
        mWidgetsAdapter = null;
        mApplicationsAdapter = null;

        unbindDrawables(mApplications);
        unbindDrawables(mWidgets);
        unbindDrawables(mDesktopItems);

        if (mFolders != null) {
            for (Map.Entry<Integer, FolderInfo> entry : mFolders.entrySet()) {
                FolderInfo fi = entry.getValue();
                if (fi instanceof LiveFolderInfo) {
                    Drawable d = ((LiveFolderInfo) fi).icon;
                    if (d != null) {
                        d.setCallback(null);
                    }
                }
            }
        }
    }

    /**
     * Asks the items loader to stop without waiting for it, and marks items as not loaded so the
     * next loadUserItems starts a new scan. The app loader is left running.
     */
    public void abortLoaders() {
        if (mItemsLoader != null && mItemsLoader.isRunning()) {
            mItemsLoader.stop();
            mItemsLoaded = false;
        }
    }

    /**
     * Only application and shortcut items have their icon callback cleared; the switch limits the
     * cast to ApplicationInfo to those two types, and widgets and folders pass through untouched.
     */
    private void unbindDrawables(ArrayList<? extends ItemInfo> list) {
        if (list != null) {
            final int count = list.size();
            for (int i = 0; i < count; i++) {
                ItemInfo info = list.get(i);
                switch (info.itemType) {
                    case Constants.ITEM_TYPE_APPLICATION:
                    case Constants.ITEM_TYPE_SHORTCUT:
                        Drawable d = ((ApplicationInfo) info).icon;
                        if (d != null) {
                            d.setCallback(null);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns 0 while no app list exists.
     */
    public int getApplicationCount() {
        return mApplications == null ? 0 : mApplications.size();
    }

    public int getDesktopItemCount() {
        return mDesktopItems == null ? 0 : mDesktopItems.size();
    }

    public ArrayList<ItemInfo> getDesktopItems() {
        return mDesktopItems;
    }

    public ArrayList<AppWidgetInfo> getDesktopAppWidgets() {
        return mDesktopAppWidgets;
    }

    /**
     * Same desktop search as the first half of getItemById, but without the lock and without
     * looking inside folders.
     */
    public ItemInfo getDesktopItem(int id) {
        if (mDesktopItems != null) {
            for (ItemInfo item : mDesktopItems) {
                if (item.id == id) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first photo frame widget in desktop order at the given logical screen and cell,
     * or null. Synchronized, so it waits out an ItemsLoader rebuild.
     */
    public synchronized Widget getPhotoFrameInfo(int screen, int cellX, int cellY) {
        if (mDesktopItems != null) {
            for (ItemInfo item : mDesktopItems) {
                if (item.itemType == Constants.ITEM_TYPE_WIDGET
                        && item.subType == Constants.SUB_TYPE_WIDGET_PHOTO_FRAME
                        && item.logicalScreen == screen && item.cellX == cellX
                        && item.cellY == cellY) {
                    return (Widget) item;
                }
            }
        }

        return null;
    }

    public ArrayList<ApplicationInfo> getApplications() {
        return mApplications;
    }

    /**
     * Requires loaded items, since mDesktopItems is used here without a null check.
     */
    public void addDesktopItem(ItemInfo item) {
        mDesktopItems.add(item);
    }

    public void addDesktopAppWidget(AppWidgetInfo info) {
        mDesktopAppWidgets.add(info);
    }

    public void removeDesktopAppWidget(AppWidgetInfo info) {
        mDesktopAppWidgets.remove(info);
    }

    /**
     * Keyed by folder id; a folder with the same id replaces the stored one.
     */
    public void addFolder(FolderInfo info) {
        mFolders.put(Integer.valueOf(info.id), info);
    }

    public void removeFolder(FolderInfo info) {
        mFolders.remove(Integer.valueOf(info.id));
    }

    public void removeDesktopItem(ItemInfo item) {
        if (mDesktopItems != null) {
            mDesktopItems.remove(item);
        }
    }

    /**
     * whichScreen is a physical screen index; each item's logical screen is converted with
     * Workspace.logic2Physical before the comparison. Surviving items are copied into a new list
     * and the icon callbacks of removed shortcuts are cleared. Because the field is replaced
     * rather than edited, a list obtained earlier from getDesktopItems keeps its old contents.
     */
    public void removeDesktopItemAtScreen(int whichScreen) {
        if (mDesktopItems != null) {
            ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
            for (ItemInfo item : mDesktopItems) {
                if (Workspace.logic2Physical(item.logicalScreen) != whichScreen) {
                    list.add(item);
                } else {
                    switch (item.itemType) {
                        case Constants.ITEM_TYPE_APPLICATION:
                        case Constants.ITEM_TYPE_SHORTCUT:
                            Drawable d = ((ApplicationInfo) item).icon;
                            if (d != null) {
                                d.setCallback(null);
                            }
                            break;
                    }
                }
            }
            mDesktopItems = list;
        }
    }

    /**
     * Same physical-screen filtering as removeDesktopItemAtScreen, applied to host widgets. Each
     * removed widget also has its appWidgetId deleted through AppWidgetHelper, and the field is
     * replaced by the list of survivors.
     */
    public void removeAppWidgetAtScreen(int whichScreen) {
        if (mDesktopAppWidgets != null) {
            ArrayList<AppWidgetInfo> list = new ArrayList<AppWidgetInfo>();
            for (AppWidgetInfo widget : mDesktopAppWidgets) {
                if (Workspace.logic2Physical(widget.logicalScreen) != whichScreen) {
                    list.add(widget);
                } else {
                    AppWidgetHelper.deleteAppWidgetId(widget.appWidgetId);
                }
            }
            mDesktopAppWidgets = list;
        }
    }

    /**
     * Reads one folder row from the provider, matching both id and folder type in the query, then
     * updates or creates the matching folder in mFolders with its title, container and position.
     * Returns null when no such row exists. For a user folder that is already stored, its contents
     * are kept, because findOrMakeUserFolder returns the stored object.
     */
    public FolderInfo getFolderById(Context context, int id) {
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(AHomeProvider.CONTENT_URI, null,
                "_id=? and (itemType=? or itemType=?)", new String[] {
                        String.valueOf(id),
                        String.valueOf(Constants.ITEM_TYPE_USER_FOLDER),
                        String.valueOf(Constants.ITEM_TYPE_LIVE_FOLDER)
                }, null);

        try {
            if (c.moveToFirst()) {
                final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
                final int titleIndex = c.getColumnIndexOrThrow("title");
                final int containerIndex = c.getColumnIndexOrThrow("container_id");
                final int screenIndex = c.getColumnIndexOrThrow("screen");
                final int cellXIndex = c.getColumnIndexOrThrow("cellX");
                final int cellYIndex = c.getColumnIndexOrThrow("cellY");

                FolderInfo folderInfo = null;
                switch (c.getInt(itemTypeIndex)) {
                    case Constants.ITEM_TYPE_USER_FOLDER:
                        // mFolders must already exist, which it does once ItemsLoader has started.
                        folderInfo = findOrMakeUserFolder(mFolders, id);
                        break;
                    case Constants.ITEM_TYPE_LIVE_FOLDER:
                        folderInfo = findOrMakeLiveFolder(mFolders, id);
                        break;
                }

                // The query admits only the two folder types, so one of the cases above has set
                // folderInfo.
                folderInfo.title = c.getString(titleIndex);
                folderInfo.id = id;
                folderInfo.container = c.getInt(containerIndex);
                folderInfo.logicalScreen = c.getInt(screenIndex);
                folderInfo.cellX = c.getInt(cellXIndex);
                folderInfo.cellY = c.getInt(cellYIndex);

                return folderInfo;
            }
        } finally {
            c.close();
        }

        return null;
    }

    /**
     * Looks only at the in-memory map; mFolders must have been created by ItemsLoader.
     */
    public FolderInfo findFolderById(int id) {
        return mFolders.get(id);
    }

    /**
     * True only after an ItemsLoader run that was not stopped, and until clearAll, abortLoaders or
     * the next reload clears it.
     */
    public boolean isItemsLoaded() {
        return mItemsLoaded && mDesktopAppWidgets != null && mDesktopItems != null;
    }

    /**
     * Requires an exact match on both the stored title and the intent's URI string, so the same
     * intent saved under another title counts as a different shortcut.
     */
    public static boolean shortcutExists(Context context, String title, Intent intent) {
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(AHomeProvider.CONTENT_URI,
                new String[] { "title", "intent" },
                "title=? and intent=?",
                new String[] { title, intent.toURI() }, null);
        boolean result = false;
        try {
            result = c.moveToFirst();
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Scans launcher activities and widgets on a background thread; when done, the UI thread puts
     * them into the lists that were current when it started. stop only sets a flag that is checked
     * between items.
     */
    private class AppLoader implements Runnable {
        /**
         * A weak reference, so the loader thread does not keep the activity alive.
         */
        private final WeakReference<AHome> mHome;
        /**
         * Volatile, so a stop set from another thread is seen by the loops in run.
         */
        private volatile boolean mStopped;
        // true from the start, so a loader whose thread has not begun yet is stopped too
        private volatile boolean mRunning = true;

        AppLoader(AHome context) {
            mHome = new WeakReference<AHome>(context);
        }

        void stop() {
            mStopped = true;
        }

        boolean isRunning() {
            return mRunning;
        }

        /**
         * Builds the list of launcher activities with a component-to-info map, sorts it by title,
         * then builds the built-in widgets plus one entry per installed AppWidget provider and
         * sorts those by title in one list.
         */
        public void run() {
            mRunning = true;

            final AHome home = mHome.get();
            final PackageManager manager = home.getPackageManager();
            // ACTION_MAIN with CATEGORY_LAUNCHER selects the activities that appear in an app
            // drawer.
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            final List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
            // The scan fills lists of its own; the lists the adapters wrap change only on the UI
            // thread, when the scan has ended.
            final ArrayList<ApplicationInfo> shownApps = mApplications;
            final Map<ComponentName, ApplicationInfo> shownComps = mAppCompMaps;
            final ArrayList<Widget> shownWidgets = mWidgets;
            final ArrayList<ApplicationInfo> allApps = new ArrayList<ApplicationInfo>();
            final Map<ComponentName, ApplicationInfo> comp2app = new HashMap<ComponentName, ApplicationInfo>();

            // A stop before or during the scan leaves allApps partial or empty; the final check
            // then keeps it from being published.
            if (apps != null && !mStopped) {
                final int count = apps.size();

                for (int i = 0; i < count && !mStopped; i++) {
                    ApplicationInfo application = new ApplicationInfo();
                    ResolveInfo info = apps.get(i);

                    application.title = info.loadLabel(manager);
                    // Falls back to the activity class name, so the title sort below has a value
                    // to compare.
                    if (application.title == null) {
                        application.title = info.activityInfo.name;
                    }
                    ComponentName comp = new ComponentName(
                            info.activityInfo.applicationInfo.packageName,
                            info.activityInfo.name);
                    // Launch flags used from a home screen: the activity starts in its own task,
                    // and an existing task is reset when brought to the front.
                    application.setActivity(comp, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    application.icon = Utilities.loadThemeAppIcon(home, application.intent);
                    application.filtered = true;
                    
                    allApps.add(application);
                    comp2app.put(comp, application);
                }

                // Sorted on the loader thread before publishing, so the UI copy is already in
                // order.
                Collections.sort(allApps, new Comparator<ApplicationInfo>() {
                    public final int compare(ApplicationInfo a, ApplicationInfo b) {
                        return sCollator.compare(a.title.toString(), b.title.toString());
                    }
                });
            }

            // The built-in widgets are always added to this scan's list, even after a stop.
            final ArrayList<Widget> widgets = new ArrayList<Widget>();

            Widget widget = Widget.makeAnalogClock();
            widget.title = home.getString(R.string.widget_analog_clock);
            widgets.add(widget);

            widget = Widget.makeCalendar();
            widget.title = home.getString(R.string.widget_calendar);
            widgets.add(widget);

            widget = Widget.makeDigitalClock();
            widget.title = home.getString(R.string.widget_digital_clock);
            widgets.add(widget);

            widget = Widget.makeESPN();
            widget.title = home.getString(R.string.widget_espn);
            widgets.add(widget);

            widget = Widget.makeFacebook();
            widget.title = home.getString(R.string.widget_facebook);
            widgets.add(widget);

            widget = Widget.makeMusic();
            widget.title = home.getString(R.string.widget_music);
            widgets.add(widget);

            widget = Widget.makePhotoFrame();
            widget.title = home.getString(R.string.widget_photo_frame);
            widgets.add(widget);

            widget = Widget.makeQuickNote();
            widget.title = home.getString(R.string.widget_quick_note);
            widgets.add(widget);

            widget = Widget.makeQuickTweet();
            widget.title = home.getString(R.string.widget_quick_tweet);
            widgets.add(widget);

            widget = Widget.makeRSSReader();
            widget.title = home.getString(R.string.widget_rss_reader);
            widgets.add(widget);

            widget = Widget.makeSearch();
            widget.title = home.getString(R.string.widget_search);
            widgets.add(widget);

            widget = Widget.makeShowtimes();
            widget.title = home.getString(R.string.widget_showtimes);
            widgets.add(widget);

            widget = Widget.makeStock();
            widget.title = home.getString(R.string.widget_stock);
            widgets.add(widget);

            widget = Widget.makeWeather();
            widget.title = home.getString(R.string.widget_weather);
            widgets.add(widget);

            // Widget providers come from AppWidgetManager and are listed alongside the built-in
            // widgets.
            final AppWidgetManager widgetManager = AppWidgetManager.getInstance(home);

            final List<AppWidgetProviderInfo> installed = widgetManager.getInstalledProviders();
            if (installed != null && !mStopped) {
                final int count = installed.size();

                for (int i = 0; i < count && !mStopped; i++) {
                    AppWidgetProviderInfo provider = installed.get(i);
                    ExternalWidget widgetInfo = new ExternalWidget();
                    widgetInfo.itemType = Constants.ITEM_TYPE_WIDGET;
                    widgetInfo.subType = Constants.SUB_TYPE_APP_WIDGET;
                    widgetInfo.title = provider.label;

                    // An icon of 0 means the provider declares none. A declared icon that cannot
                    // be loaded is logged, and the widget is kept without an icon.
                    if (provider.icon != 0) {
                        widgetInfo.icon = manager.getDrawable(provider.provider.getPackageName(),
                                provider.icon, null);
                        if (widgetInfo.icon == null) {
                            Log.w("FreshFace", "Can't load icon drawable 0x" +
                                    Integer.toHexString(provider.icon) + " for provider: " +
                                    provider.provider);
                        }
                    }

                    widgetInfo.intent = new Intent();
                    widgetInfo.intent.setComponent(new ComponentName(
                            provider.provider.getPackageName(), provider.provider.getClassName()));

                    // Non-null icons are scaled to thumbnail size, as in getApplicationInfo.
                    if (widgetInfo.icon != null) {
                        widgetInfo.icon = Utilities.createIconThumbnail(widgetInfo.icon, home);
                    }
                    
                    widgets.add(widgetInfo);
                }
            }

            // Built-in and external widgets are sorted together, so they interleave by title
            // rather than by source.
            Collections.sort(widgets, new Comparator<Widget>() {
                public final int compare(Widget a, Widget b) {
                    return sCollator.compare(a.title.toString(), b.title.toString());
                }
            });

            // The lists are replaced, home is notified and the list marked loaded only when the scan
            // was not stopped.
            if (!mStopped) {
                home.runOnUiThread(new Runnable() {
                    public void run() {
                        // Clearing and refilling the same objects, instead of replacing the
                        // fields, keeps existing adapters pointing at the new contents.
                        shownApps.clear();
                        shownApps.addAll(allApps);
                        shownComps.clear();
                        shownComps.putAll(comp2app);
                        shownWidgets.clear();
                        shownWidgets.addAll(widgets);
                        home.onAppReloaded();
                    }
                });
                // Set on the loader thread right after posting, so it can be true briefly before
                // the UI thread has copied the lists.
                mAppLoaded = true;
            }

            // Reached after a stop as well, so loadApplications and clearAll see the loader
            // finish.
            mRunning = false;
        }
    }

    /**
     * Reads every row of the provider into desktop items, host widgets and folders while holding
     * the ModelManager lock, so synchronized lookups never see a rebuild in progress. Shortcuts
     * whose container is a folder id are added to that folder; folders and widgets outside the
     * desktop are not added to the desktop list. On completion it notifies home on the UI thread
     * and, unless forced, continues with loadApplications.
     */
    private class ItemsLoader implements Runnable {
        private final WeakReference<AHome> mHome;
        private final boolean mLocaleChanged;
        private final boolean mInitApplications;
        private final boolean mForceReload;
        private volatile boolean mStopped;
        /**
         * Set when run begins and cleared when it ends; loadUserItems, clearAll and abortLoaders
         * read it to decide whether to stop the loader.
         */
        private volatile boolean mRunning;

        ItemsLoader(AHome home, boolean localeChanged, boolean initApp, boolean forceReload) {
            mHome = new WeakReference<AHome>(home);
            mLocaleChanged = localeChanged;
            mInitApplications = initApp;
            mForceReload = forceReload;
        }

        void stop() {
            mStopped = true;
        }

        boolean isRunning() {
            return mRunning;
        }

        public void run() {
            // Everything below runs under the manager's monitor, including the provider query and
            // the icon loading.
            synchronized (ModelManager.this) {
                mRunning = true;

                final AHome home = mHome.get();
                final ContentResolver cr = home.getContentResolver();
                final PackageManager manager = home.getPackageManager();

                // Seeds the provider from the favorites XML before reading, so those defaults are
                // picked up by this same scan.
                if (mInitApplications) {
                    ItemImporter.importItems(home, R.xml.turtle_favorites);
                }

                // Titles are corrected in the provider before the rows are read, so this load
                // already carries the new labels.
                if (mLocaleChanged) {
                    updateShortcutLabels(cr, manager);
                }

                // The fields are replaced rather than cleared, so lists handed out before this
                // point keep their old contents.
                mDesktopItems = new ArrayList<ItemInfo>();
                mDesktopAppWidgets = new ArrayList<AppWidgetInfo>();
                mFolders = new HashMap<Integer, FolderInfo>();

                final ArrayList<ItemInfo> desktopItems = mDesktopItems;
                final ArrayList<AppWidgetInfo> desktopAppWidgets = mDesktopAppWidgets;

                // Declared outside the row loop; each path that adds or rejects a widget sets it
                // back to null before the next row.
                Widget widget = null;

                // Reads the whole table in provider order, which becomes the order of items in the
                // desktop list.
                final Cursor c = cr.query(AHomeProvider.CONTENT_URI, null, null, null, null);

                try {
                    final int idIndex = c.getColumnIndexOrThrow("_id");
                    final int intentIndex = c.getColumnIndexOrThrow("intent");
                    final int titleIndex = c.getColumnIndexOrThrow("title");
                    final int iconTypeIndex = c.getColumnIndexOrThrow("iconType");
                    final int iconIndex = c.getColumnIndexOrThrow("icon");
                    final int iconPackageIndex = c.getColumnIndexOrThrow("iconPackage");
                    final int iconResourceIndex = c.getColumnIndexOrThrow("iconResource");
                    final int containerIndex = c.getColumnIndexOrThrow("container_id");
                    final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
                    final int subTypeIndex = c.getColumnIndexOrThrow("subType");
                    final int screenIndex = c.getColumnIndexOrThrow("screen");
                    final int cellXIndex = c.getColumnIndexOrThrow("cellX");
                    final int cellYIndex = c.getColumnIndexOrThrow("cellY");
                    final int spanXIndex = c.getColumnIndexOrThrow("spanX");
                    final int spanYIndex = c.getColumnIndexOrThrow("spanY");
                    final int appWidgetIdIndex = c.getColumnIndexOrThrow("appWidgetId");
                    final int uriIndex = c.getColumnIndexOrThrow("uri");
                    final int displayModeIndex = c.getColumnIndexOrThrow("displayMode");

                    HashMap<Integer, FolderInfo> folders = mFolders;
                    // The stop flag is checked before each row. A stopped scan leaves partial
                    // lists in the fields, but mItemsLoaded stays false.
                    while (!mStopped && c.moveToNext()) {
                        // Per-row catch: a row that throws is logged and skipped, and loading
                        // continues with the next row.
                        try {
                            AppWidgetInfo appWidgetInfo;
                            LiveFolderInfo liveFolderInfo;
                            int itemType = c.getInt(itemTypeIndex);

                            switch (itemType) {
                                case Constants.ITEM_TYPE_APPLICATION:
                                case Constants.ITEM_TYPE_SHORTCUT:
                                    String intentDescription = c.getString(intentIndex);
                                    Intent intent;
                                    try {
                                        // A row whose intent cannot be parsed is skipped entirely.
                                        intent = Intent.getIntent(intentDescription);
                                    } catch (URISyntaxException e) {
                                        continue;
                                    }

                                    ApplicationInfo info = getApplicationInfo(manager, c, home, itemType,
                                            iconTypeIndex, iconPackageIndex, iconResourceIndex,
                                            iconIndex, intent);

                                    if (info == null) {
                                        info = new ApplicationInfo();
                                        info.icon = manager.getDefaultActivityIcon();
                                    }

                                    if (info != null) {
                                        info.title = c.getString(titleIndex);
                                        info.intent = intent;
                                        info.id = c.getInt(idIndex);
                                        int container = c.getInt(containerIndex);
                                        info.container = container;
                                        info.logicalScreen = c.getInt(screenIndex);
                                        info.cellX = c.getInt(cellXIndex);
                                        info.cellY = c.getInt(cellYIndex);

                                        // The container is either the desktop constant or the row
                                        // id of a user folder, which is created on demand if its
                                        // row has not been read yet.
                                        switch (container) {
                                            case Constants.CONTAINER_DESKTOP:
                                                desktopItems.add(info);
                                                break;
                                            default:
                                                // Item is in a user folder
                                                UserFolderInfo folderInfo = findOrMakeUserFolder(
                                                        folders, container);
                                                folderInfo.add(info);
                                                break;
                                        }
                                    }
                                    break;

                                // The folder may already exist from shortcuts read earlier; only
                                // its own fields are set here, and its contents are kept.
                                case Constants.ITEM_TYPE_USER_FOLDER:
                                    int id = c.getInt(idIndex);
                                    UserFolderInfo folderInfo = findOrMakeUserFolder(folders, id);

                                    folderInfo.title = c.getString(titleIndex);
                                    folderInfo.id = id;
                                    int container = c.getInt(containerIndex);
                                    folderInfo.container = container;
                                    folderInfo.logicalScreen = c.getInt(screenIndex);
                                    folderInfo.cellX = c.getInt(cellXIndex);
                                    folderInfo.cellY = c.getInt(cellYIndex);

                                    // A user folder in any other container is kept only in
                                    // mFolders.
                                    switch (container) {
                                        case Constants.CONTAINER_DESKTOP:
                                            desktopItems.add(folderInfo);
                                            break;
                                    }
                                    break;

                                case Constants.ITEM_TYPE_WIDGET:
                                    // Read all Launcher-specific widget details
                                    int subType = c.getInt(subTypeIndex);

                                    // Each subtype has its own factory. Photo frame, stock, RSS
                                    // reader and ESPN widgets keep the stored span; the others use
                                    // the size their factory gives.
                                    switch (subType) {
                                        case Constants.SUB_TYPE_WIDGET_ANALOG_CLOCK:
                                            widget = Widget.makeAnalogClock();
                                            break;
                                        case Constants.SUB_TYPE_WIDGET_DIGITAL_CLOCK:
                                            int spanX = c.getInt(spanXIndex);
                                            int spanY = c.getInt(spanYIndex);
                                            // A digital clock spanning 4 by 1 cells gets the wide
                                            // layout; any other span, such as 2 by 2, gets the
                                            // square one.
                                            if (spanX == 4 && spanY == 1) {
                                                widget = Widget.makeDigitalClock();
                                            } else {
                                                widget = Widget.makeSquareDigitalClock();
                                            }
                                            break;
                                        case Constants.SUB_TYPE_WIDGET_PHOTO_FRAME:
                                            widget = Widget.makePhotoFrame();
                                            widget.id = c.getInt(idIndex);
                                            widget.spanX = c.getInt(spanXIndex);
                                            widget.spanY = c.getInt(spanYIndex);
                                            // Throwable is caught so any failure while decoding
                                            // the photo file, errors included, drops the widget
                                            // for this load instead of ending the scan.
                                            try {
                                                widget.photo = BitmapFactory.decodeFile(widget
                                                        .getPhotoFileName());
                                            } catch (Throwable t) {
                                                widget = null;
                                            }
                                            break;
                                        case Constants.SUB_TYPE_WIDGET_SEARCH:
                                            widget = Widget.makeSearch();
                                            break;
                                        case Constants.SUB_TYPE_WIDGET_WEATHER:
                                            widget = Widget.makeWeather();
                                            break;
                                        case Constants.SUB_TYPE_WIDGET_STOCK:
                                            widget = Widget.makeStock();
                                            widget.spanX = c.getInt(spanXIndex);
                                            widget.spanY = c.getInt(spanYIndex);
                                            break;
                                        case Constants.SUB_TYPE_WIDGET_RSS_READER:
                                            widget = Widget.makeRSSReader();
                                            widget.spanX = c.getInt(spanXIndex);
                                            widget.spanY = c.getInt(spanYIndex);
                                            break;
                                        case Constants.SUB_TYPE_WIDGET_SHOWTIMES:
                                            widget = Widget.makeShowtimes();
                                            break;
                                        case Constants.SUB_TYPE_WIDGET_ESPN:
                                            widget = Widget.makeESPN();
                                            widget.spanX = c.getInt(spanXIndex);
                                            widget.spanY = c.getInt(spanYIndex);
                                            break;
                                        case Constants.SUB_TYPE_WIDGET_CALENDAR:
                                            widget = Widget.makeCalendar();
                                            break;
                                        case 17:
                                            widget = Widget.makeFacebook();
                                            break;
                                        case Constants.SUB_TYPE_WIDGET_QUICK_TWEET:
                                            widget = Widget.makeQuickTweet();
                                            break;
                                        case Constants.SUB_TYPE_WIDGET_QUICK_NOTE:
                                            widget = Widget.makeQuickNote();
                                            break;
                                        case Constants.SUB_TYPE_WIDGET_MUSIC:
                                            widget = Widget.makeMusic();
                                            break;
                                        // Host widgets go to desktopAppWidgets and leave widget
                                        // null, so the built-in branch below does not run for
                                        // them.
                                        case Constants.SUB_TYPE_APP_WIDGET:
                                            int appWidgetId = c.getInt(appWidgetIdIndex);
                                            appWidgetInfo = new AppWidgetInfo(appWidgetId);
                                            appWidgetInfo.id = c.getInt(idIndex);
                                            appWidgetInfo.logicalScreen = c.getInt(screenIndex);
                                            appWidgetInfo.cellX = c.getInt(cellXIndex);
                                            appWidgetInfo.cellY = c.getInt(cellYIndex);
                                            appWidgetInfo.spanX = c.getInt(spanXIndex);
                                            appWidgetInfo.spanY = c.getInt(spanYIndex);

                                            container = c.getInt(containerIndex);
                                            // A host widget outside the desktop is logged and its
                                            // row skipped; it is not kept anywhere.
                                            if (container != Constants.CONTAINER_DESKTOP) {
                                                Log.e("FreshFace",
                                                        "Widget found where container "
                                                                + "!= CONTAINER_DESKTOP -- ignoring!");
                                                continue;
                                            }
                                            appWidgetInfo.container = c.getInt(containerIndex);
                                            desktopAppWidgets.add(appWidgetInfo);
                                            break;
                                    }

                                    // Built-in widgets are placed only on the desktop; any other
                                    // container logs and drops the row.
                                    if (widget != null) {
                                        container = c.getInt(containerIndex);
                                        if (container != Constants.CONTAINER_DESKTOP) {
                                            Log.e("FreshFace",
                                                    "Widget found where container "
                                                            + "!= CONTAINER_DESKTOP -- ignoring!");
                                            widget = null;
                                            continue;
                                        }

                                        widget.id = c.getInt(idIndex);
                                        widget.logicalScreen = c.getInt(screenIndex);
                                        widget.container = container;
                                        widget.cellX = c.getInt(cellXIndex);
                                        widget.cellY = c.getInt(cellYIndex);

                                        desktopItems.add(widget);

                                        widget = null;
                                    }
                                    break;

                                // A live folder's intent is optional; a missing or unparseable
                                // intent leaves baseIntent null while the folder is still loaded.
                                case Constants.ITEM_TYPE_LIVE_FOLDER:
                                    id = c.getInt(idIndex);
                                    liveFolderInfo = findOrMakeLiveFolder(folders, id);
                                    intentDescription = c.getString(intentIndex);
                                    intent = null;
                                    if (intentDescription != null) {
                                        try {
                                            intent = Intent.getIntent(intentDescription);
                                        } catch (java.net.URISyntaxException e) {
                                            // bogus
                                        }
                                    }

                                    liveFolderInfo.title = c.getString(titleIndex);
                                    liveFolderInfo.id = id;
                                    container = c.getInt(containerIndex);
                                    liveFolderInfo.container = container;
                                    liveFolderInfo.logicalScreen = c.getInt(screenIndex);
                                    liveFolderInfo.cellX = c.getInt(cellXIndex);
                                    liveFolderInfo.cellY = c.getInt(cellYIndex);
                                    // The stored uri column is parsed as the folder's Uri.
                                    liveFolderInfo.uri = Uri.parse(c.getString(uriIndex));
                                    liveFolderInfo.baseIntent = intent;
                                    liveFolderInfo.displayMode = c.getInt(displayModeIndex);

                                    // The bridge mapping runs before the icon is loaded, and both
                                    // run for live folders in any container.
                                    AHomeLiveFolders.mapBridge(liveFolderInfo);
                                    loadLiveFolderIcon(home, c, iconTypeIndex, iconPackageIndex,
                                            iconResourceIndex, liveFolderInfo);

                                    // Only desktop live folders go into the desktop list; others
                                    // stay in mFolders.
                                    switch (container) {
                                        case Constants.CONTAINER_DESKTOP:
                                            desktopItems.add(liveFolderInfo);
                                            break;
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            Log.w("FreshFace", "Desktop items loading interrupted:", e);
                        }
                    }
                } finally {
                    c.close();
                }

                // Callbacks are posted only for a complete scan; a stopped scan notifies nobody.
                if (!mStopped) {
                    home.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs later on the UI thread, reading the loader's final flags.
                            home.onItemsLoaded(mForceReload);

                            // A forced reload refreshes only the desktop. Otherwise the app list
                            // is loaded next, from the UI thread.
                            if (!mForceReload) {
                                loadApplications(home, mLocaleChanged);
                            }
                        }
                    });
                }

                if (!mStopped) {
                    // Set on the loader thread after posting, so the UI callback may run before or
                    // after this flag changes.
                    mItemsLoaded = true;
                }

                // Cleared while still holding the lock, after the flags above are set.
                mRunning = false;
            }
        }
    }
}
