/*
 * Shows the items of one RSS reader widget instance in a list read from the local RSS database,
 * and fetches new items through RSSClient. onFinishInflate binds the child views, the cursor
 * adapter and the theme drawables. setInstanceId must come before attach, because
 * onAttachedToWindow loads or creates the Config for mId, registers a receiver and calls
 * reloadIfNecessary. The receiver handles the settings screen's reload broadcast and the minute
 * time tick used for auto reload. A network reload is guarded by mReloading and ends in
 * rssUpdated, which rebinds the cursor on the UI thread; item clicks open a list dialog whose
 * choice returns through onListDialogOK.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.api.LifeCycleSupport;
import com.galnovio.freshface.api.MultiInstanceSupport;
import com.galnovio.freshface.api.Resizable;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.Utilities;

public class RSSReaderView extends LinearLayout implements RSSClientListener, DialogUtil.ListDialogListener,
        LifeCycleSupport, MultiInstanceSupport, Resizable, View.OnClickListener {

    private ImageButton mEditButton;
    private ImageButton mSettingsButton;
    private LinearLayout mInnerLayout;
    private ListView mListView;
    private TextView mTitleView;
    private TextView mSubTitleView;
    private ProgressBar mProgressBar;

    private int mId;
    /**
     * Config for mId; it is null until loadOrCreateConfig runs on attach, and is replaced whenever
     * a reload broadcast for this instance arrives.
     */
    private Config mConfig;

    /**
     * mDataLoaded makes the config load happen once unless mConfig is null. mBroadcastRegistered
     * pairs each registerReceiver in onAttachedToWindow with one unregister on detach.
     */
    private boolean mDataLoaded = false;
    private boolean mBroadcastRegistered = false;

    private RSSClient mClient;
    /**
     * True from the start of a network reload until the posted part of rssUpdated finishes; it
     * blocks a second reload and also the database-only refresh in reloadIfNecessary.
     */
    private boolean mReloading;

    private Drawable mBg;
    private Drawable mInnerBg;
    private Drawable mEditButtonImage;
    private Drawable mSettingsButtonImage;
    private Drawable mUnreadImage;

    /**
     * Kept so that long clicks on list items, which the ListView handles itself, reach the same
     * listener.
     */
    private View.OnLongClickListener mOnLongClickListener;

    private static final int DIALOG_OPERATION_LIST = 1;
    /**
     * Item ids returned as selectedId by the operation list dialog; because ITEM_RELOAD_ALL is 0,
     * showEmptyOperationList can use a zeroed int array.
     */
    private static final int ITEM_RELOAD_ALL = 0;
    private static final int ITEM_VIEW_IN_BROWSER = 1;

    /**
     * Database id of the last clicked item, read from the row tag set in bindView;
     * viewItemInBrowser looks up its link.
     */
    private int mClickedItemId;

    /**
     * Package-visible so that RSSReaderSettings can build the intent this view's receiver listens
     * for.
     */
    static final String BROADCAST_RELOAD_RSS_READER = "com.galnovio.freshface.broadcast.RELOAD_RSS_READER";
    static final String KEY_INSTANCE_ID = "instance_id";
    static final String KEY_RESIZE_RSS_READER = "resize_rss_reader";
    static final String KEY_RELOAD_ITEM = "reload_item";

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registers only this action and ACTION_TIME_TICK, so the else branch below
            // handles time ticks.
            if (action.equals(BROADCAST_RELOAD_RSS_READER)) {
                int id = intent.getIntExtra(KEY_INSTANCE_ID, -1);
                // Broadcasts for other instances are ignored; this view rereads its own config
                // from the database so that values saved by the settings screen take effect.
                if (id == mId) {
                    loadOrCreateConfig();
                    boolean resize = intent.getBooleanExtra(KEY_RESIZE_RSS_READER, false);
                    // When resize is set, the view only asks for a new widget size: width fixed at
                    // 4, height from the config. The reload extra is not read in that case.
                    if (resize) {
                        Intent intent2 = new Intent(Constants.BROADCAST_CHANGE_WIDGET_SIZE);
                        intent2.putExtra(KEY_INSTANCE_ID, mId);
                        intent2.putExtra(Constants.BC_KEY_WIDTH, 4);
                        intent2.putExtra(Constants.BC_KEY_HEIGHT, mConfig.height);
                        getContext().sendBroadcast(intent2);
                    } else {
                        boolean reload = intent.getBooleanExtra(KEY_RELOAD_ITEM, false);
                        reloadDataSetWithoutRequestFocus();
                        if (reload) {
                            reloadRSSItems();
                        }
                        invalidate();
                    }
                }
            } else {
                // Time ticks arrive once a minute; the check is posted so it runs on the view's
                // thread like the other config and UI changes.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mConfig != null) {

                            if (mConfig.autoReload && mConfig.autoReloadInterval > 0) {
                                ConnectivityManager cm = (ConnectivityManager) getContext()
                                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                                if (cm != null) {
                                    NetworkInfo ni = cm.getActiveNetworkInfo();
                                    if (ni != null && ni.isConnected()) {

                                        long now = System.currentTimeMillis();
                                        // lastUpdateTime is set when a reload starts, so delta
                                        // measures the time since the last reload attempt, whether
                                        // or not it succeeded.
                                        long delta = now - mConfig.lastUpdateTime;

                                        // 3590000 ms is 59 minutes 50 seconds per hour of
                                        // interval. For interval 2 the threshold is 7,180,000 ms,
                                        // so a tick arriving up to ten seconds short of the full
                                        // two hours already passes.
                                        if (delta >= 3590000 * mConfig.autoReloadInterval) {
                                            reloadRSSItems();
                                        }

                                    }
                                }

                            }
                        }
                    }
                });
            }

        }
    };

    public RSSReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidget();
    }

    public RSSReaderView(Context context) {
        this(context, null);
    }

    private void reloadRSSItems() {
        // Only one fetch runs at a time; requests made while a fetch is running are dropped, not
        // queued.
        if (!mReloading) {
            mReloading = true;
            mProgressBar.setVisibility(View.VISIBLE);
            mTitleView.setVisibility(View.GONE);
            mSubTitleView.setVisibility(View.GONE);
            // The time is saved before the fetch, so both the two-day check and the auto reload
            // interval count from this start even if the update fails.
            mConfig.lastUpdateTime = System.currentTimeMillis();
            RSSReaderDBUtil.saveConfig(getContext(), mConfig);
            // The listener is set for each fetch and cleared again in rssUpdated.
            mClient.setListener(this);
            mClient.updateRSS(mConfig);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_settings:
            showSettings();
            break;

        case R.id.btn_edit_feed:
            editFeed();
            break;

        default:
            break;
        }
    }

    /**
     * Clearing each drawable's callback detaches it from the view it was drawn in before the
     * reference is dropped.
     */
    private void releaseThemeIcons() {
        if (mBg != null) {
            mBg.setCallback(null);
            mBg = null;
        }
        if (mInnerBg != null) {
            mInnerBg.setCallback(null);
            mInnerBg = null;
        }
        if (mEditButtonImage != null) {
            mEditButtonImage.setCallback(null);
            mEditButtonImage = null;
        }
        if (mSettingsButtonImage != null) {
            mSettingsButtonImage.setCallback(null);
            mSettingsButtonImage = null;
        }
        if (mUnreadImage != null) {
            mUnreadImage.setCallback(null);
            mUnreadImage = null;
        }
    }

    private void updateThemeIcons() {
        Context context = getContext();
        // Old drawables are released first so that reloading the theme does not leave them tied to
        // this view.
        releaseThemeIcons();

        mBg = Utilities.loadThemeNinePatch(context, "widget_rss_reader_bg",
                R.drawable.widget_rss_reader_bg);
        mInnerBg = Utilities.loadThemeNinePatch(context, "widget_rss_reader_inner",
                R.drawable.widget_rss_reader_inner_dither);
        mEditButtonImage = Utilities.loadTheme3StateDrawable(context, "btn_edit_list",
                R.drawable.btn_edit_list);
        mSettingsButtonImage = Utilities.loadTheme3StateDrawable(context, "btn_settings",
                R.drawable.btn_settings);
        // mUnreadImage is not set on any view here; the adapter puts it on unread rows in
        // bindView.
        mUnreadImage = Utilities.loadThemeDrawable(context, "ic_unread", R.drawable.ic_unread,
                false, true);

        setBackgroundDrawable(mBg);
        mInnerLayout.setBackgroundDrawable(mInnerBg);
        mEditButton.setImageDrawable(mEditButtonImage);
        mSettingsButton.setImageDrawable(mSettingsButtonImage);

    }

    private void loadOrCreateConfig() {
        Context context = getContext();
        mConfig = RSSReaderDBUtil.getConfig(context, mId);
        // Only a missing config counts as invalid. In that case any stored row is deleted, then a
        // new config with this instance id and feed id 29 is inserted.
        if (!validateConfig(mConfig)) {
            RSSReaderDBUtil.deleteConfig(context, mId);
            mConfig = new Config();
            mConfig.instanceId = mId;
            // default feed
            mConfig.addFeedId(29);
            RSSReaderDBUtil.insertConfig(context, mConfig);
        }
        // postInvalidate rather than invalidate, so this may also run off the UI thread.
        postInvalidate();
    }

    private boolean validateConfig(Config config) {
        return config != null ? true : false;
    }

    /**
     * Needs onFinishInflate to have run first, since the child views are used here.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);

        mOnLongClickListener = l;

        mTitleView.setOnLongClickListener(l);
        mSubTitleView.setOnLongClickListener(l);
        mListView.setOnLongClickListener(l);
    }

    @Override
    public void onListDialogCancel(int id, CharSequence[] items) {

    }

    @Override
    public void onListDialogOK(int id, CharSequence[] items, int selectedId, int selectedIndex) {
        switch (id) {
        case DIALOG_OPERATION_LIST:
            // selectedId is the id from the int array given to createListDialog, not the row
            // position.
            switch (selectedId) {
            case ITEM_RELOAD_ALL:
                reloadRSSItems();
                break;
            case ITEM_VIEW_IN_BROWSER:
                viewItemInBrowser();
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }

    }

    private void viewItemInBrowser() {
        // An item with no link does nothing: no browser opens and the item stays unread.
        String link = RSSReaderDBUtil.getItemLink(getContext(), mClickedItemId);
        if (!TextUtils.isEmpty(link)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            getContext().startActivity(intent);
            // Opening an item marks it read. reloadIfNecessary then refreshes the list and unread
            // count from the database, or fetches if the data is over two days old.
            RSSReaderDBUtil.setItemUnread(getContext(), mClickedItemId, false);
            reloadIfNecessary();
        }

    }

    private void editFeed() {
        Intent intent = new Intent(getContext(), AddRemoveFeed.class);
        intent.putExtra(RSSReaderView.KEY_INSTANCE_ID, mId);
        getContext().startActivity(intent);
    }

    private void showSettings() {
        Intent intent = new Intent(getContext(), RSSReaderSettings.class);
        intent.putExtra(RSSReaderView.KEY_INSTANCE_ID, mId);
        getContext().startActivity(intent);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);

        // children carry the widget's tag as well
        mTitleView.setTag(tag);
        mSubTitleView.setTag(tag);
        mListView.setTag(tag);
    }

    protected void initWidget() {
        mClient = new RSSClient();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A view can be attached more than once; the flag keeps a single registration, which
        // onDetachedFromWindow undoes.
        if (!mBroadcastRegistered) {
            IntentFilter filter = new IntentFilter(BROADCAST_RELOAD_RSS_READER);
            filter.addAction(Intent.ACTION_TIME_TICK);
            getContext().registerReceiver(mBroadcastReceiver, filter);
            mBroadcastRegistered = true;
        }

        // The config loads only on the first attach, or again if it is still null, so reattaching
        // keeps the in-memory state.
        if (!mDataLoaded || mConfig == null) {
            loadOrCreateConfig();
            mDataLoaded = true;
        }

        reloadIfNecessary();

    }

    @Override
    protected void onDetachedFromWindow() {
        if (mBroadcastRegistered) {
            getContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    private void reloadIfNecessary() {
        if (mConfig != null && !mReloading) {
            long diff = System.currentTimeMillis() - mConfig.lastUpdateTime;
            // 2 * 24 * 3600 * 1000 = 172,800,000 ms, two days, which still fits in an int. Older
            // data triggers a network fetch; newer data is just reread from the database.
            if (diff > 2 * 24 * 3600 * 1000) {
                reloadRSSItems();
            } else {
                Cursor cursor = RSSReaderDBUtil.getAllItemCursor(getContext(), mConfig);
                if (cursor != null) {
                    RSSAdapter adapter = (RSSAdapter) mListView.getAdapter();
                    if (adapter != null) {
                        // cleanup stops the Activity from managing the old cursor before
                        // changeCursor replaces it and closes it.
                        adapter.cleanup();
                        adapter.changeCursor(cursor);
                    }
                    mSubTitleView.setText(String.format(getContext().getString(R.string.x_unread),
                            RSSReaderDBUtil.getUnreadItemCount(getContext(), mConfig)));
                } else {
                    RSSAdapter adapter = (RSSAdapter) mListView.getAdapter();
                    if (adapter != null) {
                        adapter.cleanup();
                        adapter.changeCursor(null);
                    }
                    mSubTitleView.setText(String.format(getContext().getString(R.string.x_unread),
                            0));
                }

            }
        }
    }

    /**
     * Unbinds the list, releasing the cursor first, then deletes the stored items for this config.
     */
    @Override
    public void onDestory() {
        RSSAdapter adapter = (RSSAdapter) mListView.getAdapter();
        if (adapter != null) {
            adapter.cleanup();
            adapter.changeCursor(null);
        }
        mListView.setAdapter(null);
        RSSReaderDBUtil.deleteItems(getContext(), mConfig);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mEditButton = (ImageButton) findViewById(R.id.btn_edit_feed);
        mEditButton.setOnClickListener(this);
        mSettingsButton = (ImageButton) findViewById(R.id.btn_settings);
        mSettingsButton.setOnClickListener(this);
        mInnerLayout = (LinearLayout) findViewById(R.id.ll_inner);
        mListView = (ListView) findViewById(R.id.lv_rss);
        setAdapterWithoutRequestFocus(new RSSAdapter(getContext(), null));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows carrying an item id tag open the item operations.
                if (view.getTag() != null) {
                    mClickedItemId = (Integer) view.getTag();
                    showItemOperationList();
                }

            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean consumed = false;
                if (mOnLongClickListener != null) {
                    // put the parent tag
                    Object oldTag = view.getTag();
                    // The row's tag holds the item id. It is swapped for the widget tag, which
                    // setTag keeps on mTitleView, only for the listener call, and restored
                    // afterwards so later item clicks still read the id.
                    view.setTag(mTitleView.getTag());
                    mOnLongClickListener.onLongClick(view);
                    view.setTag(oldTag);
                    consumed = true;
                }
                return consumed;
            }
        });

        // A click on the list itself, outside any row, offers only the reload operation.
        mListView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmptyOperationList();

            }
        });

        mTitleView = (TextView) findViewById(R.id.tv_title);
        mSubTitleView = (TextView) findViewById(R.id.tv_sub_title);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);

        updateThemeIcons();
    }

    private void showItemOperationList() {
        Context context = getContext();
        DialogUtil.createListDialog(context, DIALOG_OPERATION_LIST,
                context.getString(R.string.choose_operation), new String[] {
                        context.getString(R.string.reload_all),
                        context.getString(R.string.view_in_browser)
                }, new int[] {
                        ITEM_RELOAD_ALL, ITEM_VIEW_IN_BROWSER
                }, -1, this).show();
    }

    private void showEmptyOperationList() {
        Context context = getContext();
        // new int[1] is {0}, which equals ITEM_RELOAD_ALL, so the single entry maps to a reload in
        // onListDialogOK.
        DialogUtil.createListDialog(context, DIALOG_OPERATION_LIST,
                context.getString(R.string.choose_operation), new String[] {
                    context.getString(R.string.reload_all)
                }, new int[1], -1, this).show();
    }

    @Override
    public void rssUpdated(final boolean success) {
        // The listener is detached first. The UI work is posted so it runs on the UI thread
        // whichever thread the client calls back on.
        if (mClient != null) {
            mClient.setListener(null);
        }
        post(new Runnable() {
            @Override
            public void run() {
                // On failure the old list stays; the progress bar is hidden and mReloading is
                // cleared either way, so a later reload can start.
                if (success) {
                    Cursor c = RSSReaderDBUtil.getAllItemCursor(getContext(), mConfig);
                    changeCursorWithoutRequestFocus(c);
                    mSubTitleView.setText(String.format(getContext().getString(R.string.x_unread),
                            RSSReaderDBUtil.getUnreadItemCount(getContext(), mConfig)));
                }
                mProgressBar.setVisibility(View.GONE);
                mTitleView.setVisibility(View.VISIBLE);
                mSubTitleView.setVisibility(View.VISIBLE);
                mReloading = false;
            }
        });

    }

    @Override
    public Context getOwnerContext() {
        return getContext();
    }

    private void changeCursorWithoutRequestFocus(Cursor c) {
        if (c != null) {
            int oldDescendantFocusability = getDescendantFocusability();
            // Descendant focus is blocked during the swap so rebinding rows does not pull focus
            // into the list; the previous setting is restored afterwards.
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            RSSAdapter adapter = (RSSAdapter) mListView.getAdapter();
            if (adapter != null) {
                adapter.cleanup();
                adapter.changeCursor(c);
            }
            setDescendantFocusability(oldDescendantFocusability);
        } else {
            int oldDescendantFocusability = getDescendantFocusability();
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            RSSAdapter adapter = (RSSAdapter) mListView.getAdapter();
            adapter.cleanup();
            adapter.changeCursor(null);
            setDescendantFocusability(oldDescendantFocusability);
        }
    }

    private void reloadDataSetWithoutRequestFocus() {
        if (mListView.getAdapter() != null) {
            int oldDescendantFocusability = getDescendantFocusability();
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
            setDescendantFocusability(oldDescendantFocusability);
        }

    }

    private void setAdapterWithoutRequestFocus(ListAdapter adapter) {
        int oldDescendantFocusability = getDescendantFocusability();
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        mListView.setAdapter(adapter);
        setDescendantFocusability(oldDescendantFocusability);
    }

    @Override
    public void setInstanceId(int id) {
        mId = id;
    }

    /**
     * Only the height is kept and width is ignored; the config is saved directly, without a size
     * broadcast.
     */
    @Override
    public void rollbackModelSize(int width, int height) {
        if (mConfig != null) {
            mConfig.height = height;
            RSSReaderDBUtil.saveConfig(getContext(), mConfig);
        }
    }

    private final class RSSAdapter extends CursorAdapter {

        /**
         * Column positions are looked up on the first bind and cached, so every cursor given to
         * this adapter must keep the same column layout.
         */
        int idIndex = -1;
        int titleIndex = -1;
        int unreadIndex = -1;

        public RSSAdapter(Context context, Cursor c) {
            // Passing true turns on auto requery; a cursor is handed to the Activity to manage
            // only when one is given here.
            super(context, c, true);
            if (c != null) {
                ((Activity) getContext()).startManagingCursor(c);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (idIndex == -1) {
                idIndex = cursor.getColumnIndexOrThrow("_id");
            }
            if (titleIndex == -1) {
                titleIndex = cursor.getColumnIndexOrThrow("itemTitle");
            }
            if (unreadIndex == -1) {
                unreadIndex = cursor.getColumnIndexOrThrow("unread");
            }

            TextView tv = (TextView) view;
            String title = cursor.getString(titleIndex);
            tv.setText(title);
            tv.setTextColor(Color.BLACK);
            // The item id is stored as the row's tag, and the click and long-click handlers read
            // it back.
            tv.setTag(cursor.getInt(idIndex));
            int unread = cursor.getInt(unreadIndex);
            if (unread == 1) {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, mUnreadImage, null);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_item_rss_item, null);
        }

        /**
         * getContext resolves to the enclosing view's context, which must be an Activity or the
         * cast throws.
         */
        void cleanup() {
            Cursor cursor = getCursor();
            if (cursor != null) {
                ((Activity) getContext()).stopManagingCursor(cursor);
            }
        }
    }

}
