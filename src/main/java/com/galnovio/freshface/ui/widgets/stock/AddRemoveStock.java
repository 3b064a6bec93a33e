/*
 * Edits the symbol list of one stock widget instance, identified by an intent extra and loaded
 * through StockDBUtil. Adding runs as a chain of dialogs: a keyword input, a progress dialog while
 * StockClient searches on its own thread, then a warning or a list of matches to pick from.
 * Deleting goes through a long-press context menu. Both edit mConfig.symbols in place, which the
 * list adapter wraps, and set mChanged, which onDestroy reads to decide whether to save and
 * broadcast.
 */
package com.galnovio.freshface.ui.widgets.stock;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the symbols of one stock widget instance; symbols are added through a search on the quote
 * server and deleted from the context menu. Changes are saved and broadcast on destroy.
 */
public class AddRemoveStock extends ListActivity implements DialogUtil.InputDialogListener,
        DialogUtil.ProgressDialogListener, DialogUtil.ListDialogListener2, StockClientListener {

    /**
     * Dialog ids for showDialog and onCreateDialog; the same id is handed to DialogUtil and comes
     * back in each listener callback.
     */
    private static final int DIALOG_INPUT_STOCK = 1;
    private static final int DIALOG_GETTING_STOCKS = 2;
    private static final int DIALOG_FAILED_TO_GET_STOCKS = 3;
    private static final int DIALOG_NO_STOCK_FOUND = 4;
    private static final int DIALOG_SELECT_STOCK = 5;

    private static final int MENU_ITEM_DELETE = 1;

    private int mInstanceId;
    private Config mConfig;
    private List<Stock> mStocks;
    /**
     * Created on the first search and dropped once a result arrives, the search is cancelled or
     * the activity is destroyed.
     */
    private StockClient mClient;
    /**
     * Row position of the last long press, saved in onCreateContextMenu for onContextItemSelected.
     */
    private int mLongPressedIndex;
    /**
     * Set by any add or delete; nothing is written to the database unless it is true.
     */
    private boolean mChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_remove_stock);

        // -1 is the default when the extra is absent, so the activity closes without showing
        // anything.
        mInstanceId = getIntent().getIntExtra(StockView.KEY_INSTANCE_ID, -1);
        if (mInstanceId == -1) {
            finish();
            return;
        }

        mConfig = StockDBUtil.getConfig(this, mInstanceId);
        if (mConfig == null) {
            finish();
            return;
        }
        // getConfig already gives a list, but the adapter and the add and delete code need one to
        // exist.
        if (mConfig.symbols == null) {
            mConfig.symbols = new ArrayList<String>();
        }

        Button btn = (Button) findViewById(R.id.btn_add_stock);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DIALOG_INPUT_STOCK);
            }
        });

        // The adapter wraps this very list, so adding or removing symbols and then calling
        // notifyDataSetChanged refreshes the rows.
        setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item_textview_large,
                mConfig.symbols));
        // Long presses on rows open the menu built in onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_INPUT_STOCK:
                result = DialogUtil.createInputDialog(this, id,
                        getString(R.string.hint_input_stock), null, false, this);
                break;
            case DIALOG_GETTING_STOCKS:
                result = DialogUtil.createIndeterminateProgressDialog(this, id,
                        getString(R.string.hint_getting_stocks), true, this);
                break;
            case DIALOG_FAILED_TO_GET_STOCKS:
                result = DialogUtil.createOKWarningDialog(this, id,
                        getString(R.string.warning_failed_to_get_stocks), null);
                break;
            case DIALOG_NO_STOCK_FOUND:
                result = DialogUtil.createOKWarningDialog(this, id,
                        getString(R.string.warning_no_stock_found), null);
                break;
            case DIALOG_SELECT_STOCK:
                // Built from mStocks, which stockUpdated sets just before showing it; removed
                // after each use so the next search shows its own results.
                result = DialogUtil.createListDialog2(this, id, getString(R.string.select_stock),
                        mStocks.toArray(new Object[mStocks.size()]), -1, this);
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public void onInputDialogCancel(int id) {
    }

    @Override
    public void onInputDialogOK(int id, String value) {
        switch (id) {
            case DIALOG_INPUT_STOCK:
                // The client is kept only until its search ends, so most searches create a fresh
                // one here with this activity as listener.
                if (mClient == null) {
                    mClient = new StockClient();
                    mClient.setListener(this);
                }
                // The progress dialog is shown first and is removed in stockUpdated, whatever the
                // result.
                showDialog(DIALOG_GETTING_STOCKS);
                mClient.updateStocks(value);
                break;
        }
    }

    @Override
    public void onProgressDialogCancel(int id) {
        switch (id) {
            case DIALOG_GETTING_STOCKS:
                // A result arriving after cancelling is ignored.
                if (mClient != null) {
                    mClient.setListener(null);
                    mClient = null;
                }
                break;
        }
    }

    @Override
    public void onListDialogCancel2(int id, Object[] items) {
        removeDialog(id);
    }

    @Override
    public void onListDialogOK2(int id, Object[] items, int which) {
        switch (id) {
            case DIALOG_SELECT_STOCK:
                removeDialog(id);
                // which indexes the array built from mStocks, so the cast always sees a Stock.
                Stock stock = (Stock) items[which];
                // A symbol already in the list is not added twice.
                if (!mConfig.symbols.contains(stock.symbol)) {
                    mConfig.symbols.add(stock.symbol);
                    mChanged = true;
                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == getListView()) {
            // Kept for the delete handler, which gets only the menu item.
            mLongPressedIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.delete);
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE:
                // Removes by position: long-pressing the second row gives index 1 and removes that
                // symbol.
                mConfig.symbols.remove(mLongPressedIndex);
                mChanged = true;
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void quoteUpdated(List<Quote> quotes) {
    }

    @Override
    public void stockUpdated(final List<Stock> stocks) {
        // Each client serves one search; detaching it means a later search creates a new one.
        if (mClient != null) {
            mClient.setListener(null);
            mClient = null;
        }

        // This callback runs on the HTTP thread, while dialogs must be handled on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_STOCKS);
                // Three outcomes: failure, no match, or a list to choose from, which
                // DIALOG_SELECT_STOCK then reads from mStocks.
                if (stocks == null) {
                    showDialog(DIALOG_FAILED_TO_GET_STOCKS);
                } else if (stocks.isEmpty()) {
                    showDialog(DIALOG_NO_STOCK_FOUND);
                } else {
                    mStocks = stocks;
                    showDialog(DIALOG_SELECT_STOCK);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A search still running then finds no listener and its result is dropped.
        if (mClient != null) {
            mClient.setListener(null);
            mClient = null;
        }

        // The widget saves nothing itself: it reloads its config and fetches the quotes of the new
        // symbol list.
        if (mChanged) {
            // When onCreate finished early, mChanged is still false, so a null mConfig is never
            // saved.
            StockDBUtil.saveConfig(this, mConfig);
            Intent intent = new Intent(StockView.BROADCAST_RELOAD_STOCK);
            intent.putExtra(StockView.KEY_INSTANCE_ID, mInstanceId);
            intent.putExtra(StockView.KEY_RELOAD_QUOTE, true);
            sendBroadcast(intent);
        }
        super.onDestroy();
    }
}
