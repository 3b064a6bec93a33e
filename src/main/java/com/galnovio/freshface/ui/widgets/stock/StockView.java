/*
 * Shows a home-screen stock list whose symbols and display options come from a per-instance Config
 * stored through StockDBUtil, with rows drawn from quotes cached in that store. On attach it
 * registers a receiver, loads or creates the config for mId and then either refreshes the rows
 * from cached quotes or starts a fetch through StockClient. The fetch result comes back in
 * quoteUpdated, which saves the quotes, redraws the rows and clears the mReloading flag that
 * reloadStock sets, so only one fetch runs at a time. Taps on rows open an operation dialog whose
 * choice is handled in onListDialogOK, and the two buttons open activities that receive the
 * instance id.
 */
package com.galnovio.freshface.ui.widgets.stock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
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
import android.widget.TextView;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.api.LifeCycleSupport;
import com.galnovio.freshface.api.MultiInstanceSupport;
import com.galnovio.freshface.api.Resizable;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StockView extends LinearLayout implements LifeCycleSupport, DialogUtil.ListDialogListener, StockClientListener, MultiInstanceSupport, Resizable, View.OnClickListener
{      
    /**
     * Intent extra keys shared with the reload broadcast: a true KEY_RELOAD_QUOTE also fetches
     * fresh quotes, and a true KEY_RESIZE_STOCK asks for a size change instead of a refresh.
     */
    static final String KEY_RELOAD_QUOTE = "reload_quote";
    static final String KEY_RESIZE_STOCK = "resize_stock";
    
    /**
     * Extra holding the widget instance id; both the receiver and the launched activities use it
     * to tell one instance's config from another's.
     */
    static final String KEY_INSTANCE_ID = "instance_id";
    
    /**
     * Action handled by mBroadcastReceiver; it only has an effect when the id extra equals this
     * view's mId.
     */
    static final String BROADCAST_RELOAD_STOCK = "com.galnovio.freshface.broadcast.RELOAD_STOCK";
    
    /**
     * Request code passed to DialogUtil and checked again in onListDialogOK to route the chosen
     * item.
     */
    private static final int DIALOG_OPERATION_LIST = 1;
    
    /**
     * Item ids for the operation dialog; each value equals its position in the three-item quote
     * menu, and the one-item empty menu offers only ITEM_RELOAD_ALL.
     */
    private static final int ITEM_RELOAD_ALL = 0;
    
    private static final int ITEM_VIEW_DETAIL = 1;
    
    private static final int ITEM_VIEW_IN_BROWSER = 2;
    
    private LinearLayout mInnerLayout;
    private ImageButton mEditButton;
    private ImageButton mSettingsButton;
    private ListView mListView;
    
    private OnLongClickListener mOnLongClickListener;
    
    private boolean mReloading;
    
    /**
     * Theme drawables are kept in fields so releaseThemeIcons can detach their callbacks before
     * new ones replace them.
     */
    private Drawable mEditButtonImage;
    private Drawable mSettingsButtonImage;    
    
    private Drawable mBg;
    private Drawable mInnerBg;
    
    private StockClient mClient;
        
    private TextView mTitleView;
    private TextView mSubTitleView;
    private ProgressBar mProgressBar;
    
    private Config mConfig;
    
    /**
     * Row index of the last list click, read later by onListDialogOK to pick the symbol for the
     * detail and browser actions.
     */
    private int mClickedItemPosition;
    
    /**
     * Instance id set through setInstanceId; config lookup, broadcast matching and activity extras
     * all key on it.
     */
    protected int mId;
    
    public StockView(Context context)
    {
    	this(context, null);
    }
    
    public StockView(Context context, AttributeSet attrs)
    {
        super(context, attrs);                   
        
        initStock();
    }

    /**
     * Starts idle with a fresh client; no listener is attached until reloadStock sets one.
     */
    private void initStock()
    {
        mReloading = false;
        mClient = new StockClient();
    }
    
    /**
     * Detaches this view from the client and drops it, so a late quote result has no listener to
     * reach this view.
     */
    public void onDestory()
    {
        if (mClient != null)
        {
            mClient.setListener(null);
            mClient = null;
        }
    }
            
    /**
     * Clears each drawable's callback before dropping it, so the old drawables keep no reference
     * back to this view.
     */
    private void releaseThemeIcons()
    {        
        if (mBg != null) { mBg.setCallback(null); mBg = null; }
        if (mInnerBg != null) { mInnerBg.setCallback(null); mInnerBg = null; }
        if (mEditButtonImage != null) { mEditButtonImage.setCallback(null); mEditButtonImage = null; }
        if (mSettingsButtonImage != null) { mSettingsButtonImage.setCallback(null); mSettingsButtonImage = null; }
    }
    
    /**
     * Loads themed drawables by name, with the bundled resource id as the second argument, and
     * applies them. It uses mInnerLayout and both buttons, so it can only run after
     * onFinishInflate has found them.
     */
    private void updateThemeIcons()
    {
        Context context = getContext();
        
        releaseThemeIcons();
        
        mBg = Utilities.loadThemeNinePatch(context, "widget_stock_bg", R.drawable.widget_stock_bg);
        mInnerBg = Utilities.loadThemeNinePatch(context, "widget_stock_inner", R.drawable.widget_stock_inner_dither);
                
        mEditButtonImage = Utilities.loadTheme3StateDrawable(context, "btn_edit_list", R.drawable.btn_edit_list);
        mSettingsButtonImage = Utilities.loadTheme3StateDrawable(context, "btn_settings", R.drawable.btn_settings);
                        
        setBackgroundDrawable(mBg);
        mInnerLayout.setBackgroundDrawable(mInnerBg);        
        mEditButton.setImageDrawable(mEditButtonImage);
        mSettingsButton.setImageDrawable(mSettingsButtonImage);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        // Routes clicks from the two header buttons that onFinishInflate registered with this view
        // as listener.
        switch (v.getId())
        {
            case R.id.btn_settings:
                showSettings();
                break;
            case R.id.btn_add_remove_stock:
                editStock();
                break;
        }
    }

    private void editStock()
    {
        // Passes mId so the add/remove screen works on this instance's config.
        Intent intent = new Intent(getContext(), AddRemoveStock.class);
        intent.putExtra(KEY_INSTANCE_ID, mId);
        getContext().startActivity(intent);
    }

    private void showSettings()
    {
        // Passes mId so the settings screen works on this instance's config.
        Intent intent = new Intent(getContext(), StockSettings.class);
        intent.putExtra(KEY_INSTANCE_ID, mId);
        getContext().startActivity(intent);
    }

    /**
     * Handles two kinds of broadcast: the reload action aimed at one instance, and the time tick
     * that drives automatic reloads.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	if (intent.getAction().equals(BROADCAST_RELOAD_STOCK))
        	{
        		// A missing id extra reads as -1, so such a broadcast only matches a view whose
        		// mId is also -1.
        		int id = intent.getIntExtra(KEY_INSTANCE_ID, -1);
        		if (id == mId)
        		{
        		    // Re-reads the config first, because another screen may have changed the
        		    // symbols, options or height in the store.
        		    loadOrCreateConfig();
        		    
        			boolean resize = intent.getBooleanExtra(KEY_RESIZE_STOCK, false);
        			if (resize)
        			{
        				// Asks the host to resize this instance to a width of 4 and the stored
        				// height, and skips the list refresh in that case.
        				Intent chnageSizeIntent = new Intent(Constants.BROADCAST_CHANGE_WIDGET_SIZE);
        				chnageSizeIntent.putExtra(KEY_INSTANCE_ID, mId);
        				chnageSizeIntent.putExtra(Constants.BC_KEY_WIDTH, 4);
        				chnageSizeIntent.putExtra(Constants.BC_KEY_HEIGHT, mConfig.height);
        				getContext().sendBroadcast(chnageSizeIntent);
        			}
        			else
        			{        			    
        	            boolean reloadQuote = intent.getBooleanExtra(KEY_RELOAD_QUOTE, false);
        				
        	            // Rows are redrawn from cached quotes in any case; a network fetch only
        	            // happens when the broadcast asked for it.
        	            reloadDataSetWithoutRequestFocus();
        	            if (reloadQuote)
        				{
        					reloadStock();
        				}
        				invalidate();
        			}
        		}
        	}
        	else
        	{
        	    // Time-tick path: it runs the check as a posted task on the view's thread, where
        	    // mConfig and the views are used.
        	    post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mConfig != null)
                        {
                    	    // Automatic reload needs the option on, a positive interval and an
                    	    // active connected network.
                    	    if (mConfig.autoReload && mConfig.autoReloadInterval > 0)
                    	    {
                    	        ConnectivityManager cM = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    	        if (cM != null)
                    	        {
                    	            NetworkInfo networkInfo = cM.getActiveNetworkInfo();
                    	            if (networkInfo != null && networkInfo.isConnected())
                    	            {                    	                
                    	                long interval = System.currentTimeMillis() - mConfig.lastUpdateTime;
                    	                // Elapsed milliseconds since the last fetch are compared
                    	                // with autoReloadInterval * 59 * 1000; for an interval of
                    	                // 10 a fetch starts once 590000 ms have passed.
                    	                if (interval >= mConfig.autoReloadInterval * 59 * 1000)
                                        {
                                            reloadStock();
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
    
    /**
     * Guards registerReceiver and unregisterReceiver so the receiver is registered at most once
     * per attach and only unregistered if it was registered.
     */
    private boolean mBroadcastRegistered = false;
    
    /**
     * Set after the first config load, so later attaches reuse mConfig unless it is still null.
     */
    private boolean mDataLoaded = false;
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        if (!mBroadcastRegistered)
        {
            // Both actions share one filter; any action other than the reload action falls into
            // the receiver's time-tick branch.
            IntentFilter filter = new IntentFilter(BROADCAST_RELOAD_STOCK);
            filter.addAction(Intent.ACTION_TIME_TICK);
            getContext().registerReceiver(mBroadcastReceiver, filter);
            mBroadcastRegistered = true;
        }
        
        if (!mDataLoaded || mConfig == null)
        {
            loadOrCreateConfig();
            mDataLoaded = true;
        }     
        // Runs on every attach, so reattaching a view with stale or empty data starts a fetch.
        reloadIfNecessary();
    }

    private void reloadIfNecessary()
    {
        // Does nothing while a fetch is running or before a config exists.
        if (mConfig != null && !mReloading)
        {     
            // 172800000ms = 2 days        
            if (System.currentTimeMillis() - mConfig.lastUpdateTime > 172800000)
            {                        
                reloadStock();
            }
            else
            {
                // An empty symbol list also triggers a fetch; otherwise the rows are just redrawn
                // from stored quotes.
                if (mConfig.symbols == null || mConfig.symbols.isEmpty()) 
                {
                    reloadStock();
                }
                else
                {
                    reloadDataSetWithoutRequestFocus();
                }
            }
        }
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        // Unregisters only what onAttachedToWindow registered, and resets the flag so the next
        // attach registers again.
        if (mBroadcastRegistered)
        {
            getContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastRegistered = false;
        }
        
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
                        
        // Wires the header buttons to onClick in this class.
        mEditButton = (ImageButton) findViewById(R.id.btn_add_remove_stock);
        mEditButton.setOnClickListener(this);
        mSettingsButton = (ImageButton) findViewById(R.id.btn_settings);
        mSettingsButton.setOnClickListener(this);
                
        mInnerLayout = (LinearLayout) findViewById(R.id.ll_inner);
        
        mListView = (ListView) findViewById(R.id.lv_quotes); 
        // Sets the adapter while descendant focus is blocked, so attaching it does not pull focus
        // into the list.
        setAdapterWithoutRequestFocus(new QuoteAdapter());
        mListView.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Stores the position before any dialog opens, because the dialog answer arrives
                // later in onListDialogOK.
                mClickedItemPosition = position;
                
                // With no symbols only the reload item is offered, since detail and browser
                // actions need a symbol at mClickedItemPosition.
                boolean isEmpty = mConfig.symbols == null || mConfig.symbols.isEmpty();
                if (isEmpty)
                {
                    showEmptyOperationList();
                }
                else
                {
                    showQuoteOperationList();
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
            {
                boolean supressed;
                // When a long-click listener is set the event is consumed by returning true;
                // otherwise false lets the list handle it.
                if (mOnLongClickListener != null)
                {
                    // temporarily give the item view the widget's tag
                    // while mOnLongClickListener runs, then restore it
                    Object tag = v.getTag();
                    // The item view's own tag holds its ViewHolder, which is why it is saved here
                    // and put back after the call.
                    v.setTag(mTitleView.getTag());
                    
                    mOnLongClickListener.onLongClick(v);
                    v.setTag(tag);
                    supressed = true;
                }
                else
                {
                    supressed = false;
                }
                
                return supressed;
            }
        });
        
        mListView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showEmptyOperationList();
            }
        });
                
        mTitleView = (TextView) findViewById(R.id.tv_title);
        mSubTitleView = (TextView) findViewById(R.id.tv_sub_title);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
        
        // Theme drawables are applied last, after every view they are set on has been found.
        updateThemeIcons();
    }

    /**
     * Builds the one-item menu used when there are no symbols.
     */
    private void showEmptyOperationList()
    {
        Context context = getContext();
        
        String[] items = new String[] { context.getString(R.string.reload_all) };
        int[] ids = new int[] { ITEM_RELOAD_ALL};

        // A checked index of -1 shows the list with no preselected item.
        DialogUtil.createListDialog(context, DIALOG_OPERATION_LIST,
                context.getString(R.string.choose_operation), items, ids, -1, this).show();
    }

    /**
     * Builds the full menu; labels and ids are in matching order so each label maps to its item
     * id.
     */
    private void showQuoteOperationList()
    {        
        Context context = getContext();
        
        String[] items = new String[] {context.getString(R.string.reload_all), 
                context.getString(R.string.view_detail), context.getString(R.string.view_in_browser)};
        int[] ids = new int[] { ITEM_RELOAD_ALL, ITEM_VIEW_DETAIL, ITEM_VIEW_IN_BROWSER};
                
        DialogUtil.createListDialog(context, DIALOG_OPERATION_LIST,
                context.getString(R.string.choose_operation), items, ids, -1, this).show();
    }

    /**
     * Holds the three text views of one row and fills them from the stored quote for a symbol.
     */
    private final class ViewHolder
    {   
        public TextView quoteView;
        public TextView priceView;
        public TextView upDownView;
        
        ViewHolder(View v)
        {
            quoteView = (TextView) v.findViewById(R.id.tv_quote);
            priceView = (TextView) v.findViewById(R.id.tv_price);
            upDownView = (TextView) v.findViewById(R.id.tv_up_down);
        }
        
        void updateViews(String quote)
        {
            // Shows the raw symbol first, so a row still names its symbol when no quote is stored.
            quoteView.setText(quote);
            
            Quote stockData = StockDBUtil.getQuote(getContext(), quote);
            if (stockData != null)
            {
                // With showStockName set the stored name replaces the symbol text.
                if (mConfig.showStockName)
                {
                    quoteView.setText(stockData.name);
                }
                
                priceView.setText(stockData.price);
                if (mConfig.showChangePercent)
                {
                    // Shows either the percent change with a "%" suffix or the absolute change, as
                    // chosen by showChangePercent.
                    upDownView.setText(stockData.changePercent + "%");
                }
                else
                {
                    upDownView.setText(stockData.change);
                }
                
                // The sign of change picks the style: Utilities.getFloat of "-0.5" is below zero
                // and gives stock_down with the second colour pair, while "0" or "1.2" gives
                // stock_up.
                if (Utilities.getFloat(stockData.change) >= 0.0f)
                {
                    upDownView.setBackgroundResource(R.drawable.stock_up);
                    quoteView.setTextColor(0xFF5DA230);
                    priceView.setTextColor(0xFF5DA230);
                }
                else
                {
                    upDownView.setBackgroundResource(R.drawable.stock_down);
                    quoteView.setTextColor(0xFFB13535);
                    priceView.setTextColor(0xFFB13535);
                }                
            }
            else
            {
                // Without a stored quote the price and change are cleared and the change
                // background is removed, so a reused row shows nothing from an earlier symbol.
                quoteView.setTextColor(0xFFFFFFFF);
                priceView.setTextColor(0xFFFFFFFF);
                
                priceView.setText("");
                upDownView.setText("");
                upDownView.setBackgroundResource(0);
            }
        }
    }    
    
    /**
     * Adapter over mConfig.symbols, one row per symbol; row contents come from StockDBUtil through
     * ViewHolder.
     */
    private final class QuoteAdapter extends BaseAdapter
    {
        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount()
        {
            // Reports zero rows until a config with a symbol list exists, so the list can be set
            // before the config loads.
            if (mConfig != null && mConfig.symbols != null)
            {
                return mConfig.symbols.size();
            }
            else
            {
                return 0;
            }
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position)
        {
            return mConfig.symbols.get(position);
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position)
        {
            // Row ids are positions, because symbols are plain strings with no id of their own.
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // Reuses a recycled row when one is given and inflates a new one only when none
                // is.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_quote, null);
            }
            
            String quote = (String)getItem(position);
            
            // Attaches a holder to the row's tag; onItemLongClick saves and restores this tag
            // around its listener call.
            ViewHolder viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
            
            viewHolder.updateViews(quote);
            
            return convertView;
        }        
    }
    
    /**
     * Passes the listener on to the title, subtitle and list, and keeps it for the row long-click
     * handler. It uses views found in onFinishInflate, so it must be called after inflation.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l)
    {
        super.setOnLongClickListener(l);
        mOnLongClickListener = l;
        mTitleView.setOnLongClickListener(l);
        mSubTitleView.setOnLongClickListener(l);
        mListView.setOnLongClickListener(l);
    }
    
    /**
     * Copies the tag to the child views, so listeners that get a child view see the same tag as
     * the widget itself.
     */
    @Override
    public void setTag(Object tag)
    {
        super.setTag(tag);
        mTitleView.setTag(tag);
        mSubTitleView.setTag(tag);
        mListView.setTag(tag);
    }
    
    /* (non-Javadoc)
     * @see com.galnovio.freshface.utils.DialogUtil.ListDialogListener#onListDialogCancel(int, java.lang.CharSequence[])
     */
    @Override
    public void onListDialogCancel(int requestCode, CharSequence[] items)
    {        
    }

    /* (non-Javadoc)
     * @see com.galnovio.freshface.utils.DialogUtil.ListDialogListener#onListDialogOK(int, java.lang.CharSequence[], int, int)
     */
    @Override
    public void onListDialogOK(int requestCode, CharSequence[] items, int which, int checkedWhich)
    {        
        // Only the operation dialog uses this listener, so other request codes are ignored.
        switch (requestCode)
        {
            case DIALOG_OPERATION_LIST:
            {
                switch (which)
                {
                    case ITEM_RELOAD_ALL:
                        // Reload starts a fetch unless one is already running.
                        reloadStock();
                        break;
                    case ITEM_VIEW_DETAIL:
                    {                        
                        // Looks up the symbol saved at click time and shows details only when a
                        // quote is stored for it.
                        String quoteName = mConfig.symbols.get(mClickedItemPosition);
                        Quote stockData = StockDBUtil.getQuote(getContext(), quoteName);
                        if (stockData != null)
                        {
                            DialogUtil.createInfoDialog(getContext(), 0,
                                    getQuoteDetailString(stockData), null).show();
                        }
                        break;
                    }
                    case ITEM_VIEW_IN_BROWSER:
                    {
                        String quoteName = mConfig.symbols.get(mClickedItemPosition);
                        Quote stockData = StockDBUtil.getQuote(getContext(), quoteName);
                        if (stockData != null)
                        {
                            // Opens the quote's link in a viewer activity only when the link text
                            // is not empty.
                            if (!TextUtils.isEmpty(stockData.link))
                            {
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                viewIntent.setData(Uri.parse(stockData.link));
                                getContext().startActivity(viewIntent);
                            }
                        }
                        break;
                    }
                }
                
                break;
            }
        }
    }
    
    /**
     * Fills the detail template with fourteen values in a fixed order, using "N/A" for each empty
     * field. The timestamp string is parsed with Utilities.getLong and shown as a local date, and
     * the percent change gets a "%" suffix.
     */
    private String getQuoteDetailString(Quote quote)
    {
        return String.format(getContext().getString(R.string.hint_quote_detail), 
                TextUtils.isEmpty(quote.symbol) ? "N/A" : quote.symbol,
                TextUtils.isEmpty(quote.name) ? "N/A" : quote.name,
                TextUtils.isEmpty(quote.exchange) ? "N/A" : quote.exchange,
                TextUtils.isEmpty(quote.timeStamp) ? "N/A" : new Date(Utilities.getLong(quote.timeStamp)).toLocaleString(),
                TextUtils.isEmpty(quote.price) ? "N/A" : quote.price,
                TextUtils.isEmpty(quote.change) ? "N/A" : quote.change,
                TextUtils.isEmpty(quote.changePercent) ? "N/A" : quote.changePercent + "%",
                TextUtils.isEmpty(quote.open) ? "N/A" :quote.open,
                TextUtils.isEmpty(quote.high) ? "N/A" :quote.high,
                TextUtils.isEmpty(quote.low) ? "N/A" :quote.low,
                TextUtils.isEmpty(quote.volume) ? "N/A" : quote.volume,
                TextUtils.isEmpty(quote.marketCap) ? "N/A" : quote.marketCap, 
                TextUtils.isEmpty(quote.peratio) ? "N/A" : quote.peratio, 
                TextUtils.isEmpty(quote.dividendYield) ? "N/A" : quote.dividendYield);
    }

    
    /**
     * Starts one fetch: the flag blocks repeat calls until the posted part of quoteUpdated clears
     * it. It needs mConfig and the views from onFinishInflate.
     */
    private void reloadStock()
    {
        if (!mReloading)
        {            
            mReloading = true;   
            
            // Swaps the title and subtitle for the progress bar; quoteUpdated puts them back.
            mProgressBar.setVisibility(View.VISIBLE);
            mTitleView.setVisibility(View.GONE);
            mSubTitleView.setVisibility(View.GONE);
            
            // The time is stamped and saved before the request, so the two-day and
            // automatic-reload checks count from the start of this attempt even if it returns no
            // quotes.
            mConfig.lastUpdateTime = System.currentTimeMillis();
            
            StockDBUtil.saveConfig(getContext(), mConfig);   
            
            // Attaching the listener just before the request ties this view to the result;
            // quoteUpdated detaches it again.
            mClient.setListener(this);
            mClient.updateQuotes(mConfig);
        }
    }      

    
    /**
     * Reads this instance's config; when none exists it removes any row for mId and stores a
     * default with two symbols, so a new widget always has something to fetch.
     */
    private void loadOrCreateConfig()
    {
        Context context = getContext();
        mConfig = StockDBUtil.getConfig(context, mId);
        
        if (!validateConfig(mConfig))
        {
            // invalid config item, delete and create default new one
            StockDBUtil.deleteConfig(context, mId);
            
            mConfig = new Config();            
            mConfig.instanceId = mId;
            mConfig.symbols = new ArrayList<String>();
            mConfig.symbols.add("^DJI");
            mConfig.symbols.add("^IXIC");            
            StockDBUtil.insertConfig(context, mConfig);
        }
        
        // postInvalidate requests a redraw through the view's message queue, so this method can
        // run from either branch of the receiver.
        postInvalidate();
    }
    
    /**
     * The only check is that a config came back from the store.
     */
    private boolean validateConfig(Config config)
    {    
        return config != null;
    }
  
    /* (non-Javadoc)
     * @see com.galnovio.freshface.api.MultiInstanceSupport#setInstanceId(int)
     */
    @Override
    public void setInstanceId(int id)
    {
        // Needs to be set before attach, because onAttachedToWindow loads the config keyed by this
        // id.
        mId = id;
    }

    /* (non-Javadoc)
     * @see com.galnovio.freshface.api.Resizable#rollbackModelSize(int, int)
     */
    @Override
    public void rollbackModelSize(int width, int height)
    {        
        // Stores the height in the config and saves it; without a loaded config nothing is
        // written.
        if (mConfig != null)
        {
            mConfig.height = height;
            StockDBUtil.saveConfig(getContext(), mConfig);
        }
    }
    
    @Override
    public void quoteUpdated(final List<Quote> quotes)
    {
        // Detaches the listener first, so the client keeps no link to this view once the result
        // has arrived.
        if (mClient != null)
        {
            mClient.setListener(null);
        }
        
        if (quotes != null)
        {
            // Saves the quotes right away; the posted task then redraws rows that read them back
            // from the store.
            StockDBUtil.saveQuotes(getContext(), quotes);
        }
        
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // A null result leaves the rows and subtitle unchanged, but still ends the reload
                // below.
                if (quotes != null)
                {
                    reloadDataSetWithoutRequestFocus();
                    // The subtitle shows the load time in 12-hour form with seconds and an AM/PM
                    // marker.
                    mSubTitleView.setText(String.format(getContext().getString(R.string.load_at_x), DateFormat.format("hh:mm:ssaa", System.currentTimeMillis())));
                }
                
                mProgressBar.setVisibility(View.GONE);
                mTitleView.setVisibility(View.VISIBLE);
                mSubTitleView.setVisibility(View.VISIBLE);
                
                // Cleared last, inside the posted task, so no new fetch can start before the views
                // are restored.
                mReloading = false;
            }
        });
    }
    
    /**
     * Notifies the adapter while descendant focus is blocked, then restores the earlier focus
     * mode, so redrawing rows does not move focus into the list.
     */
    private void reloadDataSetWithoutRequestFocus()
    {
        if (mListView.getAdapter() != null)
        {
            int oldDescendantFocusability = getDescendantFocusability();
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
            setDescendantFocusability(oldDescendantFocusability);
        }
    }
    
    /**
     * Same focus guard as above, used when the adapter is first set.
     */
    private void setAdapterWithoutRequestFocus(ListAdapter adapter)
    {
        int oldDescendantFocusability = getDescendantFocusability();
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mListView.setAdapter(adapter);
        setDescendantFocusability(oldDescendantFocusability);
    }
    
    /* (non-Javadoc)
     * @see com.galnovio.freshface.ui.widgets.stock.StockClientListener#stockUpdated(java.util.List)
     */
    @Override
    public void stockUpdated(List<Stock> stocks)
    {
    }  
    
}
