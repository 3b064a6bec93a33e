/*
 * Lists the themes the user can pick or manage: theme package files and backup folders found on
 * external storage, plus installed theme packages and a default entry. ScanTask fills the shared
 * mThemeObjs array, a name-sorted mix of File and String entries, and the label-to-package map
 * mPackageIds, then attaches ThemeAdapter, which tags each row with its entry. Tapping or
 * long-pressing a row opens a context menu whose choices depend on the entry type, and the entry
 * is kept in mSelectedThemeObj for the handler. Selecting stores the theme in preferences,
 * restoring runs RestoreThemeTask, deleting edits the array in place, and uninstalling leads to a
 * fresh scan.
 */
package com.galnovio.freshface.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.AsyncTask;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.ImportSettingsTask;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyThemes extends ListActivity {
    private static final int DIALOG_FAILED_TO_DELETE_BACKUP = 1;
    private static final int DIALOG_RESTORING_CUSTOM_THEME = 2;
    private static final int DIALOG_FAILED_TO_DELETE_THEME = 3;

    private static final int MENU_ITEM_RESTORE  = 1;
    private static final int MENU_ITEM_DELETE   = 2;
    private static final int MENU_ITEM_SELECT   = 3;
    private static final int MENU_ITEM_UNINSTALL= 4;

    private static final int REQ_UNINSTALL      = 1;

    /**
     * Accepts only visible regular files whose name ends in .apk in any letter case, so Blue.APK
     * passes while folders and hidden files do not.
     */
    private static final FileFilter sApkFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile() && !pathname.isHidden()
                    && pathname.getName().toLowerCase().endsWith(".apk");
        }
    };

    /**
     * File entries are theme package files or backup folders; String entries are installed theme
     * labels or the default label. Each scan replaces the array and deleteFile shrinks it.
     * ThemeAdapter reads it directly, so it must exist before the adapter is attached.
     */
    private Object[] mThemeObjs;
    private SimpleDateFormat mFormatter;
    private LayoutInflater mInflater;
    private ViewAnimator mCenterArea;
    private TextView mHintView;
    private ProgressBar mProgressBar;
    private ThemeAdapter mAdapter;
    /**
     * Entry of the row whose context menu was opened last; each menu handler casts it back to the
     * type the menu offered that action for.
     */
    private Object mSelectedThemeObj;
    /**
     * Maps an installed theme label to its package name. queryThemes never puts the default label
     * in, which is how Uninstall is withheld from that entry.
     */
    private Map<String, String> mPackageIds;

    /**
     * Set in onDestroy so RestoreThemeTask skips dialog and navigation work for a finished
     * activity.
     */
    private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_themes);

        mPackageIds = new HashMap<String, String>();
        initViews();

        // The hint panel with a spinner stays up until ScanTask reports back.
        showLoadingHint();

        ScanTask task = new ScanTask(this);
        task.execute();
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        mAdapter = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_FAILED_TO_DELETE_BACKUP:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_failed_to_delete_custom_theme), null);
            break;
        case DIALOG_RESTORING_CUSTOM_THEME:
            dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
                    getString(R.string.hint_restoring_custom_theme), false, null);
            break;
        case DIALOG_FAILED_TO_DELETE_THEME:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_failed_to_delete_theme), null);
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The tag was set by ThemeAdapter.getView; the menu handlers read this field rather than
        // the menu info.
        mSelectedThemeObj = cmi.targetView.getTag();

        boolean isDir = mSelectedThemeObj instanceof File
                        && ((File)mSelectedThemeObj).isDirectory();
        boolean isPkg = mSelectedThemeObj instanceof String;

        // A folder gets Restore and anything else gets Select. A String gets Uninstall only when
        // its label maps to a package, so the default entry offers just Select. Every File also
        // gets Delete.
        if (mSelectedThemeObj != null) {
            if (isDir) {
                menu.add(Menu.NONE, MENU_ITEM_RESTORE, 0, R.string.restore);
            } else {
                menu.add(Menu.NONE, MENU_ITEM_SELECT, 0, R.string.select);
            }

            if (isPkg) {
                if (mPackageIds.containsKey(mSelectedThemeObj)) {
                    menu.add(Menu.NONE, MENU_ITEM_UNINSTALL, 0, R.string.uninstall);
                }
            } else {
                menu.add(Menu.NONE, MENU_ITEM_DELETE, 0, R.string.delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
        case MENU_ITEM_RESTORE:
            onMenuItemRestore();
            ret = true;
            break;
        case MENU_ITEM_DELETE:
            onMenuItemDelete();
            ret = true;
            break;
        case MENU_ITEM_SELECT:
            onMenuItemSelect();
            ret = true;
            break;
        case MENU_ITEM_UNINSTALL:
            onMenuItemUninstall();
            ret = true;
            break;
        default:
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQ_UNINSTALL:
            // do refresh anyway
            showLoadingHint();
            // A new scan rebuilds mThemeObjs and mPackageIds and reattaches the adapter, so a
            // removed package drops out of the list.
            ScanTask task = new ScanTask(this);
            task.execute();
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onMenuItemUninstall() {
        String pkg = (String) mSelectedThemeObj;
        String packageId = mPackageIds.get(pkg);

        Intent intent = new Intent(Intent.ACTION_DELETE);
        // The package: URI names the package by its id from mPackageIds, not by the label shown in
        // the row.
        intent.setData(Uri.parse("package:" + packageId));
        startActivityForResult(intent, REQ_UNINSTALL);
    }

    private void onMenuItemSelect() {
        boolean isFile = mSelectedThemeObj instanceof File;
        final File file = isFile ? (File) mSelectedThemeObj : null;
        final Uri uri = isFile ? Uri.fromFile(file) : null;

        // A file theme is stored as its file URI string and a package theme as its package name.
        // The default label has no map entry, so it becomes the empty string.
        String newTheme = isFile ? uri.toString() :
                                   mPackageIds.get((String) mSelectedThemeObj);
        if (newTheme == null) {
            newTheme = "";
        }
        String oldTheme = PrefUtil.getThemePackage();
        int oldSource = PrefUtil.getThemeSource();

        // source 1 is a theme file, source 0 an installed package
        boolean changed;
        // The choice counts as changed if the stored theme string differs, or if the string
        // matches but the stored source type differs. For example, picking an entry whose string
        // equals the stored one, with the same source type, gives no change.
        if (newTheme.equals(oldTheme)) {
            if (oldSource != (isFile ? Constants.SOURCE_ZIP_FILE : Constants.SOURCE_PACKAGE)) {
                changed = true;
            } else {
                changed = false;
            }
        } else {
            changed = true;
        }

        // Preferences are written only on a change; the toast reports which case happened.
        if (changed) {
            PrefUtil.init(this);
            PrefUtil.setTheme(isFile ? Constants.SOURCE_ZIP_FILE : Constants.SOURCE_PACKAGE, newTheme);
        }

        Toast.makeText(this, String.format(
                getString(changed ? R.string.theme_selected : R.string.theme_already_selected),
                isFile ? Utilities.pathByRemoveExtension(file.getName()) : (String)mSelectedThemeObj),
                Toast.LENGTH_SHORT).show();

        // Home is started and this screen is finished in both cases.
        startAHome();
    }

    private void deleteFile(File src) {
        // Finds the entry by reference, since the rows hold the very same objects. Removing index
        // 2 of 5 copies entries 0-1, then 3-4 into slots 2-3, leaving length 4. With no match the
        // array is left unchanged.
        for (int i = 0; i < mThemeObjs.length; i++) {
            if (mThemeObjs[i] == src) {
                Object[] tmp = new Object[mThemeObjs.length - 1];
                System.arraycopy(mThemeObjs, 0, tmp, 0, i);
                System.arraycopy(mThemeObjs, i + 1, tmp, i, mThemeObjs.length - i - 1);
                mThemeObjs = tmp;
                break;
            }
        }
    }

    private void onMenuItemDelete() {
        File file = (File) mSelectedThemeObj;
        // Folders and single files go through the same recursive delete, and only the warning
        // dialog differs. The entry leaves the list only after a successful delete.
        if (file.isDirectory()) {
            // delete the backup
            if (Utilities.deleteFileRecursively(file)) {
                deleteFile(file);
                reloadList();
            } else {
                showDialog(DIALOG_FAILED_TO_DELETE_BACKUP);
            }
        } else {
            if (Utilities.deleteFileRecursively(file)) {
                deleteFile(file);
                reloadList();
            } else {
                showDialog(DIALOG_FAILED_TO_DELETE_THEME);
            }
        }
    }

    private void onMenuItemRestore() {
        File file = (File) mSelectedThemeObj;

        // RestoreThemeTask wraps the parent task with a progress dialog and, when it finishes,
        // sends a broadcast and opens home.
        RestoreThemeTask task = new RestoreThemeTask(this, file);
        task.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // redirect back key to easy setup
            showEasySetup();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void showEasySetup() {
        Intent intent = new Intent(this, EasySetup.class);
        startActivity(intent);
        finish();
    }

    private void startAHome() {
        Intent intent = new Intent(this, AHome.class);
        startActivity(intent);
        finish();
    }

    private void initViews() {
        // Pattern is short weekday, short month, two-digit day and four-digit year, used for the
        // date line of each file row.
        mFormatter = new SimpleDateFormat("EEE, MMM dd, yyyy");
        mInflater = LayoutInflater.from(this);
        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
        mHintView = (TextView)findViewById(R.id.tv_hint);
        mProgressBar = (ProgressBar)findViewById(R.id.pb_progress);
        // Created here but attached only by ScanTask.onPostExecute, once mThemeObjs has been
        // filled.
        mAdapter = new ThemeAdapter();

        // A long press on a row opens the menu built in onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

        Button btn = (Button) findViewById(R.id.btn_switch_search_bar);
        btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                View searchBar = findViewById(R.id.ll_search_bar);
                // Toggles the search bar and flips the button label between search and done.
                if (searchBar.getVisibility() == View.GONE) {
                    searchBar.setVisibility(View.VISIBLE);
                    ((Button)v).setText(R.string.done);
                } else {
                    searchBar.setVisibility(View.GONE);
                    ((Button)v).setText(R.string.search);
                }
            }
        });

        btn = (Button) findViewById(R.id.btn_search);
        btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void showHint(String error) {
        mHintView.setText(error);
        mProgressBar.setVisibility(View.GONE);
        // Child 0 of the animator is the hint panel and child 1 is the list.
        mCenterArea.setDisplayedChild(0);
    }

    private void showLoadingHint() {
        mHintView.setText(R.string.loading);
        mProgressBar.setVisibility(View.VISIBLE);
        mCenterArea.setDisplayedChild(0);
    }

    private void showListView() {
        mProgressBar.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(1);
    }

    private void reloadList() {
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A plain tap opens the same context menu as a long press.
        openContextMenu(v);

        super.onListItemClick(l, v, position, id);
    }

    private static final class RestoreThemeTask extends ImportSettingsTask {
        public RestoreThemeTask(Context context, File backupDir) {
            super(context, backupDir);
        }

        @Override
        protected void onPreExecute() {
            MyThemes act = (MyThemes) mContext.get();
            // No dialog is shown if the activity is gone or already destroyed.
            if (act != null && !act.mDestroyed) {
                act.showDialog(DIALOG_RESTORING_CUSTOM_THEME);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // ImportSettingsTask wipes a partly imported restore.
            super.onPostExecute(result);
            MyThemes act = (MyThemes) mContext.get();
            if (act != null && !act.mDestroyed) {
                // removeDialog discards the managed dialog, so a later restore builds it fresh.
                act.removeDialog(DIALOG_RESTORING_CUSTOM_THEME);

                // Both the broadcast and the home intent carry the backup folder under backup_dir.
                Intent intent = new Intent("com.galnovio.freshface.broadcast.RESTORE_THEME_COMPLETED");
                intent.putExtra("backup_dir", mBackupDir);
                act.sendBroadcast(intent);

                // start home activity
                intent = new Intent(act, AHome.class);
                intent.putExtra("backup_dir", mBackupDir);
                act.startActivity(intent);
                act.finish();
            }
        }
    }

    static final class ScanTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Outcomes passed to onPostExecute: success shows the list, and no saved theme shows a
         * hint.
         */
        private static final int RESULT_SUCCESS = 1;
        private static final int RESULT_NO_SAVED_THEME = 2;

        private WeakReference<MyThemes> mContext;

        ScanTask(MyThemes act) {
            mContext = new WeakReference<MyThemes>(act);
        }

        private void queryThemes(MyThemes act, List<Object> list) {
            Intent intent = new Intent(Constants.ACTION_THEME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Cleared first so packages that are no longer installed drop out of the map on a
            // rescan.
            act.mPackageIds.clear();

            PackageManager pm = act.getPackageManager();
            List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);
            // default theme
            list.add(act.getString(R.string.pref_theme_default));
            String name;
            // Labels serve as both row text and map keys. If two packages share a label, both get
            // a row, but the map keeps the later package.
            for (ResolveInfo info : resolves) {
                name = info.loadLabel(pm).toString();
                list.add(name);
                act.mPackageIds.put(name, info.activityInfo.packageName);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer result;

            MyThemes act = mContext.get();
            // With the activity gone there is nothing to fill, and onPostExecute also does
            // nothing.
            if (act == null) {
                result = RESULT_NO_SAVED_THEME;
            } else {
                // otherwise, query themes from various local sources
                List<Object> list = new ArrayList<Object>();
                // File scanning needs external storage; without it only installed packages and the
                // default entry are listed.
                if (Utilities.hasExternalStorage()) {
                    File root = new File(Environment.getExternalStorageDirectory(),
                            PrefUtil.getThemeExternalStorageRoot());
                    File[] categories = root.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory() && !pathname.isHidden();
                        }
                    });

                    // listFiles returns null when a folder is missing or unreadable, so each
                    // result is null-checked.
                    if (categories != null) {
                        for (File f : categories) {
                            // scan *.apk under each category folder
                            File[] apks = f.listFiles(sApkFilter);
                            if (apks != null) {
                                for (File apk : apks) {
                                    list.add(apk);
                                }
                            }

                            // scan *.apk under folders under each category folder
                            File[] nestedApks;
                            File[] dirs = f.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    return pathname.isDirectory() && !pathname.isHidden();
                                }
                            });
                            if (dirs != null) {
                                for (File dir : dirs) {
                                    nestedApks = dir.listFiles(sApkFilter);
                                    if (nestedApks != null) {
                                        for (File apk : nestedApks) {
                                            list.add(apk);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Each visible subfolder of FreshFace/Backup counts as one restorable backup.
                    File backupDir = new File(Environment.getExternalStorageDirectory(),
                            "FreshFace/Backup");
                    if (backupDir.exists()) {
                        // scan sub-folders under FreshFace/Backup folder
                        File[] backups = backupDir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.isDirectory() && !pathname.isHidden();
                            }
                        });
                        if (backups != null) {
                            for (File file : backups) {
                                list.add(file);
                            }
                        }
                    }
                }

                queryThemes(act, list);
                act.mThemeObjs = list.toArray(new Object[list.size()]);
                // Sorts case-insensitively by display name with the extension removed, so Blue.apk
                // and aqua compare as Blue and aqua, and aqua comes first.
                Arrays.sort(act.mThemeObjs, new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        String name1, name2;
                        if (o1 instanceof File) {
                            name1 = Utilities.pathByRemoveExtension(((File)o1).getName());
                        } else {
                            name1 = (String) o1;
                        }
                        if (o2 instanceof File) {
                            name2 = Utilities.pathByRemoveExtension(((File)o2).getName());
                        } else {
                            name2 = (String) o2;
                        }
                        return name1.compareToIgnoreCase(name2);
                    }
                });
                // The default theme's label is always listed.
                result = act.mThemeObjs.length <= 1
                        ? RESULT_NO_SAVED_THEME
                        : RESULT_SUCCESS;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            MyThemes act = mContext.get();
            if (act != null) {
                switch (result) {
                case RESULT_SUCCESS:
                    act.showListView();
                    break;
                case RESULT_NO_SAVED_THEME:
                    act.showHint(act.getString(R.string.no_saved_themes));
                    break;
                }

                // The adapter is attached for both results; with only the default entry the list
                // sits behind the hint panel.
                act.setListAdapter(act.mAdapter);
            }
        }
    }

    /**
     * Reads mThemeObjs live, so after deleteFile shrinks the array, reloadList only has to redraw.
     */
    private final class ThemeAdapter extends BaseAdapter {
        public int getCount() {
            return mThemeObjs.length;
        }

        public Object getItem(int position) {
            return mThemeObjs[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_backup, parent, false);
            }

            TextView tvName = (TextView)convertView.findViewById(R.id.tv_name);
            TextView tvDate = (TextView)convertView.findViewById(R.id.tv_date);

            Object obj = getItem(position);
            // The tag lets onCreateContextMenu recover the entry from the pressed view.
            convertView.setTag(obj);
            // First row gets the top cap, last row the bottom cap, a single row both, and all
            // others the middle.
            if (position == 0) {
                if (getCount() == 1) {
                    convertView.setBackgroundResource(R.drawable.btn_high_top_bottom);
                } else {
                    convertView.setBackgroundResource(R.drawable.btn_high_top);
                }
            } else if (position == getCount() - 1) {
                convertView.setBackgroundResource(R.drawable.btn_high_bottom);
            } else {
                convertView.setBackgroundResource(R.drawable.btn_high_middle);
            }

            // Folder rows show the folder name with a saved-at date. File rows show the name
            // without its extension and a downloaded-at date. Both dates come from the
            // last-modified time.
            if (obj instanceof File) {
                File file = (File) obj;
                if (file.isDirectory()) {
                    tvName.setText(file.getName());
                    tvName.setPadding(15, 0, 15, 0);
                    tvDate.setText(String.format(getString(R.string.saved_at_x),
                            mFormatter.format(file.lastModified())));
                    tvDate.setPadding(15, 0, 15, 0);
                } else {
                    String filename = Utilities.getFilename(file, false);
                    filename = Utilities.pathByRemoveExtension(filename);
                    tvName.setText(filename);
                    tvName.setPadding(15, 0, 15, 0);
                    tvDate.setText(String.format(getString(R.string.downloaded_at_x),
                            mFormatter.format(file.lastModified())));
                    tvDate.setPadding(15, 0, 15, 0);
                }
            } else {
                String pkg = (String) obj;
                tvName.setText(pkg);
                tvName.setPadding(15, 0, 15, 0);
                // The default entry is recognised by its label text alone.
                if (pkg.equals(getString(R.string.pref_theme_default))) {
                    tvDate.setText(R.string.android_default_theme);
                } else {
                    tvDate.setText(R.string.downloaded_from_market);
                }
                tvDate.setPadding(15, 0, 15, 0);
            }

            return convertView;
        }
    }
}
