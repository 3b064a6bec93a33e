/*
 * Shows one clock widget instance as a time line, an AM/PM line and a date line, all drawn from a
 * per-instance configuration read through DCDBUtil. Inflation finds the child views and loads the
 * themed backgrounds. Attaching to a window registers a receiver for minute ticks, time changes
 * and a reload action, then loads or creates the configuration and fills in the text.
 * setInstanceId must run before attachment, because the id picks both the stored configuration and
 * the reload broadcasts this view answers. Clicks open the settings activity for the same id, and
 * detachment unregisters the receiver.
 */
package com.galnovio.freshface.ui.widgets.digitalclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.api.MultiInstanceSupport;
import com.galnovio.freshface.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DigitalClockView extends RelativeLayout implements MultiInstanceSupport {

    static final String KEY_HEIGHT = "height";
    static final String KEY_WIDTH = "width";
    /**
     * Extra name used twice: for the instance id put on the settings intent, and for the id read
     * from a reload broadcast.
     */
    static final String KEY_INSTANCE_ID = "instance_id";

    /**
     * A broadcast with this action whose KEY_INSTANCE_ID extra equals mId makes the view re-read
     * its configuration before redrawing.
     */
    static final String BROADCAST_RELOAD_DIGITAL_CLOCK = "com.galnovio.freshface.broadcast.RELOAD_DIGITAL_CLOCK";
    static final String BROADCAST_CHANGE_WIDGET_SIZE = "com.galnovio.freshface.broadcast.CHNAGE_WIDGET_SIZE";

    /**
     * Set by updateThemeIcons. Portrait and landscape come from the same theme name with a
     * different flag. The square image replaces both when the configuration asks for square style,
     * and mInnerBg goes on mInnerLayout.
     */
    private Drawable mPortraitBg;
    private Drawable mLandscapeBg;
    private Drawable mInnerBg;
    private Drawable mSquareBg;

    private LinearLayout mInnerLayout;

    private TextView mTimeView;
    private TextView mAmPmView;
    private TextView mDateView;

    private Config mConfig;

    /**
     * Copied from mCalendar on each reload. mMonth is 1-based (January is 1) because
     * Calendar.MONTH counts from 0.
     */
    private int mMinutes;
    private int mHour;
    private int mSecond;
    /**
     * Instance id set through setInstanceId; it stays 0 until that call.
     */
    private int mId;

    private int mYear;
    private int mMonth;
    private int mDay;

    public DigitalClockView(Context context) {
        this(context, null);
    }

    public DigitalClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears each drawable's callback before dropping it, so a drawable that is no longer shown
     * keeps no reference back to this view.
     */
    private void releaseThemeIcons() {
        if (mPortraitBg != null) {
            mPortraitBg.setCallback(null);
            mPortraitBg = null;
        }

        if (mLandscapeBg != null) {
            mLandscapeBg.setCallback(null);
            mLandscapeBg = null;
        }

        if (mSquareBg != null) {
            mSquareBg.setCallback(null);
            mSquareBg = null;
        }

        if (mInnerBg != null) {
            mInnerBg.setCallback(null);
            mInnerBg = null;
        }
    }

    /**
     * Called from onFinishInflate, while mConfig is normally still null, so portrait or landscape
     * is chosen here. The square image is applied later in onAttachedToWindow. Orientation is
     * checked only at load time.
     */
    private void updateThemeIcons() {
        Context ctx = getContext();

        // release for update new theme icons
        releaseThemeIcons();

        mPortraitBg = Utilities.loadThemeNinePatch(ctx, "widget_digital_clock_bg", true, R.drawable.widget_digital_clock_bg);
        mLandscapeBg = Utilities.loadThemeNinePatch(ctx, "widget_digital_clock_bg", false, R.drawable.widget_digital_clock_bg);
        mSquareBg = Utilities.loadThemeNinePatch(ctx, "widget_square_digital_clock_bg", R.drawable.widget_square_digital_clock_bg);
        mInnerBg = Utilities.loadThemeNinePatch(ctx, "widget_digital_clock_inner", R.drawable.widget_digital_clock_inner_dither);

        if (mConfig != null && mConfig.squareStyle) {
            setBackgroundDrawable(mSquareBg);
        } else {
            setBackgroundDrawable(Utilities.isPortrait(ctx)? mPortraitBg : mLandscapeBg);
        }
        mInnerLayout.setBackgroundDrawable(mInnerBg);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every later method assumes these four children exist in the inflated layout.
        mInnerLayout = (LinearLayout) findViewById(R.id.ll_inner);
        mTimeView = (TextView) findViewById(R.id.tv_time);
        mDateView = (TextView) findViewById(R.id.tv_date);
        mAmPmView = (TextView) findViewById(R.id.tv_am_pm);

        // One listener serves the container and each text view, so a tap anywhere opens settings
        // for this instance. mId is read at click time, so an id set after inflation is still
        // used.
        OnClickListener l = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getContext(), DigitalClockSettings.class);
                it.putExtra(KEY_INSTANCE_ID, mId);
                getContext().startActivity(it);
            }
        };

        setOnClickListener(l);
        mTimeView.setOnClickListener(l);
        mDateView.setOnClickListener(l);
        mAmPmView.setOnClickListener(l);

        updateThemeIcons();
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);

        mTimeView.setOnLongClickListener(l);
        mDateView.setOnLongClickListener(l);
        mAmPmView.setOnLongClickListener(l);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);

        mTimeView.setTag(tag);
        mDateView.setTag(tag);
        mAmPmView.setTag(tag);
    }

    /**
     * The work is posted so view updates run on this view's thread. A reload action whose id
     * differs from mId (a missing extra reads as -1) is ignored. The other actions in the filter,
     * minute tick and time change, only refresh the text.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BROADCAST_RELOAD_DIGITAL_CLOCK)) {
                int id = intent.getIntExtra(KEY_INSTANCE_ID, -1);
                if (id == mId) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // The configuration is re-read first so the refresh shows the settings
                            // just saved.
                            loadOrCreateConfig();
                            reloadDigitalClock();
                        }
                    });
                }
            } else {
                post(new Runnable() {
                    public void run() {
                        reloadDigitalClock();
                    }
                });
            }
        }

    };
    /**
     * Prevents a second registration if the view is attached again, and prevents unregistering a
     * receiver that was never registered.
     */
    private boolean mBroadcastRegistered = false;
    /**
     * Set after the first load, so a later re-attach keeps the current configuration instead of
     * reading storage again.
     */
    private boolean mDataLoaded = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!mBroadcastRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(BROADCAST_RELOAD_DIGITAL_CLOCK);
            getContext().registerReceiver(mBroadcastReceiver, filter);
            mBroadcastRegistered = true;
        }

        if (!mDataLoaded || mConfig == null) {
            loadOrCreateConfig();
            // Square style is applied here because updateThemeIcons ran at inflation, before any
            // configuration existed.
            if (mConfig != null && mConfig.squareStyle) {
                setBackgroundDrawable(mSquareBg);
            }
            reloadDigitalClock();
            mDataLoaded = true;
        }
    }

    /**
     * A missing stored configuration, or one without a time zone id, is deleted and replaced by a
     * default built from the device time zone, which is then inserted. In both branches the
     * calendar and the date formatter switch to the chosen zone, so reloadDigitalClock shows that
     * zone's time.
     */
    private void loadOrCreateConfig() {
        Context ctx = getContext();
        mConfig = DCDBUtil.getConfig(ctx, mId);
        if (!validateConfig(mConfig)) {
            DCDBUtil.deleteConfig(ctx, mId);

            mConfig = new Config();
            mConfig.instanceId = mId;
            TimeZone tz = TimeZone.getDefault();
            mCalendar.setTimeZone(tz);
            mFormatter.setTimeZone(tz);

            String tzId = tz.getID();
            mConfig.timeZoneId = tzId;
            // Only the first slash splits. "America/New_York" gives country "America" and city
            // "New York". "UTC" becomes the city alone. "America/Argentina/Buenos_Aires" gives
            // city "Argentina/Buenos Aires".
            int index = tzId.indexOf('/');
            if (index == -1) {
                mConfig.cityName = tzId;
            } else {
                mConfig.countryName = tzId.substring(0, index);
                mConfig.cityName = tzId.substring(index+1).replace('_', ' ');
            }
            DCDBUtil.insertConfig(ctx, mConfig);
        } else {
            // An id the runtime does not recognise yields GMT, as TimeZone.getTimeZone does.
            TimeZone tz = TimeZone.getTimeZone(mConfig.timeZoneId);
            mCalendar.setTimeZone(tz);
            mFormatter.setTimeZone(tz);
        }
        postInvalidate();
    }

    /**
     * A configuration is usable only if it exists and names a time zone.
     */
    private boolean validateConfig(Config config) {
        if (config == null) {
            return false;
        }
        return !TextUtils.isEmpty(config.timeZoneId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mBroadcastRegistered) {
            getContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastRegistered = false;
        }
    }

    /**
     * Shared by two methods: loadOrCreateConfig sets their zone and reloadDigitalClock reads them.
     * Both start in the default zone.
     */
    private Calendar mCalendar = GregorianCalendar.getInstance();
    private SimpleDateFormat mFormatter = new SimpleDateFormat("EEE, MMM dd, yyyy");

    /**
     * Needs mConfig to be non-null, which onAttachedToWindow and the reload path ensure by loading
     * first. Time and date come from the same instant, now, so the two lines agree.
     */
    private void reloadDigitalClock() {
        long now = System.currentTimeMillis();
        mCalendar.setTimeInMillis(now);

        mMinutes = mCalendar.get(Calendar.MINUTE);
        mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        mSecond = mCalendar.get(Calendar.SECOND);

        mYear = mCalendar.get(Calendar.YEAR);
        mMonth = mCalendar.get(Calendar.MONTH) + 1;
        mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

        mTimeView.setTextColor(mConfig.textColor);
        mAmPmView.setTextColor(mConfig.textColor);
        mDateView.setTextColor(mConfig.textColor);

        if (mConfig.use24Hours) {
            // 24-hour mode: 9:05 shows as "09:05", and the AM/PM line is emptied.
            mTimeView.setText(String.format("%02d:%02d", mHour, mMinutes));
            mAmPmView.setText("");
        } else {
            boolean bAm = false;
            if (mHour < 12) {
                bAm = true;
            }

            // 12-hour mode: hour 0 shows 12 AM, 1–11 stay AM, 12 stays 12 PM, and 13–23 subtract
            // 12. For example, 15:07 becomes "03:07" with PM.
            int h = bAm ? (mHour<1 ? 12 : mHour) : (mHour>12 ? mHour-12 : mHour);
            mTimeView.setText(String.format("%02d:%02d", h, mMinutes));
            mAmPmView.setText(bAm? R.string.am : R.string.pm);
        }

        // Formatted with the "EEE, MMM dd, yyyy" pattern in the default locale, then followed by
        // the city name when one is set.
        String text = mFormatter.format(now);
        if (!TextUtils.isEmpty(mConfig.cityName)) {
            text = text + ", " + mConfig.cityName;
        }
        mDateView.setText(text);
    }

    @Override
    public void setInstanceId(int instanceId) {
        mId = instanceId;
    }

}
