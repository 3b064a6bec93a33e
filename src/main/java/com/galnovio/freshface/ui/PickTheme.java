/*
 * Builds one radio button per theme id from 21 to 40 and lets the user choose a theme, which
 * selectTheme stores in the shared Constants.SETUP.theme and shows as a screenshot. Checking a
 * button makes it the only checked child of the list and records the theme; focusing one only
 * swaps the screenshot. Next opens ThemePreview, Cancel returns to EasySetup, and the back key
 * goes to PickWidgets, each finishing this activity.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;

/**
 * To pick theme models.
 */
public class PickTheme extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        View.OnFocusChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_pick_theme);

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            pickWidgets();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    private void initViews() {
        final String[] names = getResources().getStringArray(R.array.widget_theme_name_array);
        final LinearLayout themes = (LinearLayout) findViewById(R.id.ll_themes);
        // Ids 21 through 40 inclusive give twenty buttons. Each id indexes the name array here and
        // the screenshot array in selectTheme, so both need at least 41 entries.
        final int firstTheme = 21;
        final int lastTheme = 40;
        for (int id = firstTheme; id < (lastTheme + 1); id++) {
            final boolean first = (id == firstTheme);
            final boolean last = (id == lastTheme);
            RadioButton rb = new RadioButton(this);

            rb.setTextSize(16);
            rb.setTextColor(Color.BLACK);
            rb.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            // The first button gets the top background, the last the bottom one, all others the
            // middle one.
            if (first) {
                rb.setBackgroundResource(R.drawable.btn_short_top_transparent);
            } else if (last) {
                rb.setBackgroundResource(R.drawable.btn_short_bottom_transparent);
            } else {
                rb.setBackgroundResource(R.drawable.btn_short_middle_transparent);
            }
            rb.setButtonDrawable(R.drawable.btn_radio);
            rb.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            rb.setText(names[id]);
            // Autoboxed to Integer, which findViewWithTag matches by equals and selectTheme
            // unboxes for comparison.
            rb.setTag(id);

            if (!EasySetup.isThemeInstalled(this, id)) {
                rb.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_need_download), null);
                // Padding values are raw pixels; the right inset is 10 only when no download icon
                // sits at the right edge.
                rb.setPadding(45, 0, 0, 0);
            } else {
                rb.setPadding(45, 0, 10, 0);
            }

            rb.setOnCheckedChangeListener(this);
            rb.setOnFocusChangeListener(this);

            themes.addView(rb);
        }

        // If the saved theme's button starts unchecked, checking it fires onCheckedChanged, which
        // stores the same id again and loads its screenshot; with no match nothing is checked.
        View v = themes.findViewWithTag(Constants.SETUP.theme);
        if (v != null && v instanceof RadioButton) {
            ((RadioButton) v).setChecked(true);
        }

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        Button btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectTheme(((Integer) buttonView.getTag()).intValue(), false);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Focus only swaps the screenshot; no button changes and SETUP.theme stays as it was.
            selectTheme(((Integer) v.getTag()).intValue(), true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                showThemePreview();
                break;

            case R.id.btn_cancel:
                showEasySetup();
                break;

            default:
                break;
        }
    }

    private void showThemePreview() {
        Intent intent = new Intent(this, ThemePreview.class);
        startActivity(intent);
        finish();
    }

    private void showEasySetup() {
        Intent intent = new Intent(this, EasySetup.class);
        startActivity(intent);
        finish();
    }

    private void pickWidgets() {
        Intent intent = new Intent(this, PickWidgets.class);
        startActivity(intent);
        finish();
    }

    /**
     * Loops over every child of the list and casts each to RadioButton, so the list must hold only
     * the buttons from initViews. The Integer tag unboxes for an int comparison: selecting theme
     * 25 leaves only the button tagged 25 checked and stores 25. Unchecked buttons reach
     * onCheckedChanged with isChecked false and are ignored.
     */
    private void selectTheme(int id, boolean fakeSelect) {
        if (!fakeSelect) {
            final LinearLayout themes = (LinearLayout) findViewById(R.id.ll_themes);
            final int count = themes.getChildCount();
            RadioButton rb;
            for (int i = 0; i < count; i++) {
                rb = (RadioButton) themes.getChildAt(i);
                rb.setChecked(((Integer) rb.getTag()) == id);
            }

            Constants.SETUP.theme = id;
        }
        
        final ImageView iv = (ImageView) findViewById(R.id.iv_preview);

        // The theme id is the index into the screenshot array; the array is recycled at once after
        // the read.
        final TypedArray ids = getResources().obtainTypedArray(R.array.widget_theme_screenshot_id_array); 
        final int screenshotId = ids.getResourceId(id, 0);
        ids.recycle();
        iv.setImageResource(screenshotId);
    }

}
