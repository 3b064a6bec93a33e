/*
 * Draws an analog clock for one widget instance, using themed dial and hand drawables. When
 * attached, it registers for minute ticks, time changes and reload broadcasts. It then loads its
 * Config, or creates and stores a default one, and computes the hand positions and date text in
 * that Config's time zone. onDraw rotates the hands about the centre, shrinks everything when the
 * view is smaller than the dial, and then draws optional label bubbles. A click opens
 * AnalogClockSettings for this instance, and that screen's reload broadcast makes the view reread
 * its Config. The Config is looked up by mId at attach time, so setInstanceId needs to run before
 * then.
 */
package com.galnovio.freshface.ui.widgets.analogclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.freshface.R;
import com.galnovio.freshface.api.MultiInstanceSupport;
import com.galnovio.freshface.ui.ThemeService;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AnalogClockView extends View implements MultiInstanceSupport {
	
    /**
     * Natural dial size in pixels, used both for measuring and as the dial's bounds; the hands use
     * their own intrinsic sizes.
     */
    private static int DIAL_WIDTH = 146;
    private static int DIAL_HEIGHT = 146;

	private static final int PADDING_V = 1;
	private static final int PADDING_H = 5;
	private static final int CORNER_RADIUS = 8;
	/**
	 * Shared with AnalogClockSettings, which sends it with KEY_INSTANCE_ID after saving.
	 */
	static final String BROADCAST_RELOAD_ANALOG_CLOCK = "com.galnovio.freshface.broadcast.RELOAD_ANALOG_CLOCK";
	static final String KEY_INSTANCE_ID = "instance_id";

	private Drawable mDial;
	private Drawable mHourHand;
	private Drawable mMinuteHand;
	/**
	 * Hours of the day including the minute fraction, from 0 up to 24; rotation wraps after 12.
	 */
	private float mHour;
	private float mMinutes;
	private String mDateString;
	/**
	 * Tells onDraw to recompute drawable bounds; set after a size change or a time reload.
	 */
	private boolean mChanged;
	private int mId;
	private Config mConfig;

	private RectF mRect = new RectF();
	private final Handler mHandler = new Handler();
	private boolean mBroadcastRegistered = false;
	/**
	 * Keeps a re-attached view from reloading its Config when one is already loaded.
	 */
	private boolean mDataLoaded = false;

	private Calendar mCalendar = GregorianCalendar.getInstance();
	/**
	 * Its time zone is set in loadOrCreateConfig, so the date follows the configured zone, not the
	 * device zone.
	 */
	private SimpleDateFormat mFormatter = new SimpleDateFormat("EEE, MMM dd");
	private TextPaint mPaint;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reload broadcasts for other instances are ignored. Any other action, a tick or a
			// time change, only recomputes the time below.
			if (intent.getAction().equals(BROADCAST_RELOAD_ANALOG_CLOCK)) {
				int id = intent.getIntExtra(KEY_INSTANCE_ID, -1);
				if (id == mId) {
					AnalogClockView.this.post(new Runnable() {
						public void run() {
							loadOrCreateConfig();
							reloadAnalogClock();
						}
					});
				}
			} else {
				AnalogClockView.this.post(new Runnable() {
					public void run() {
						reloadAnalogClock();
					}
				});
			}
		}
	};

	public AnalogClockView(Context context) {
		this(context, null);
	}

	public AnalogClockView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnalogClockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mPaint = new TextPaint();
		mPaint.setAntiAlias(true);
		// Placeholder size; drawBubbleTextFromTop resets the size from preferences before each
		// label.
		mPaint.setTextSize(13);
	}

	/**
	 * Clearing callbacks stops the old drawables from invalidating this view after they are
	 * replaced.
	 */
	private void releaseThemeIcons() {
		if (mHourHand != null) {
			mHourHand.setCallback(null);
			mHourHand = null;
		}
		if (mMinuteHand != null) {
			mMinuteHand.setCallback(null);
			mMinuteHand = null;
		}
		if (mDial != null) {
			mDial.setCallback(null);
			mDial = null;
		}
	}

	private void updateThemeIcons() {
		Context context = getContext();

		releaseThemeIcons();

		// The drawables are loaded only here, called from onFinishInflate; until they exist,
		// onDraw returns without drawing.
		mHourHand = Utilities.loadThemeDrawable(context, "clock_hour", R.drawable.clock_hour, false, false);
		mMinuteHand = Utilities.loadThemeDrawable(context, "clock_minute", R.drawable.clock_minute, false, false);
		mDial = Utilities.loadThemeDrawable(context, "clock_dial", R.drawable.clock_dial, false, true);

		invalidate();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		OnClickListener l = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AnalogClockSettings.class);
				intent.putExtra(KEY_INSTANCE_ID, mId);
				getContext().startActivity(intent);
			}
		};

		setOnClickListener(l);

		updateThemeIcons();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Register for broadcasts
		if (!mBroadcastRegistered) {
			mBroadcastRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(BROADCAST_RELOAD_ANALOG_CLOCK);
			// Passing mHandler makes onReceive run on that handler's thread, the one that created
			// the view.
			getContext().registerReceiver(mBroadcastReceiver, filter, null, mHandler);
		}

		if (!mDataLoaded || mConfig == null) {
			loadOrCreateConfig();
			reloadAnalogClock();
			mDataLoaded = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mBroadcastRegistered) {
			getContext().unregisterReceiver(mBroadcastReceiver);
			mBroadcastRegistered = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view never grows past the dial size, only shrinks. Example: a 73-pixel width limit
        // and a 200-pixel height give scaleX 0.5 and scaleY 1, so 73x73 is requested. An
        // UNSPECIFIED mode keeps scale 1, giving 146.
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        float scaleX = 1.0f, scaleY = 1.0f;
        if (widthMode != MeasureSpec.UNSPECIFIED) {
        	if (widthSize < DIAL_WIDTH) scaleX = widthSize / (float) DIAL_WIDTH;
        }
        if (heightMode != MeasureSpec.UNSPECIFIED) {
        	if (heightSize < DIAL_HEIGHT) scaleY = heightSize / (float) DIAL_HEIGHT;
        }

        float scale = Math.min(scaleX, scaleY);

        int width = (int) (DIAL_WIDTH * scale);
        int height = (int) (DIAL_HEIGHT * scale);

		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mChanged = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Drawable dial = mDial;
		Drawable hourHand = mHourHand;
		Drawable minuteHand = mMinuteHand;

		if (dial == null || hourHand == null || minuteHand == null) {
			return;
		}

		// The flag is consumed here, so bounds are recomputed once per change, not every frame.
		boolean changed = mChanged;
		if (changed) {
			mChanged = false;
		}

		int availableWidth = getRight() - getLeft();
		int availableHeight = getBottom() - getTop();

		int x = availableWidth / 2;
		int y = availableHeight / 2;

		int w = DIAL_WIDTH;
		int h = DIAL_HEIGHT;
		boolean scaled = false;

		// Scaling is about the centre, so the dial keeps its 146-unit bounds. Example: in a 73x73
		// view the scale is 0.5 and the dial just fills it.
		if (availableWidth < w || availableHeight < h) {
			scaled = true;
			float scale = Math.min((float) availableWidth / (float) w,
					(float) availableHeight / (float) h);
			canvas.save();
			canvas.scale(scale, scale, x, y);
		}

		if (changed) {
			dial.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		}
		dial.draw(canvas);

		canvas.save();
		// Example: at 14:30 mHour is 14.5, which gives 435 degrees, the same as 75, the 2:30
		// position.
		canvas.rotate(mHour / 12.0f * 360.0f, x, y);

		if (changed) {
			w = hourHand.getIntrinsicWidth();
			h = hourHand.getIntrinsicHeight();
			// Each hand image is centred on the dial centre, so it turns about its own image
			// centre.
			hourHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		}

		hourHand.draw(canvas);
		canvas.restore();

		canvas.save();
		canvas.rotate(mMinutes / 60.0f * 360.0f, x, y);
		if (changed) {
			w = minuteHand.getIntrinsicWidth();
			h = minuteHand.getIntrinsicHeight();
			minuteHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		}
		minuteHand.draw(canvas);
		canvas.restore();

		// The scale is undone before the labels, so text is drawn at full size across the whole
		// view.
		if (scaled) {
			canvas.restore();
		}

		if (mConfig.showTimeZoneLabel && !TextUtils.isEmpty(mConfig.cityName)) {
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			int textHeight = (int) (fm.descent - fm.ascent);
			// The zone bubble sits at the bottom edge, with its top one text height plus padding
			// above the bottom; the date bubble starts at 0.
			drawBubbleTextFromTop(canvas, mConfig.cityName, availableWidth, availableHeight, availableHeight - PADDING_V - 1 - textHeight);
		}

		if (!TextUtils.isEmpty(mDateString) && mConfig.showDateLabel) {
			drawBubbleTextFromTop(canvas, mDateString, availableWidth, availableHeight, 0);
		}
	}

	/**
	 * Draws text over a rounded bubble, centred horizontally, starting at pixel row top. Text
	 * wider than the view minus both corner radii is cut with an ellipsis. The bubble extends
	 * PADDING_H past each side of the text and is th + 2 * PADDING_V tall. The baseline is top +
	 * PADDING_V minus the negative ascent.
	 */
	private void drawBubbleTextFromTop(Canvas canvas, String text, int width, int height, int top) {
		mPaint.setTypeface(ThemeService.sDesktopTypeface);
		mPaint.setTextSize(PrefUtil.getDesktopIconLabelFontSize());
		int tw = (int) mPaint.measureText(text);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		int th = (int) (fm.descent - fm.ascent);
		if (tw > width - CORNER_RADIUS * 2) {
			text = TextUtils.ellipsize(text, mPaint, width - CORNER_RADIUS * 2, TextUtils.TruncateAt.END).toString();
			tw = (int) mPaint.measureText(text);
		}

		RectF rect = mRect;
		rect.set((width - tw) / 2 - PADDING_H, top, width - (width - tw) / 2 + PADDING_H, top + PADDING_V * 2 + th);
		mPaint.setColor(PrefUtil.getDesktopIconBubbleColor());
		canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, mPaint);
		mPaint.setColor(PrefUtil.getDesktopIconLabelColor());
		canvas.drawText(text, (width - tw) / 2, top + PADDING_V - fm.ascent, mPaint);
	}

	/**
	 * When the stored Config is null or has no zone id, its rows are deleted and replaced by a
	 * default built from the device zone, with both labels off. Example: "Europe/Paris" gives
	 * country "Europe" and city "Paris", and "UTC" gives city "UTC" with no country. Both branches
	 * set the calendar and formatter zones that reloadAnalogClock uses.
	 */
	private void loadOrCreateConfig() {
		Context context = getContext();
		TimeZone tz;
		mConfig = ACDBUtil.getConfig(context, mId);
		if (!validateConfig(mConfig)) {
			ACDBUtil.deleteConfig(context, mId);

			mConfig = new Config();
			mConfig.instanceId = mId;
			tz = TimeZone.getDefault();
			mCalendar.setTimeZone(tz);
			mFormatter.setTimeZone(tz);

			String id = tz.getID();
			mConfig.timeZoneId = id;
			int index = id.indexOf('/');
			if (index == -1) {
				mConfig.cityName = id;
			} else {
				mConfig.countryName = id.substring(0, index);
				mConfig.cityName = id.substring(index + 1).replace('_', ' ');
			}

			mConfig.showDateLabel = false;
			mConfig.showTimeZoneLabel = false;
			// The new Config keeps id -1, so the provider assigns _id and the in-memory copy still
			// holds -1.
			ACDBUtil.insertConfig(context, mConfig);
		} else {
			tz = TimeZone.getTimeZone(mConfig.timeZoneId);
			mCalendar.setTimeZone(tz);
			mFormatter.setTimeZone(tz);
		}
	}
	
	private boolean validateConfig(Config config) {
		return (config == null) ? false : !TextUtils.isEmpty(config.timeZoneId);
	}

	/**
	 * Update the time of day and date display
	 */
	private void reloadAnalogClock() {
		// Example: 09:45 in the configured zone gives mMinutes 45 and mHour 9.75. Minutes are
		// whole, so the minute hand steps once per tick.
		final long time = System.currentTimeMillis();
		mCalendar.setTimeInMillis(time);

		mMinutes = mCalendar.get(Calendar.MINUTE);
		mHour = mCalendar.get(Calendar.HOUR_OF_DAY) + (mMinutes / 60.0f);
		mDateString = mFormatter.format(time);

		mChanged = true;
		invalidate();
	}

	@Override
	public void setInstanceId(int id) {
		mId = id;
	}
}
