/*
 * Lets the user choose one of five usage models, each a radio button tagged with its constant,
 * stores the choice in the shared Constants.SETUP.usageModel and shows four sample app icons for
 * it. Checking a button runs selectUsageModel, which keeps that button alone checked, records the
 * model and loads the icons from Constants.USAGE_MODEL_SAMPLE_ICONS through loadBubbleTextView;
 * focusing a button only loads the icons. Next goes to PickWidgets, while Cancel and the back key
 * return to EasySetup, each finishing this activity.
 */
package com.galnovio.freshface.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.views.BubbleTextView;

/**
 * To pick usage models.
 */
public class PickUsageModel extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        View.OnFocusChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pick_usage_model);

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default handling is replaced by the jump to
        // EasySetup.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showEasySetup();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Tags each usage-model button with its constant and listens for checking and focus. No icons
     * are loaded here directly; they appear only once a selection reaches selectUsageModel.
     */
    private void initViews() {
        RadioButton rbPhoneCalls = (RadioButton) findViewById(R.id.rb_usage_phone_calls);
        rbPhoneCalls.setTag(Integer.valueOf(Constants.USAGE_MODEL_PHONE_CALLS));
        rbPhoneCalls.setOnCheckedChangeListener(this);
        rbPhoneCalls.setOnFocusChangeListener(this);

        RadioButton rbTextMessaging = (RadioButton) findViewById(R.id.rb_usage_text_messaging);
        rbTextMessaging.setTag(Integer.valueOf(Constants.USAGE_MODEL_TEXT_MESSAGING));
        rbTextMessaging.setOnCheckedChangeListener(this);
        rbTextMessaging.setOnFocusChangeListener(this);

        RadioButton rbWebBrowsing = (RadioButton) findViewById(R.id.rb_usage_web_browsing);
        rbWebBrowsing.setTag(Integer.valueOf(Constants.USAGE_MODEL_WEB_BROWSING));
        rbWebBrowsing.setOnCheckedChangeListener(this);
        rbWebBrowsing.setOnFocusChangeListener(this);

        RadioButton rbEntertainment = (RadioButton) findViewById(R.id.rb_usage_entertainment);
        rbEntertainment.setTag(Integer.valueOf(Constants.USAGE_MODEL_ENTERTAINMENT));
        rbEntertainment.setOnCheckedChangeListener(this);
        rbEntertainment.setOnFocusChangeListener(this);

        RadioButton rbDontCare = (RadioButton) findViewById(R.id.rb_usage_dont_care);
        rbDontCare.setTag(Integer.valueOf(Constants.USAGE_MODEL_DONT_CARE));
        rbDontCare.setOnCheckedChangeListener(this);
        rbDontCare.setOnFocusChangeListener(this);

        final LinearLayout schemes = (LinearLayout) findViewById(R.id.ll_usage_models);
        // Restores the earlier choice by tag. If that button starts unchecked, checking it fires
        // onCheckedChanged and loads its icons; otherwise the icons stay as the layout defines
        // them.
        View v = schemes.findViewWithTag(Constants.SETUP.usageModel);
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
        // Ignores unchecking, including the calls selectUsageModel causes on the other four
        // buttons.
        if (isChecked) {
            selectUsageModel(((Integer) buttonView.getTag()).intValue(), false);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Focus only refreshes the icons; no button changes and SETUP.usageModel stays as it
            // was.
            selectUsageModel(((Integer) v.getTag()).intValue(), true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                pickWidgets();
                break;

            case R.id.btn_cancel:
                showEasySetup();
                break;

            default:
                break;
        }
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
     * With fakeSelect false, leaves just the matching button checked and stores the model; in both
     * cases it refreshes the four icons. usageModel indexes USAGE_MODEL_SAMPLE_ICONS directly, so
     * each model constant must be a position there, and its entry needs at least four rows of
     * package and class name. Row k feeds icon k+1: for USAGE_MODEL_WEB_BROWSING, the third icon
     * comes from row [USAGE_MODEL_WEB_BROWSING][2].
     */
    private void selectUsageModel(int usageModel, boolean fakeSelect) {
        if (!fakeSelect) {
            RadioButton rbPhoneCalls = (RadioButton) findViewById(R.id.rb_usage_phone_calls);
            rbPhoneCalls.setChecked(((Integer) rbPhoneCalls.getTag()).intValue() == usageModel);

            RadioButton rbTextMessaging = (RadioButton) findViewById(R.id.rb_usage_text_messaging);
            rbTextMessaging.setChecked(((Integer) rbTextMessaging.getTag()).intValue() == usageModel);

            RadioButton rbWebBrowsing = (RadioButton) findViewById(R.id.rb_usage_web_browsing);
            rbWebBrowsing.setChecked(((Integer) rbWebBrowsing.getTag()).intValue() == usageModel);

            RadioButton rbEntertainment = (RadioButton) findViewById(R.id.rb_usage_entertainment);
            rbEntertainment.setChecked(((Integer) rbEntertainment.getTag()).intValue() == usageModel);

            RadioButton rbDontCare = (RadioButton) findViewById(R.id.rb_usage_dont_care);
            rbDontCare.setChecked(((Integer) rbDontCare.getTag()).intValue() == usageModel);

            Constants.SETUP.usageModel = usageModel;
        }

        final BubbleTextView btvIcon1 = (BubbleTextView) findViewById(R.id.tv_icon1);
        final BubbleTextView btvIcon2 = (BubbleTextView) findViewById(R.id.tv_icon2);
        final BubbleTextView btvIcon3 = (BubbleTextView) findViewById(R.id.tv_icon3);
        final BubbleTextView btvIcon4 = (BubbleTextView) findViewById(R.id.tv_icon4);

        // One PackageManager serves all four lookups.
        PackageManager pm = getPackageManager();
        loadBubbleTextView(pm, btvIcon1, Constants.USAGE_MODEL_SAMPLE_ICONS[usageModel][0][0],
                Constants.USAGE_MODEL_SAMPLE_ICONS[usageModel][0][1]);
        loadBubbleTextView(pm, btvIcon2, Constants.USAGE_MODEL_SAMPLE_ICONS[usageModel][1][0],
                Constants.USAGE_MODEL_SAMPLE_ICONS[usageModel][1][1]);
        loadBubbleTextView(pm, btvIcon3, Constants.USAGE_MODEL_SAMPLE_ICONS[usageModel][2][0],
                Constants.USAGE_MODEL_SAMPLE_ICONS[usageModel][2][1]);
        loadBubbleTextView(pm, btvIcon4, Constants.USAGE_MODEL_SAMPLE_ICONS[usageModel][3][0],
                Constants.USAGE_MODEL_SAMPLE_ICONS[usageModel][3][1]);
    }

    /**
     * Shows an icon above a label in the bubble view. The package name "live_folder" takes a
     * bundled bookmarks icon and string without any lookup; any other pair is resolved as an
     * activity component whose icon and label come from the package manager.
     */
    private void loadBubbleTextView(PackageManager pm, BubbleTextView btv, String pkg, String klass) {
        try {
            if ("live_folder".equals(pkg)) {
                btv.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.ic_live_folder_all_bookmarks), null, null);
                btv.setText(R.string.live_folder_all_bookmarks);
            } else {
                // Throws NameNotFoundException when no such activity is installed; the catch then
                // leaves the view as it was, so it can keep the icon from an earlier usage model.
                final ActivityInfo info = pm.getActivityInfo(new ComponentName(pkg, klass), 0);
                btv.setCompoundDrawablesWithIntrinsicBounds(null, info.loadIcon(pm), null, null);
                btv.setText(info.loadLabel(pm));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // app not installed: leave the icon as it is
        }
    }

}
