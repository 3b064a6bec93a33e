/*
 * Lets the user pick one of six preset schemes, each a radio button tagged with a scheme constant,
 * and writes the choice into the shared Constants.SETUP object. Checking a button runs
 * selectScheme, which leaves that button alone checked, fills SETUP's scheme, usage model, theme
 * and widget list through configureScheme, and swaps the preview image. Focusing a button only
 * swaps the preview. Next opens ThemePreview, while Cancel and the back key return to EasySetup,
 * and each exit finishes this activity.
 */
package com.galnovio.freshface.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;

/**
 * To config and pick themes and widgets from a scheme list, the
 * scheme contains all necessary information to achieve a commonly usage
 * scenario.
 */
public class PickFromList extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        View.OnFocusChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content, or the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pick_from_list);

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default back handling is replaced by the
        // jump to EasySetup.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showEasySetup();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Tags each scheme button with its scheme constant, which the listeners and selectScheme read
     * back as an Integer, and listens for both checking and focus on it. The six blocks differ
     * only in view id, scheme and theme, so a new scheme needs a block here, one in selectScheme
     * and a case in configureScheme.
     */
    private void initViews() {
        RadioButton rbMovieBuff = (RadioButton) findViewById(R.id.rb_architecture);
        rbMovieBuff.setTag(Integer.valueOf(Constants.SCHEME_MOVIE_BUFF));
        rbMovieBuff.setOnCheckedChangeListener(this);
        rbMovieBuff.setOnFocusChangeListener(this);
        if (!EasySetup.isThemeInstalled(this, Constants.THEME_MOVIE_BUFF)) {
            // Places the download icon in the right-hand slot at its intrinsic size when EasySetup
            // reports that theme as not installed.
            rbMovieBuff.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_need_download), null);
        }

        RadioButton rbMusician = (RadioButton) findViewById(R.id.rb_cherry_blossoms);
        rbMusician.setTag(Integer.valueOf(Constants.SCHEME_MUSICIAN));
        rbMusician.setOnCheckedChangeListener(this);
        rbMusician.setOnFocusChangeListener(this);
        if (!EasySetup.isThemeInstalled(this, Constants.THEME_MUSICIAN)) {
            rbMusician.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_need_download), null);
        }

        RadioButton rbNewsJunkie = (RadioButton) findViewById(R.id.rb_craftsman);
        rbNewsJunkie.setTag(Integer.valueOf(Constants.SCHEME_NEWS_JUNKIE));
        rbNewsJunkie.setOnCheckedChangeListener(this);
        rbNewsJunkie.setOnFocusChangeListener(this);
        if (!EasySetup.isThemeInstalled(this, Constants.THEME_NEWS_JUNKIE)) {
            rbNewsJunkie.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_need_download), null);
        }

        RadioButton rbRunner = (RadioButton) findViewById(R.id.rb_pop_art);
        rbRunner.setTag(Integer.valueOf(Constants.SCHEME_RUNNER));
        rbRunner.setOnCheckedChangeListener(this);
        rbRunner.setOnFocusChangeListener(this);
        if (!EasySetup.isThemeInstalled(this, Constants.THEME_RUNNER)) {
            rbRunner.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_need_download), null);
        }

        RadioButton rbSports = (RadioButton) findViewById(R.id.rb_pop_sports);
        rbSports.setTag(Integer.valueOf(Constants.SCHEME_SPORTS));
        rbSports.setOnCheckedChangeListener(this);
        rbSports.setOnFocusChangeListener(this);
        if (!EasySetup.isThemeInstalled(this, Constants.THEME_SPORTS)) {
            rbSports.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_need_download), null);
        }

        RadioButton rbTraveler = (RadioButton) findViewById(R.id.rb_tropical);
        rbTraveler.setTag(Integer.valueOf(Constants.SCHEME_TRAVELER));
        rbTraveler.setOnCheckedChangeListener(this);
        rbTraveler.setOnFocusChangeListener(this);
        if (!EasySetup.isThemeInstalled(this, Constants.THEME_TRAVELER)) {
            rbTraveler.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_need_download), null);
        }

        final LinearLayout schemes = (LinearLayout) findViewById(R.id.ll_schemes);
        // Restores the earlier choice by finding the child whose tag equals SETUP.scheme. If that
        // button starts unchecked, checking it fires onCheckedChanged, so configureScheme runs
        // again and resets SETUP.usageModel to USAGE_MODEL_DONT_CARE and the theme and widgets to
        // the scheme's preset. With no match nothing is checked.
        View v = schemes.findViewWithTag(Constants.SETUP.scheme);
        if (v != null && v instanceof RadioButton) {
            ((RadioButton) v).setChecked(true);
        }

        // Cancel and Next share this activity as listener; onClick tells them apart by view id.
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        Button btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a newly checked button matters; the unchecking that selectScheme causes on the
        // other buttons arrives here with isChecked false and is ignored.
        if (isChecked) {
            int scheme = (Integer) buttonView.getTag();
            selectScheme(scheme, false);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus only previews: selectScheme is told to fake the selection, so no button changes
        // and SETUP keeps its values.
        if (hasFocus) {
            int scheme = (Integer) v.getTag();
            selectScheme(scheme, true);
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

    /**
     * With fakeSelect false, checks exactly one button by hand and writes the preset; with
     * fakeSelect true, only the preview changes. CompoundButton fires no listener when set to its
     * current state, so this cannot recurse. Example: checking the button tagged SCHEME_RUNNER
     * unchecks the other five, stores THEME_RUNNER with two widgets, then shows preview entry
     * SCHEME_RUNNER.
     */
    private void selectScheme(int scheme, boolean fakeSelect) {
        if (!fakeSelect) {
            RadioButton rbMovieBuff = (RadioButton) findViewById(R.id.rb_architecture);
            rbMovieBuff.setChecked(((Integer) rbMovieBuff.getTag()).intValue() == scheme);

            RadioButton rbMusician = (RadioButton) findViewById(R.id.rb_cherry_blossoms);
            rbMusician.setChecked(((Integer) rbMusician.getTag()).intValue() == scheme);

            RadioButton rbNewsJunkie = (RadioButton) findViewById(R.id.rb_craftsman);
            rbNewsJunkie.setChecked(((Integer) rbNewsJunkie.getTag()).intValue() == scheme);

            RadioButton rbRunner = (RadioButton) findViewById(R.id.rb_pop_art);
            rbRunner.setChecked(((Integer) rbRunner.getTag()).intValue() == scheme);

            RadioButton rbSports = (RadioButton) findViewById(R.id.rb_pop_sports);
            rbSports.setChecked(((Integer) rbSports.getTag()).intValue() == scheme);

            RadioButton rbTraveler = (RadioButton) findViewById(R.id.rb_tropical);
            rbTraveler.setChecked(((Integer) rbTraveler.getTag()).intValue() == scheme);

            configureScheme(scheme);
        }

        // The scheme value is used directly as an index into the preview array, so each scheme
        // constant must be a position in it; 0 is the result for a position holding no resource.
        // The TypedArray is recycled right after the read and must not be touched again.
        final TypedArray ids = getResources().obtainTypedArray(R.array.scheme_preview_id_array); 
        int previewId = ids.getResourceId(scheme, 0);
        ids.recycle();
        ImageView iv = (ImageView) findViewById(R.id.iv_preview);
        iv.setImageResource(previewId);
    }

    private void showEasySetup() {
        Intent intent = new Intent(this, EasySetup.class);
        startActivity(intent);
        finish();
    }

    private void showThemePreview() {
        Intent intent = new Intent(this, ThemePreview.class);
        startActivity(intent);
        finish();
    }

    /**
     * Writes the chosen scheme's preset into SETUP. Scheme and usage model are set before the
     * switch, so an unmatched scheme still changes those two while keeping the earlier theme and
     * widgets.
     */
    private void configureScheme(int scheme) {
        Constants.SETUP.scheme = scheme;
        Constants.SETUP.usageModel = Constants.USAGE_MODEL_DONT_CARE;
        switch (scheme) {
            case Constants.SCHEME_MOVIE_BUFF:
                Constants.SETUP.theme = Constants.THEME_MOVIE_BUFF;
                // Each case builds a new array, so no two calls share one widget array.
                Constants.SETUP.widgets = new int[] { Constants.WIDGET_ANALOG_TIME, Constants.WIDGET_MUSIC,
                        Constants.WIDGET_ESPN, Constants.WIDGET_WEATHER };
                break;
            case Constants.SCHEME_MUSICIAN:
                Constants.SETUP.theme = Constants.THEME_MUSICIAN;
                Constants.SETUP.widgets = new int[] { Constants.WIDGET_ANALOG_TIME, Constants.WIDGET_MUSIC,
                        Constants.WIDGET_WEATHER };
                break;
            case Constants.SCHEME_NEWS_JUNKIE:
                Constants.SETUP.theme = Constants.THEME_NEWS_JUNKIE;
                Constants.SETUP.widgets = new int[] { Constants.WIDGET_ANALOG_TIME, Constants.WIDGET_WEATHER,
                        Constants.WIDGET_SHOWTIMES };
                break;
            case Constants.SCHEME_RUNNER:
                Constants.SETUP.theme = Constants.THEME_RUNNER;
                Constants.SETUP.widgets = new int[] { Constants.WIDGET_ANALOG_TIME, Constants.WIDGET_WEATHER };
                break;
            case Constants.SCHEME_SPORTS:
                Constants.SETUP.theme = Constants.THEME_SPORTS;
                Constants.SETUP.widgets = new int[] { Constants.WIDGET_ANALOG_TIME, Constants.WIDGET_WEATHER };
                break;
            case Constants.SCHEME_TRAVELER:
                Constants.SETUP.theme = Constants.THEME_TRAVELER;
                Constants.SETUP.widgets = new int[] { Constants.WIDGET_ANALOG_TIME, Constants.WIDGET_WEATHER,
                        Constants.WIDGET_RSS_READER, Constants.WIDGET_QUICK_TWEET };
                break;
            default:
                break;
        }
    }

}
