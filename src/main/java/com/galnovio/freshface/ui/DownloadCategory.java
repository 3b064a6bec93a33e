/*
 * Shows a two-level list of theme or widget categories, chosen with two radio buttons, and opens
 * ItemCatalog for a tapped sub-category. Each type keeps its own category list and its own
 * per-category sub-category map in fields. The adapters read those fields directly, so a server
 * callback only has to replace or fill a field and call notifyDataSetChanged. Requests go out
 * through SessionManager, and results come back through the AHomeClientListener methods. Those
 * methods switch between an inline hint panel, the list, and a modal progress dialog for
 * sub-category loads, and mShowTheme decides which type most callbacks and clicks act on.
 */
package com.galnovio.freshface.ui;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.galnovio.freshface.R;
import com.galnovio.freshface.client.AHomeClient;
import com.galnovio.freshface.client.AHomeClientListener;
import com.galnovio.freshface.client.Categories;
import com.galnovio.freshface.client.Category;
import com.galnovio.freshface.client.Personality;
import com.galnovio.freshface.client.PurchasableItems;
import com.galnovio.freshface.client.PurchaseResult;
import com.galnovio.freshface.client.SessionManager;
import com.galnovio.freshface.client.SubCategories;
import com.galnovio.freshface.client.SubCategory;
import com.galnovio.freshface.client.UserProfile;
import com.galnovio.freshface.utils.DialogUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DownloadCategory extends ExpandableListActivity implements DialogUtil.ProgressDialogListener,
        DialogUtil.WarningDialogListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        AHomeClientListener {
    /**
     * Both dialog ids build the same loading dialog; the id only records which type was loading,
     * so the cancel and result paths can remove the right one.
     */
    private static final int DIALOG_LOADING_WIDGET_SUB_CATEGORY = 1;
    private static final int DIALOG_LOADING_THEME_SUB_CATEGORY = 2;

    private LayoutInflater mInflater;
    private Categories mWidgetCategories;
    private Categories mThemeCategories;
    /**
     * A key is added only when a sub-category response arrives, so a missing key means "never
     * fetched", while a stored empty list means "fetched, nothing there".
     */
    private Map<Category, SubCategories> mWidgetSubCategories;
    private Map<Category, SubCategories> mThemeSubCategories;
    /**
     * True while the theme tab is selected; set in initViews and flipped only in onCheckedChanged.
     */
    private boolean mShowTheme;
    private ViewAnimator mCenterArea;
    private TextView mHintView;
    private Button mRetryButton;
    private ProgressBar mProgressBar;

    /**
     * These three hold the arguments of the most recent getGroupView call from either adapter, so
     * onCloseExpandedMenu can replay it later.
     */
    private int groupPosition;
    private View convertView;
    private ViewGroup parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_download_category);

        // These are created before the adapter is installed because the adapter's count methods
        // read them as soon as the list asks.
        mThemeCategories = new Categories();
        mWidgetCategories = new Categories();
        mThemeSubCategories = new HashMap<Category, SubCategories>();
        mWidgetSubCategories = new HashMap<Category, SubCategories>();

        mInflater = LayoutInflater.from(this);
        initViews();

        ThemeAdapter adapter = new ThemeAdapter();
        setListAdapter(adapter);

        // Passes this activity, which is the client listener, to SessionManager ahead of the first
        // request; onResume does it again when the activity returns to the front.
        SessionManager.redirect(this);
        SessionManager.getCategory(1, AHomeClient.TYPE_THEME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionManager.redirect(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
        // Back is consumed and replaced by a jump to EasySetup, so this activity never simply pops
        // back to the previous screen.
        case KeyEvent.KEYCODE_BACK: {
            showEasySetup();
            result = true;
            break;
        }
        default: {
            result = super.onKeyDown(keyCode, event);
        }
        }

        return result;
    }

    private void showEasySetup() {
        Intent intent = new Intent(this, EasySetup.class);
        startActivity(intent);
        // finish() removes this activity, so returning from EasySetup does not land here again.
        finish();
    }

    private void initViews() {
        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);

        mHintView = (TextView) findViewById(R.id.tv_hint);
        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);

        // The list's child clicks are routed to this activity, which is how onChildClick below
        // receives them.
        getExpandableListView().setOnCreateContextMenuListener(this);
        getExpandableListView().setOnChildClickListener(this);

        Button btnSwitchSearchBar = (Button) findViewById(R.id.btn_switch_search_bar);
        btnSwitchSearchBar.setOnClickListener(this);
        Button searchBtn = (Button) findViewById(R.id.btn_search);
        searchBtn.setOnClickListener(this);

        mRetryButton.setOnClickListener(this);

        RadioButton themeBtn = (RadioButton) findViewById(R.id.rb_theme_category);
        RadioButton widgetBtn = (RadioButton) findViewById(R.id.rb_widget_category);

        // The theme tab starts selected. mShowTheme is set before the listeners are attached, so
        // this setChecked call does not go through onCheckedChanged.
        mShowTheme = true;
        themeBtn.setChecked(true);
        themeBtn.setOnCheckedChangeListener(this);
        widgetBtn.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Toggles the search bar, and the button label follows the bar's state: "done" while the
        // bar is shown, "search" while it is hidden.
        case R.id.btn_switch_search_bar: {
            View searchBar = findViewById(R.id.ll_search_bar);
            if (searchBar.getVisibility() == View.GONE) {
                searchBar.setVisibility(View.VISIBLE);
                ((Button) v).setText(R.string.done);
            } else {
                searchBar.setVisibility(View.GONE);
                ((Button) v).setText(R.string.search);
            }
            break;
        }
        // Retry always re-requests the category list of the currently selected type, including
        // after a failed sub-category load, and shows the loading hint at once.
        case R.id.btn_retry: {
            showLoadingHint();
            if (mShowTheme) {
                SessionManager.getCategory(0, AHomeClient.TYPE_THEME);
            } else {
                SessionManager.getCategory(0, AHomeClient.TYPE_WIDGET);
            }
            break;
        }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.rb_theme_category: {
            // Unchecking the other button fires this listener again with isChecked false, and that
            // call does nothing, so the two buttons cannot recurse into each other.
            if (isChecked) {
                mShowTheme = true;
                RadioButton widgetBtn = (RadioButton) findViewById(R.id.rb_widget_category);
                widgetBtn.setChecked(false);

                // A new adapter is installed for the chosen type; the data it reads stays in the
                // fields, so switching tabs loses nothing already fetched.
                ThemeAdapter adapter = new ThemeAdapter();
                setListAdapter(adapter);

                // The network is asked only while this type's list is empty. Otherwise the cached
                // list is shown straight away.
                if (mThemeCategories.categories.isEmpty()) {
                    SessionManager.getCategory(-1, AHomeClient.TYPE_THEME);
                } else {
                    showListView();
                }
            }
            break;
        }
        case R.id.rb_widget_category: {
            if (isChecked) {
                mShowTheme = false;
                RadioButton themeBtn = (RadioButton) findViewById(R.id.rb_theme_category);
                themeBtn.setChecked(false);

                WidgetAdapter adapter = new WidgetAdapter();
                setListAdapter(adapter);

                if (mWidgetCategories.categories.isEmpty()) {
                    SessionManager.getCategory(-1, AHomeClient.TYPE_WIDGET);
                } else {
                    showListView();
                }
            }
            break;
        }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_LOADING_WIDGET_SUB_CATEGORY:
        case DIALOG_LOADING_THEME_SUB_CATEGORY: {
            String message = getString(R.string.loading);
            // This activity is passed in as the listener, so cancelling the dialog ends up in
            // onProgressDialogCancel with the same id.
            dialog = DialogUtil.createIndeterminateProgressDialog(this, id, message, true, this);
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }

    @Override
    public void onWarningDialogOK(int id) {
        // nop
    }

    @Override
    public void onWarningDialogCancel(int id) {
        // nop
    }

    @Override
    public void onProgressDialogCancel(int id) {
        switch (id) {
        case DIALOG_LOADING_WIDGET_SUB_CATEGORY:
        case DIALOG_LOADING_THEME_SUB_CATEGORY: {
            // Drops the pending request for this listener, then collapses the list so the group
            // that started the load is no longer shown open.
            AHomeClient client = SessionManager.getClient();
            client.cancel(this);

            onCloseExpandedMenu();
            break;
        }
        }
    }

    /**
     * Works from the last getGroupView arguments stored in the fields. The returned view is
     * ignored, and reinstalling the same adapter makes the list rebuild from it, which clears its
     * expanded groups.
     */
    private void onCloseExpandedMenu() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        adapter.getGroupView(groupPosition, false, convertView, parent);
        setListAdapter(adapter);
    }

    /**
     * Adapter for the theme tab. Groups are mThemeCategories entries in list order, and children
     * are the SubCategories stored for that Category.
     */
    public final class ThemeAdapter extends BaseExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Category cat = mThemeCategories.categories.get(groupPosition);
            SubCategories subCats = mThemeSubCategories.get(cat);
            return subCats.subCategories.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs the group into the high 16 bits and the child into the low bits. For group 2,
            // child 5 this gives 131072 | 5 = 131077. Ids stay distinct while childPosition is
            // below 65536.
            return groupPosition << 16 | childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_item_category, parent, false);
            } else {
                view = convertView;
            }

            SubCategory subCat = (SubCategory) getChild(groupPosition, childPosition);
            TextView tv = (TextView) view;
            // The SubCategory is stored as the view's tag; onChildClick reads it back from the
            // clicked view to pass to ItemCatalog.
            tv.setTag(subCat);
            tv.setText(String.format("%s (%d)", subCat.name, subCat.childCount));
            // Only the last child of the last group gets the rounded bottom, closing the whole
            // block of rows; every other child row uses the middle piece.
            if (groupPosition == mThemeCategories.categories.size() - 1 && isLastChild) {
                tv.setBackgroundResource(R.drawable.btn_high_bottom);
            } else {
                tv.setBackgroundResource(R.drawable.btn_high_middle);
            }
            tv
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            getResources().getDrawable(R.drawable.btn_arrow),
                            null);
            // The larger left inset indents child rows under their group.
            tv.setPadding(40, 10, 30, 10);
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            Category cat = mThemeCategories.categories.get(groupPosition);
            SubCategories subCats = mThemeSubCategories.get(cat);
            // Returns 0 until the sub-categories for this group have been fetched, so an unfetched
            // group expands to nothing until the response arrives.
            return subCats == null ? 0 : subCats.subCategories.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mThemeCategories.categories.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mThemeCategories.categories.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            // Recorded for onCloseExpandedMenu. Because the list calls this for every visible
            // group, the stored values belong to whichever group was drawn last.
            DownloadCategory.this.groupPosition = groupPosition;
            DownloadCategory.this.convertView = convertView;
            DownloadCategory.this.parent = parent;

            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_item_category, parent, false);
            } else {
                view = convertView;
            }

            Category category = (Category) getGroup(groupPosition);

            SubCategories subCats = mThemeSubCategories.get(category);
            boolean hasSubCat = false;
            if (subCats != null && !subCats.subCategories.isEmpty()) {
                hasSubCat = true;
            }
            TextView tv = (TextView) view;
            // Picks the rounded-corner piece by position. With three groups, row 0 gets the top
            // piece, row 1 the middle, and row 2 the bottom when collapsed. An expanded last group
            // with children uses the middle piece, since its last child draws the bottom. A single
            // collapsed group gets the piece with both ends rounded.
            if (groupPosition == 0) {
                if (isExpanded && hasSubCat) {
                    tv.setBackgroundResource(R.drawable.btn_high_top);
                } else {
                    if (mThemeCategories.categories.size() == 1) {
                        tv.setBackgroundResource(R.drawable.btn_high_top_bottom);
                    } else {
                        tv.setBackgroundResource(R.drawable.btn_high_top);
                    }
                }
            } else if (groupPosition == mThemeCategories.categories.size() - 1) {
                if (isExpanded && hasSubCat) {
                    tv.setBackgroundResource(R.drawable.btn_high_middle);
                } else {
                    tv.setBackgroundResource(R.drawable.btn_high_bottom);
                }
            } else {
                tv.setBackgroundResource(R.drawable.btn_high_middle);
            }
            // The arrow points down while the group is expanded and sideways otherwise, whether or
            // not children were loaded.
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
                    isExpanded ? R.drawable.btn_down_arrow : R.drawable.btn_arrow), null);
            tv.setText(String.format("%s (%d)", category.name, category.childCount));
            tv.setPadding(15, 0, 15, 0);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Index 0 of mCenterArea is the panel that holds the hint text, progress bar and retry button;
     * hasRetry decides whether the retry button is offered.
     */
    private void showHint(String error, boolean hasRetry) {
        mHintView.setText(error);
        mProgressBar.setVisibility(View.GONE);
        mRetryButton.setVisibility(hasRetry ? View.VISIBLE : View.GONE);
        mCenterArea.setDisplayedChild(0);
    }

    private void showLoadingHint() {
        mHintView.setText(R.string.loading);
        mProgressBar.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(0);
    }

    /**
     * Switches mCenterArea to index 1, the list.
     */
    private void showListView() {
        mProgressBar.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(1);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        super.onGroupExpand(groupPosition);
        // Requests sub-categories only on a group's first expansion for the current type. The map
        // key is the Category object, so the lookup depends on Category's equals and hashCode.
        if (mShowTheme) {
            Category category = mThemeCategories.categories.get(groupPosition);
            if (!mThemeSubCategories.containsKey(category)) {
                SessionManager.getSubCategory(-1, AHomeClient.TYPE_THEME, category);
            }
        } else {
            Category category = mWidgetCategories.categories.get(groupPosition);
            if (!mWidgetSubCategories.containsKey(category)) {
                SessionManager
                        .getSubCategory(-1, AHomeClient.TYPE_WIDGET, category);
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        // The category comes from the current tab's list at the clicked group position. The
        // sub-category comes from the tag that getChildView set on the row.
        super.onChildClick(parent, v, groupPosition, childPosition, id);
        Intent intent = new Intent(this, ItemCatalog.class);
        intent.putExtra(ItemCatalog.EXTRA_SUB_CATEGORY, (Serializable) v.getTag());
        intent.putExtra(ItemCatalog.EXTRA_CATEGORY,
                mShowTheme ? mThemeCategories.categories.get(groupPosition)
                        : mWidgetCategories.categories.get(groupPosition));
        startActivity(intent);
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void clientDidStart(AHomeClient client, int op) {
        // Category loads show the inline loading hint, while sub-category loads show a modal
        // dialog, so the list stays on screen behind it.
        switch (op) {
        // load categories
        case AHomeClient.OP_GET_CATEGORY: {
            showLoadingHint();
            break;
        }
        // load sub categories
        case AHomeClient.OP_GET_SUB_CATEGORY: {
            if (mShowTheme) {
                showDialog(DIALOG_LOADING_THEME_SUB_CATEGORY);
            } else {
                showDialog(DIALOG_LOADING_WIDGET_SUB_CATEGORY);
            }
            break;
        }
        }
    }

    @Override
    public void clientDidFailWithError(AHomeClient client, int op, int statusCode, String error) {
        switch (op) {
        // load categories
        case AHomeClient.OP_GET_CATEGORY: {
            // The failure hint names the currently selected type and offers retry, which
            // re-requests that type's categories.
            if (mShowTheme) {
                showHint(getString(R.string.warning_fail_to_get_theme_category), true);
            } else {
                showHint(getString(R.string.warning_fail_to_get_widget_category), true);
            }
            break;
        }
        // load sub categories
        case AHomeClient.OP_GET_SUB_CATEGORY: {
            // Ends the load as a cancel does, then offers the retry as a failed category load does.
            removeDialog(mShowTheme ? DIALOG_LOADING_THEME_SUB_CATEGORY : DIALOG_LOADING_WIDGET_SUB_CATEGORY);
            onCloseExpandedMenu();
            showHint(getString(mShowTheme ? R.string.warning_fail_to_get_theme_category
                    : R.string.warning_fail_to_get_widget_category), true);
            break;
        }
        }
    }

    @Override
    public void clientDidRequireAuthentication(AHomeClient client) {
        // Authentication requests are not handled here. They are shown as a connection failure
        // with a retry button. A sub-category load's dialog is closed first.
        removeDialog(mShowTheme ? DIALOG_LOADING_THEME_SUB_CATEGORY : DIALOG_LOADING_WIDGET_SUB_CATEGORY);
        showHint(getString(R.string.warning_failed_to_connect_server), true);
    }

    @Override
    public void clientDidGetCategory(AHomeClient client, Categories categories) {
        // A result is accepted only if it matches the selected tab. A list that arrives after the
        // user switched tabs is dropped, and the empty check in onCheckedChanged fetches it again
        // on the next switch back.
        if (mShowTheme && categories.type == AHomeClient.TYPE_THEME) {
            mThemeCategories = categories;

            // Update views
            BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) getExpandableListAdapter();
            // The installed adapter reads mThemeCategories directly, so replacing the field and
            // notifying is enough to redraw.
            adapter.notifyDataSetChanged();

            showListView();
        } else if (!mShowTheme && categories.type == AHomeClient.TYPE_WIDGET) {
            mWidgetCategories = categories;

            BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) getExpandableListAdapter();
            adapter.notifyDataSetChanged();

            showListView();
        }
    }

    @Override
    public void clientDidGetSubCategory(AHomeClient client, Category parent,
            SubCategories subCategories) {
        // The response is stored under the type selected now, not checked against the request.
        // removeDialog rather than dismiss makes onCreateDialog build a fresh dialog for the next
        // load.
        if (mShowTheme) {
            removeDialog(DIALOG_LOADING_THEME_SUB_CATEGORY);
            mThemeSubCategories.put(parent, subCategories);
        } else {
            removeDialog(DIALOG_LOADING_WIDGET_SUB_CATEGORY);
            mWidgetSubCategories.put(parent, subCategories);
        }
        // Notifying makes getChildrenCount see the new entry, so the already expanded group now
        // shows its children.
        BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) getExpandableListAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clientDidLogin(AHomeClient client) {
        // After a login, SessionManager is asked to repeat the last operation, so the request that
        // needed the login completes without user action.
        SessionManager.restartLastOp();
    }

    @Override
    public void clientDidRegistered(AHomeClient client) {
    }

    @Override
    public void clientDidPurchaseItems(AHomeClient client, PurchaseResult result) {
    }

    @Override
    public void clientDidGetProfile(AHomeClient client, UserProfile userProfile) {
    }

    @Override
    public void clientDidGetPurchasableItems(AHomeClient client, PurchasableItems items) {
    }

    @Override
    public void clientDidGetPersonality(AHomeClient client, Personality personality) {
    }

    /**
     * Mirror of ThemeAdapter that reads mWidgetCategories and mWidgetSubCategories instead. Row
     * styling, ids and the stored getGroupView arguments behave the same way.
     */
    public final class WidgetAdapter extends BaseExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Category cat = mWidgetCategories.categories.get(groupPosition);
            SubCategories subCats = mWidgetSubCategories.get(cat);
            return subCats.subCategories.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Same packing as the theme adapter: the group goes in the high 16 bits and the child
            // in the low 16.
            return groupPosition << 16 | childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_item_category, parent, false);
            } else {
                view = convertView;
            }

            SubCategory subCat = (SubCategory) getChild(groupPosition, childPosition);
            TextView tv = (TextView) view;
            // The tag carries the SubCategory to onChildClick, as in the theme adapter.
            tv.setTag(subCat);
            tv.setText(String.format("%s (%d)", subCat.name, subCat.childCount));
            if (groupPosition == mWidgetCategories.categories.size() - 1 && isLastChild) {
                tv.setBackgroundResource(R.drawable.btn_high_bottom);
            } else {
                tv.setBackgroundResource(R.drawable.btn_high_middle);
            }
            tv
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            getResources().getDrawable(R.drawable.btn_arrow),
                            null);
            tv.setPadding(40, 10, 30, 10);
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            Category cat = mWidgetCategories.categories.get(groupPosition);
            SubCategories subCats = mWidgetSubCategories.get(cat);
            // Returns 0 until this widget category's sub-categories arrive through
            // clientDidGetSubCategory.
            return subCats == null ? 0 : subCats.subCategories.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mWidgetCategories.categories.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mWidgetCategories.categories.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            // Shares the activity fields with ThemeAdapter, so onCloseExpandedMenu replays
            // whichever adapter drew a group last.
            DownloadCategory.this.groupPosition = groupPosition;
            DownloadCategory.this.convertView = convertView;
            DownloadCategory.this.parent = parent;

            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_item_category, parent, false);
            } else {
                view = convertView;
            }

            Category category = (Category) getGroup(groupPosition);

            SubCategories subCats = mWidgetSubCategories.get(category);
            boolean hasSubCat = false;
            if (subCats != null && !subCats.subCategories.isEmpty()) {
                hasSubCat = true;
            }
            TextView tv = (TextView) view;
            // Same background choice as the theme adapter, using the widget list's size to find
            // the last group.
            if (groupPosition == 0) {
                if (isExpanded && hasSubCat) {
                    tv.setBackgroundResource(R.drawable.btn_high_top);
                } else {
                    if (mWidgetCategories.categories.size() == 1) {
                        tv.setBackgroundResource(R.drawable.btn_high_top_bottom);
                    } else {
                        tv.setBackgroundResource(R.drawable.btn_high_top);
                    }
                }
            } else if (groupPosition == mWidgetCategories.categories.size() - 1) {
                if (isExpanded && hasSubCat) {
                    tv.setBackgroundResource(R.drawable.btn_high_middle);
                } else {
                    tv.setBackgroundResource(R.drawable.btn_high_bottom);
                }
            } else {
                tv.setBackgroundResource(R.drawable.btn_high_middle);
            }
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
                    isExpanded ? R.drawable.btn_down_arrow : R.drawable.btn_arrow), null);
            tv.setText(String.format("%s (%d)", category.name, category.childCount));
            tv.setPadding(15, 0, 15, 0);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
