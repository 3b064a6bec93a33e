/*
 * Runs a setup screen where the user ticks widget themes, reserving a layout slot for each tick
 * and saving the current selection into the shared setup state. initViews builds one checkbox per
 * selectable tag and re-ticks any saved ones, and onCheckedChanged does the slot reservation,
 * trying screens 2, 1 and 3 in that order. Each successful placement is kept in mLayoutInfos so
 * unticking can free the same cells. WidgetLayoutUtil is initialised before any box is ticked and
 * destroyed in onDestroy. Back returns to the usage-model step, Next goes to theme picking, and
 * Cancel goes to easy setup.
 */
package com.galnovio.freshface.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.Utilities;
import com.galnovio.freshface.utils.WidgetLayoutUtil;

import java.util.HashMap;
import java.util.Map;

public class PickWidgets extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

    /**
     * Maps a widget tag to where it was placed. An entry exists only while that box is checked and
     * its placement succeeded, and unchecking reads it to free exactly those cells.
     */
    private Map<Integer, LayoutInfo> mLayoutInfos;

    private ImageView mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pick_widgets);

        mLayoutInfos = new HashMap<Integer, LayoutInfo>();
        // Must run before initViews, because re-checking saved widgets there calls placeWidget
        // through onCheckedChanged.
        WidgetLayoutUtil.init(Constants.SETUP.usageModel);

        initViews();
    }

    @Override
    protected void onDestroy() {
        WidgetLayoutUtil.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        // Back is consumed here and leads to the previous setup step, not the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            pickUsageModel();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    private void initViews() {
        mPreview = (ImageView)findViewById(R.id.iv_preview);

        String[] themeNames = getResources().getStringArray(R.array.widget_theme_name_array);
        final LinearLayout widgets = (LinearLayout)findViewById(R.id.ll_widgets);
        for (int tag : Constants.SELECTABLE_WIDGETS) {
            // When SELECTABLE_WIDGETS has one element, both flags are true and the top background
            // wins.
            boolean isTop = (tag == Constants.SELECTABLE_WIDGETS[0]);
            boolean isBottom = (tag == Constants.SELECTABLE_WIDGETS[Constants.SELECTABLE_WIDGETS.length - 1]);

            CheckBox cb = new CheckBox(this);
            cb.setTextSize(16);
            cb.setTextColor(Color.BLACK);
            cb.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            if (isTop) {
                cb.setBackgroundResource(R.drawable.btn_short_top);
            } else if (isBottom) {
                cb.setBackgroundResource(R.drawable.btn_short_bottom);
            } else {
                cb.setBackgroundResource(R.drawable.btn_short_middle);
            }
            cb.setButtonDrawable(R.drawable.btn_check);
            cb.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cb.setPadding(45, 0, 0, 0);
            // The tag is also an index into the theme name array here and into the screenshot
            // array in updateUIForWidget, so those arrays must cover every selectable tag.
            cb.setText(themeNames[tag]);
            cb.setTag(tag);
            cb.setOnCheckedChangeListener(this);
            cb.setOnFocusChangeListener(this);
            widgets.addView(cb);
        }

        // Each setChecked(true) fires onCheckedChanged, so saved widgets are placed again. One
        // that no longer fits is unchecked with a toast and dropped from the saved list.
        if (Constants.SETUP.widgets != null) {
            for (int tag : Constants.SETUP.widgets) {
                View view = widgets.findViewWithTag(tag);
                if (view != null && view instanceof CheckBox) {
                    ((CheckBox)view).setChecked(true);
                }
            }
        }
        // Checking then unchecking an unselected first box runs both listener branches. The net
        // effect is that the preview shows its screenshot, while its slot is reserved and then
        // freed again.
        final CheckBox first = (CheckBox)widgets.findViewWithTag(Constants.SELECTABLE_WIDGETS[0]);
        if (first != null && !first.isChecked()) {
            first.setChecked(true);
            first.setChecked(false);
        }

        Button cancel = (Button)findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(this);
        Button next = (Button)findViewById(R.id.btn_next);
        next.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // mark layout
            updateUIForWidget((Integer)buttonView.getTag());

            int tag = (Integer)buttonView.getTag();
            final LayoutInfo layoutInfo = new LayoutInfo();
            // Screens are tried in the order 2, 1, 3. The first successful call fills mCellXY and
            // mSpanXY and fixes mScreen.
            if (WidgetLayoutUtil.placeWidget(2, tag,
                    layoutInfo.mCellXY, layoutInfo.mSpanXY)) {
                layoutInfo.mScreen = 2;
            } else if (WidgetLayoutUtil.placeWidget(1, tag,
                    layoutInfo.mCellXY, layoutInfo.mSpanXY)) {
                layoutInfo.mScreen = 1;
            } else if (WidgetLayoutUtil.placeWidget(3, tag,
                    layoutInfo.mCellXY, layoutInfo.mSpanXY)) {
                layoutInfo.mScreen = 3;
            }
            // mScreen still holds its initial -1 only when no screen had room.
            if (layoutInfo.mScreen == -1) {
                // error
                Utilities.makeText(this,
                        getString(R.string.warning_cannot_select_more_widgets),
                        Toast.LENGTH_SHORT).show();
                // This re-enters the unchecked branch, where remove finds no entry, so no cells
                // are marked vacant, and the saved list is recomputed without this tag.
                buttonView.setChecked(false);
            } else {
                mLayoutInfos.put(tag, layoutInfo);
                Constants.SETUP.widgets = getSelectedWidgets();
            }
        } else {
            // mark layout
            Integer tag = (Integer)buttonView.getTag();
            // A null result means this tag was never placed, for example after a failed placement,
            // so there is nothing to free.
            LayoutInfo layoutInfo = mLayoutInfos.remove(tag);
            if (layoutInfo != null) {
                WidgetLayoutUtil.markVacant(layoutInfo.mScreen,
                        layoutInfo.mCellXY[0], layoutInfo.mCellXY[1],
                        layoutInfo.mSpanXY[0], layoutInfo.mSpanXY[1]);
            }
            Constants.SETUP.widgets = getSelectedWidgets();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Moving focus across the list updates the preview without changing the selection.
            updateUIForWidget((Integer)v.getTag());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_next:
            pickTheme();
            break;

        case R.id.btn_cancel:
            showEasySetup();
            break;
        }
    }

    private void updateUIForWidget(int tag) {
        TypedArray ids = getResources().obtainTypedArray(R.array.widget_theme_screenshot_id_array);
        // An index outside the array or a non-resource entry yields 0.
        int id = ids.getResourceId(tag, 0);
        ids.recycle();

        mPreview.setImageResource(id);
        mPreview.invalidate();
    }

    private void pickUsageModel() {
        Intent intent = new Intent(this, PickUsageModel.class);
        startActivity(intent);
        finish();
    }

    private void pickTheme() {
        Intent intent = new Intent(this, PickTheme.class);
        startActivity(intent);
        finish();
    }

    private void showEasySetup() {
        Intent intent = new Intent(this, EasySetup.class);
        startActivity(intent);
        finish();
    }

    /**
     * Collects the tags of checked children in layout order. With four children and tags 1 and 3
     * checked, ids becomes [1, 3, 0, 0] and count is 2, so [1, 3] is returned.
     */
    private int[] getSelectedWidgets() {
        LinearLayout ll = (LinearLayout)findViewById(R.id.ll_widgets);
        final int childCount = ll.getChildCount();
        int[] ids = new int[childCount];
        int count = 0;
        for (int i = 0; i < childCount; i++) {
            final CheckBox cb = (CheckBox)ll.getChildAt(i);
            if (cb != null && cb.isChecked()) {
                ids[count++] = (Integer)cb.getTag();
            }
        }

        final int[] ret;
        // With nothing checked, the method returns null rather than an empty array.
        if (count == 0) {
            ret = null;
        } else if (count == ids.length) {
            ret = ids;
        } else {
            ret = new int[count];
            System.arraycopy(ids, 0, ret, 0, count);
        }
        return ret;
    }

    /**
     * Holds one widget placement. mScreen stays -1 until placeWidget succeeds, and the two arrays
     * are filled in place by that call.
     */
    private static final class LayoutInfo {

        int mScreen = -1;
        int[] mCellXY = new int[2];
        int[] mSpanXY = new int[2];
    }
}
