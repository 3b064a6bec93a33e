/*
 * A home-screen widget that shows a list of either news headlines or game scores for one chosen
 * league, with a button to switch between the two. When the view is first attached it reads this
 * instance's Config through ESPNDBUtil, or creates it there. It shows cached lists from the
 * database or fetches fresh ones through ESPNClient, whose callback newsAndScoresUpdated posts the
 * results to the UI thread, stores them and swaps in a NewsAdapter or a ScoreAdapter. A broadcast
 * receiver, registered while the view is attached, handles reload and resize requests for each
 * instance id and checks for an auto-reload on every time tick. mReloading marks a fetch in
 * progress, and every config lookup is keyed by the id given to setInstanceId.
 */
package com.galnovio.freshface.ui.widgets.espn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.api.LifeCycleSupport;
import com.galnovio.freshface.api.MultiInstanceSupport;
import com.galnovio.freshface.api.Resizable;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.Utilities;

import java.util.List;

/**
 * Description: ESPN Widget View
 */
public class ESPNView extends RelativeLayout implements LifeCycleSupport, DialogUtil.ListDialogListener,
        ESPNClientListener, MultiInstanceSupport, Resizable, View.OnClickListener {

    /**
     * Action for the broadcast that tells one instance, picked by KEY_INSTANCE_ID, to reload or
     * resize.
     */
    static final String BROADCAST_RELOAD_ESPN = "com.galnovio.freshface.broadcast.RELOAD_ESPN";
    /**
     * Boolean extra: when true, the stored news and scores are deleted and fetched again; when
     * false, the list is only redrawn.
     */
    static final String KEY_RELOAD_ESPN = "reload_espn";
    /**
     * Boolean extra: when true, the instance only asks the host to resize it to the stored height,
     * and no reload happens.
     */
    static final String KEY_RESIZE_ESPN = "resize_espn";
    static final String KEY_INSTANCE_ID = "instance_id";

    /**
     * Per-instance settings (league, panel, text colour, height, auto reload, last update time),
     * saved through ESPNDBUtil and read again on each reload broadcast.
     */
    private Config mConfig;
    private ImageButton mSettingsButton;
    private ImageButton mSelectSportButton;
    private ProgressBar mProgressBar;
    private TextView mTitleView;
    private ImageButton mSwitchButton;
    private ListView mListView;
    private TextView mSubTitleView;

    /**
     * Fetches news and scores; it is replaced by a new client when a reload starts while another
     * fetch is running, and cleared in onDestory.
     */
    private ESPNClient mClient;
    /**
     * Cached lists read by the adapters; null means not yet loaded, which makes reloadIfNecessary
     * read them from the database or fetch them.
     */
    private List<News> mNews;
    private List<Score> mScores;

    private LinearLayout mBgLayout;
    private LinearLayout mInnerLayout;

    /**
     * Theme drawables are kept so that releaseThemeIcons can detach their callbacks before they
     * are replaced.
     */
    private Drawable mBg;
    private Drawable mInnerBg;
    private Drawable mSettingsButtonImage;
    private Drawable mSelectSportButtonImage;
    private Drawable mSwitchButtonImage;

    /**
     * Kept so that long clicks on list items reach the same listener as the widget itself.
     */
    private OnLongClickListener mOnLongClickListener;

    /**
     * The position of each league code is also its index in the league_array resource, and
     * SCORE_URLS lists one feed per code in the same order, so the three must be kept aligned;
     * indexOfLeague ignores case, so "WNBA" also matches a stored "wnba".
     */
    static final String[] LEAGUES = new String[] { "mlb", "nba", "WNBA", "ncb", "ncw", "nfl", "ncf", "nhl" };
    static final String[] SCORE_URLS = new String[] { //
    "http://wu.apple.com/mlb/bottomline/xml/scores", // MLB
            "http://wu.apple.com/nba/bottomline/xml/scores", // NBA
            "http://wu.apple.com/wnba/bottomline/xml/scores", // WNBA
            "http://wu.apple.com/ncb/bottomline/xml/scores", // NCB
            "http://wu.apple.com/ncw/bottomline/xml/scores", // NCW
            "http://wu.apple.com/nfl/bottomline/xml/scores", // NFL
            "http://wu.apple.com/ncf/bottomline/xml/scores", // NCF
            "http://wu.apple.com/nhl/bottomline/xml/scores", // NHL
    };

    private Drawable mNewsImage;

    /**
     * Instance id from setInstanceId; it keys the stored Config and is compared with
     * KEY_INSTANCE_ID in broadcasts.
     */
    private int mId;

    /**
     * Item positions in the operation dialog; onListDialogOK compares checkId with them, so they
     * must match the order of the items built in showNewsOperationList.
     */
    private static final int ITEM_RELOAD_ALL = 0;
    private static final int ITEM_VIEW_IN_BROWSER = 1;
    /**
     * Dialog id passed to DialogUtil and checked again in onListDialogOK.
     */
    private static final int DIALOG_OPERATION_LIST = 1;
    /**
     * Link of the news item clicked last, opened when the user picks the browser item.
     */
    private String mLink;
    /**
     * Prevents a second registration, and makes sure the receiver is unregistered only if it was
     * registered.
     */
    private boolean mBroadcastRegistered = false;
    /**
     * Set after the first load of the config and the subtitle, so later attaches only call
     * reloadIfNecessary.
     */
    private boolean mDataLoaded = false;
    /**
     * True from reloadNewsAndScores until the posted result handler runs; reloadIfNecessary does
     * nothing while it is set.
     */
    private boolean mReloading = false;

    /**
     * Handles reload/resize requests for this instance and, on time ticks,
     * the automatic reload.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only two actions are in the filter, so any other action here is the time tick.
            if (intent.getAction().equals(BROADCAST_RELOAD_ESPN)) {
                // A missing extra gives -1, which matches only if mId is also -1.
                int id = intent.getIntExtra(KEY_INSTANCE_ID, -1);
                if (id == mId) {
                    // The settings or sport screens may have changed the stored config, so it is
                    // read again before acting.
                    loadOrCreateConfig();
                    boolean resize = intent.getBooleanExtra(KEY_RESIZE_ESPN, false);
                    if (resize) { // resize
                        Intent i = new Intent(Constants.BROADCAST_CHANGE_WIDGET_SIZE);
                        i.putExtra(KEY_INSTANCE_ID, mId);
                        // The width is always 4; only the height comes from the config.
                        i.putExtra(Constants.BC_KEY_WIDTH, 4);
                        i.putExtra(Constants.BC_KEY_HEIGHT, mConfig.height);
                        getContext().sendBroadcast(i);
                    } else { // reload all
                        boolean reloadESPN = intent.getBooleanExtra(KEY_RELOAD_ESPN, false);
                        reloadViews();
                        if (reloadESPN) {
                            // The stored news and scores for this config are deleted before the
                            // forced fetch.
                            ESPNDBUtil.deleteNews(getContext(), mConfig);
                            ESPNDBUtil.deleteScores(getContext(), mConfig);
                            forceReload();
                        } else {
                            // Only a redraw is needed here, for example after a text colour
                            // change, because the adapters read mConfig.textColor in each getView.
                            reloadDataSetWithoutRequestFocus();
                        }
                        invalidate();
                    }
                }
            } else {
                // Posted so the check runs on the view's thread, where mConfig, the views and
                // mReloading are used.
                post(new Runnable() {

                    @Override
                    public void run() {
                        if (mConfig == null) {
                            return;
                        }
                        // Auto reload is off when it is disabled or when the interval is zero or
                        // negative.
                        if (mConfig.autoReload && mConfig.autoReloadInterval > 0) {
                            ConnectivityManager cm = //
                            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (cm != null) {
                                NetworkInfo ni = cm.getActiveNetworkInfo();
                                // With no connected network nothing happens, so lastUpdateTime is
                                // not advanced by a fetch started offline.
                                if (ni != null && ni.isConnected()) {
                                    long delta = System.currentTimeMillis() - mConfig.lastUpdateTime;
                                    // The interval is counted in units of 59 seconds: an interval
                                    // of 30 gives 59 * 1000 * 30 = 1,770,000 ms, so the fetch
                                    // starts on the first minute tick at least that long after the
                                    // last update.
                                    if (delta >= 59 * 1000 * mConfig.autoReloadInterval) {
                                        reloadNewsAndScores();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    public ESPNView(Context context) {
        this(context, null);
    }

    public ESPNView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidget();
    }

    /**
     * Only creates the client; the views are bound in onFinishInflate and the config is loaded in
     * onAttachedToWindow.
     */
    private void initWidget() {
        mReloading = false;
        mClient = new ESPNClient();
    }

    /**
     * Detaches each drawable's callback so it no longer holds this view, then drops it; drawables
     * that were never loaded are skipped.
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
        if (mSettingsButtonImage != null) {
            mSettingsButtonImage.setCallback(null);
            mSettingsButtonImage = null;
        }
        if (mSelectSportButtonImage != null) {
            mSelectSportButtonImage.setCallback(null);
            mSelectSportButtonImage = null;
        }
        if (mSwitchButtonImage != null) {
            mSwitchButtonImage.setCallback(null);
            mSwitchButtonImage = null;
        }
        if (mNewsImage != null) {
            mNewsImage.setCallback(null);
            mNewsImage = null;
        }
    }

    /**
     * Replaces the theme drawables and applies them to the views, so it must run after
     * onFinishInflate has found those views.
     */
    private void updateThemeIcons() {
        Context context = getContext();
        releaseThemeIcons();
        mBg = Utilities.loadThemeNinePatch(context, "widget_espn_bg", R.drawable.widget_espn_bg);
        mInnerBg = Utilities.loadThemeNinePatch(context, "widget_espn_inner", R.drawable.widget_espn_inner_dither);
        mSettingsButtonImage = Utilities.loadTheme3StateDrawable(context, "btn_settings", R.drawable.btn_settings);
        mSelectSportButtonImage = Utilities.loadTheme3StateDrawable(context, //
                "btn_select_sport", R.drawable.btn_select_sport);
        mSwitchButtonImage = Utilities.loadTheme3StateDrawable(context, //
                "btn_switch_news_scores", R.drawable.btn_switch_news_scores);
        // Not set on any view here; NewsAdapter puts it left of each headline as rows are drawn.
        mNewsImage = Utilities.loadThemeDrawable(context, "ic_espn_news", R.drawable.ic_espn_news, false, true);

        mBgLayout.setBackgroundDrawable(mBg);
        mInnerLayout.setBackgroundDrawable(mInnerBg);
        mSettingsButton.setImageDrawable(mSettingsButtonImage);
        mSelectSportButton.setImageDrawable(mSelectSportButtonImage);
        mSwitchButton.setImageDrawable(mSwitchButtonImage);
    }

    /**
     * Reads this instance's config; if it is missing or has no league, the stored row is dropped
     * and replaced by a default that uses LEAGUES[1] on the news panel.
     */
    private void loadOrCreateConfig() {
        Context context = getContext();
        mConfig = ESPNDBUtil.getConfig(context, mId);
        if (!validateConfig(mConfig)) {
            ESPNDBUtil.deleteConfig(context, mId);
            mConfig = new Config();
            mConfig.instanceId = mId;
            mConfig.league = LEAGUES[1]; // nba
            mConfig.panel = 0;
            ESPNDBUtil.insertConfig(context, mConfig);
        }
        // Uses postInvalidate because this also runs from the broadcast receiver.
        postInvalidate();
    }

    /**
     * A config is valid only when it exists and has a non-empty league.
     */
    private boolean validateConfig(Config config) {
        return null == config ? false : !TextUtils.isEmpty(config.league);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.btn_settings:
            showSettings();
            break;
        case R.id.btn_select_sport:
            selectSport();
            break;
        case R.id.btn_switch_news_scores:
            // Panel 0 is news and 1 is scores; any non-zero value switches back to news.
            if (mConfig.panel == 0) {
                mConfig.panel = 1;
            } else {
                mConfig.panel = 0;
            }
            ESPNDBUtil.saveConfig(getContext(), mConfig);
            // Shows the other list from the cache, or fetches when a list is missing or the data
            // is more than two days old.
            reloadIfNecessary();
            break;
        default:
            break;
        }
    }

    private void selectSport() {
        Intent intent = new Intent(getContext(), SelectSport.class);
        intent.putExtra(KEY_INSTANCE_ID, mId);
        getContext().startActivity(intent);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!mBroadcastRegistered) {
            IntentFilter filter = new IntentFilter(BROADCAST_RELOAD_ESPN);
            // Time ticks arrive once a minute and drive the auto-reload check in the receiver.
            filter.addAction(Intent.ACTION_TIME_TICK);
            getContext().registerReceiver(mBroadcastReceiver, filter);
            mBroadcastRegistered = true;
        }

        // load the config and views the first time the view is attached
        if (!mDataLoaded || null == mConfig) {
            loadOrCreateConfig();
            reloadViews();
            mDataLoaded = true;
        }
        // Runs on every attach, so a widget that comes back after more than two days refreshes
        // itself.
        reloadIfNecessary();
    }

    /**
     * Example: an update 3 days ago gives a delta near 259,200,000 ms, above 172,800,000, so a
     * fetch starts; after one day, the lists are read from the database if not cached, and a fetch
     * starts only if either read gives null. Nothing happens while mConfig is null or a fetch is
     * running.
     */
    private void reloadIfNecessary() {
        if (null != mConfig && !mReloading) {
            long delta = System.currentTimeMillis() - mConfig.lastUpdateTime;
            if (delta > 172800000L) { // two days
                reloadNewsAndScores();
            } else {
                if (null == mNews) {
                    mNews = ESPNDBUtil.getNewsList(getContext(), mConfig);
                }
                if (null == mScores) {
                    mScores = ESPNDBUtil.getScoreList(getContext(), mConfig);
                }
                if (null == mNews || null == mScores) {
                    reloadNewsAndScores();
                } else {
                    if (mConfig.panel == 0) {
                        // The title is set here because this path does not pass through
                        // newsAndScoresUpdated, which sets it after a fetch.
                        mTitleView.setText(R.string.espn_news);
                        setAdapterWithoutRequestFocus(new NewsAdapter());
                    } else {
                        mTitleView.setText(R.string.espn_scores);
                        setAdapterWithoutRequestFocus(new ScoreAdapter());
                    }
                }
            }
        }
    }

    /**
     * Shows the league name as the subtitle, or empty text when the code is not in LEAGUES.
     */
    private void reloadViews() {
        mSubTitleView.setText(getLeagueName(getContext(), mConfig));
    }

    /**
     * Maps the config's league code to the localized name at the same index in league_array; a
     * null config or an unknown code gives "".
     */
    static String getLeagueName(Context context, Config config) {
        int index = indexOfLeague(config);
        String name;
        if (-1 != index) {
            name = context.getResources().getStringArray(R.array.league_array)[index];
        } else {
            name = "";
        }
        return name;
    }

    /**
     * Linear search that ignores case; returns the first match, or -1 for a null config or an
     * unknown code.
     */
    static int indexOfLeague(Config config) { // index of array
        int index = -1;

        if (null != config) {
            for (int i = 0; i < LEAGUES.length; i++) {
                if (LEAGUES[i].equalsIgnoreCase(config.league)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * If a fetch is already running, the old client's listener is cleared and a new client is
     * used, so this view is no longer registered for the old result.
     */
    private void reloadNewsAndScores() {

        if (mReloading) {
            if (null != mClient) {
                mClient.setListener(null);
                mClient = null;
                mClient = new ESPNClient();
            }
        }
        mReloading = true;

        // The progress bar replaces both titles until newsAndScoresUpdated restores them.
        mProgressBar.setVisibility(View.VISIBLE);
        mTitleView.setVisibility(View.GONE);
        mSubTitleView.setVisibility(View.GONE);

        // Saving the new time before the fetch keeps the time-tick check from starting another
        // fetch in the meantime, and a fetch that returns no data still counts as an update.
        mConfig.lastUpdateTime = System.currentTimeMillis(); // set before asyn operation
        ESPNDBUtil.saveConfig(getContext(), mConfig);

        // The listener is set again for each fetch because newsAndScoresUpdated clears it on every
        // result.
        mClient.setListener(this);
        mClient.updateNewsAndScores(mConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The next attach registers the receiver again.
        if (mBroadcastRegistered) {
            getContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Also set on the title, subtitle and list so that long presses there reach the same listener;
     * these views must already be bound by onFinishInflate.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        mOnLongClickListener = l;
        mTitleView.setOnLongClickListener(l);
        mSubTitleView.setOnLongClickListener(l);
        mListView.setOnLongClickListener(l);
    }

    /**
     * The tag is copied to the child views; the item long-click handler borrows the title's tag so
     * the listener sees the widget's tag.
     */
    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        mTitleView.setTag(tag);
        mSubTitleView.setTag(tag);
        mListView.setTag(tag);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSettingsButton = (ImageButton) findViewById(R.id.btn_settings);
        mSettingsButton.setOnClickListener(this);

        mSelectSportButton = (ImageButton) findViewById(R.id.btn_select_sport);
        mSelectSportButton.setOnClickListener(this);

        mBgLayout = (LinearLayout) findViewById(R.id.ll_bg);
        mInnerLayout = (LinearLayout) findViewById(R.id.ll_inner);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
        mSubTitleView = (TextView) findViewById(R.id.tv_sub_title);

        mTitleView = (TextView) findViewById(R.id.tv_title);
        mSwitchButton = (ImageButton) findViewById(R.id.btn_switch_news_scores);
        mSwitchButton.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.lv_espn);
        // Each row's tag is its News or Score, set in getView; a news item with a non-empty link
        // offers reload or open in browser, and any other item offers reload only.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = view.getTag();
                if (obj instanceof News) {
                    mLink = null;
                    String link = ((News) obj).link;
                    if (!TextUtils.isEmpty(link)) {
                        mLink = link;
                        showNewsOperationList();
                    } else {
                        showEmptyOperationList();
                    }
                } else {
                    showEmptyOperationList();
                }
            }
        });
        // forward item long clicks to the widget's long click listener, using the widget's tag
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Returns true only when a listener handled the long click.
                        boolean retVal = false;
                        if (null != mOnLongClickListener) {
                            // The row tag is swapped for the widget's tag during the call and
                            // restored after it, because the item click handler relies on the row
                            // tag holding its News or Score.
                            Object oldTag = view.getTag();
                            view.setTag(mTitleView.getTag());
                            mOnLongClickListener.onLongClick(view);
                            view.setTag(oldTag);
                            retVal = true;
                        }
                        return retVal;
                    }
                });
        mListView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEmptyOperationList();
            }
        });
        // The theme drawables are applied only after every view above is bound.
        updateThemeIcons();
    }

    /**
     * The item order must match ITEM_RELOAD_ALL and ITEM_VIEW_IN_BROWSER, which onListDialogOK
     * receives as checkId.
     */
    private void showNewsOperationList() {
        Context context = getContext();
        String title = context.getString(R.string.choose_operation);
        String[] items = new String[] { //
        context.getString(R.string.reload_all), //
                context.getString(R.string.view_in_browser) //
        };
        int[] checked = new int[2];
        checked[ITEM_VIEW_IN_BROWSER] = 1;
        DialogUtil.createListDialog(context, DIALOG_OPERATION_LIST, title, items, checked, -1, this).show();
    }

    /**
     * Offers only the reload item, at position ITEM_RELOAD_ALL, for cases with no link to open.
     */
    private void showEmptyOperationList() {
        Context context = getContext();
        String title = context.getString(R.string.choose_operation);
        String[] items = new String[] { //
        context.getString(R.string.reload_all) //
        };
        int[] checked = new int[1];
        DialogUtil.createListDialog(context, DIALOG_OPERATION_LIST, title, items, checked, -1, this).show();
    }

    @Override
    public void onDestory() {
        if (null != mClient) {
            mClient.setListener(null);
            mClient = null;
        }
        mScores = null;
        mNews = null;
    }

    /**
     * Clears the cached lists and redraws, so the list is empty (the adapters count 0 for null
     * lists) while the new fetch runs.
     */
    private void forceReload() {
        mScores = null;
        mNews = null;
        reloadDataSetWithoutRequestFocus();
        reloadNewsAndScores();
    }

    @Override
    public void onListDialogCancel(int index, CharSequence[] itemTexts) {}

    @Override
    public void onListDialogOK(int index, CharSequence[] itemTexts, int checkId, int data) {
        switch (index) {
        case DIALOG_OPERATION_LIST:
            switch (checkId) {
            case ITEM_RELOAD_ALL:
                forceReload();
                break;
            case ITEM_VIEW_IN_BROWSER:
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(mLink));
                getContext().startActivity(i);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    private void showSettings() {
        Intent intent = new Intent(getContext(), ESPNSettings.class);
        intent.putExtra(KEY_INSTANCE_ID, mId);
        getContext().startActivity(intent);
    }

    @Override
    public void newsAndScoresUpdated(final List<News> news, final List<Score> scores) {
        // The listener is cleared first, so this client reports to the view only once;
        // reloadNewsAndScores sets it again for the next fetch.
        if (null != mClient) {
            mClient.setListener(null);
        }
        post(new Runnable() {

            @Override
            public void run() {
                // When either list is null, the cache and the shown list stay as they were, but
                // the progress bar is still hidden and mReloading is cleared.
                if (null != news && null != scores) {
                    Context context = getContext();
                    ESPNDBUtil.updateNews(context, news, mConfig);
                    ESPNDBUtil.updateScores(context, scores, mConfig);
                    ESPNView.this.mNews = news;
                    ESPNView.this.mScores = scores;
                    if (mConfig.panel == 0) { // News
                        setAdapterWithoutRequestFocus(new NewsAdapter());
                    } else { // Scores
                        setAdapterWithoutRequestFocus(new ScoreAdapter());
                    }
                }
                mProgressBar.setVisibility(View.GONE);
                mTitleView.setVisibility(View.VISIBLE);
                mTitleView.setText(mConfig.panel == 0 ? R.string.espn_news : R.string.espn_scores);
                mSubTitleView.setVisibility(View.VISIBLE);

                mReloading = false;
            }
        });
    }

    /**
     * Refreshes the current adapter's rows and does nothing before an adapter is set; the cast
     * holds because both adapters extend BaseAdapter.
     */
    private void reloadDataSetWithoutRequestFocus() {
        if (null != mListView.getAdapter()) {
            // block descendant focus while the list is refreshed
            int originFlag = getDescendantFocusability();
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
            setDescendantFocusability(originFlag);
        }
    }

    /**
     * Setting an adapter can give focus to a row, so descendant focus is blocked during the call
     * and the earlier setting is restored afterwards.
     */
    private void setAdapterWithoutRequestFocus(ListAdapter adapter) {
        int originFlag = getDescendantFocusability();
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        mListView.setAdapter(adapter);
        setDescendantFocusability(originFlag);
    }

    @Override
    public void setInstanceId(int id) {
        mId = id;
    }

    @Override
    public void rollbackModelSize(int width, int height) {
        if (null != mConfig) {
            mConfig.height = height;
            ESPNDBUtil.saveConfig(getContext(), mConfig);
        }
    }

    /**
     * Reads the outer mNews on each call, so replacing mNews and notifying the adapter is enough
     * to refresh it; each row is a single TextView tagged with its News.
     */
    private final class NewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return null == mNews ? 0 : mNews.size();
        }

        @Override
        public Object getItem(int position) {
            return null == mNews ? null : mNews.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(getContext()).inflate( //
                        R.layout.list_item_espn_news, null);
            }
            News n = (News) getItem(position);
            TextView tv = (TextView) convertView;
            tv.setTag(n);
            tv.setText(null == n ? "" : n.headline);
            // The colour is read from mConfig on every draw, so after a config reload only a
            // redraw is needed.
            tv.setTextColor(mConfig.textColor);
            tv.setCompoundDrawablesWithIntrinsicBounds(mNewsImage, null, null, null);
            return convertView;
        }

    }

    /**
     * Each row shows both teams, both scores and the status, and is tagged with its Score for item
     * clicks.
     */
    private final class ScoreAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return null == mScores ? 0 : mScores.size();
        }

        @Override
        public Object getItem(int position) {
            return null == mScores ? null : mScores.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_score, null);
            }
            Score s = (Score) getItem(position);
            convertView.setTag(s);

            // A null item gives blank text; the scores appear only when statusId parses to a value
            // other than 1, which is also the default passed to Utilities.getInt: "1" blanks them,
            // "2" shows them.
            boolean usingDefaultText = null == s; // default text
            boolean hasScrored = false;
            if (null != s) {
                int statusId = Utilities.getInt(s.statusId, 1);
                hasScrored = statusId != 1;
            }

            TextView tv;

            tv = (TextView) convertView.findViewById(R.id.tv_home_team);
            tv.setText(usingDefaultText ? "" : s.homeTeam);
            tv.setTextColor(mConfig.textColor);

            tv = (TextView) convertView.findViewById(R.id.tv_home_score);
            tv.setText(hasScrored ? s.homeScore : "");
            tv.setTextColor(mConfig.textColor);

            tv = (TextView) convertView.findViewById(R.id.tv_away_team);
            tv.setText(usingDefaultText ? "" : s.awayTeam);
            tv.setTextColor(mConfig.textColor);

            tv = (TextView) convertView.findViewById(R.id.tv_away_score);
            tv.setText(hasScrored ? s.awayScore : "");
            tv.setTextColor(mConfig.textColor);

            tv = (TextView) convertView.findViewById(R.id.tv_status);
            tv.setText(usingDefaultText ? "" : s.status);
            tv.setTextColor(mConfig.textColor);

            return convertView;
        }

    }
}
