/*
 * Drives digital clock widgets placed on the home screen from favourites XML, with the wall clock
 * pinned before each test so every time and date text is predictable. The first test places a wide
 * clock (4x1) and a square clock (2x2), then checks each one's layout orientation and shown texts,
 * and checks that tapping the time opens DigitalClockSettings for that instance. The second test
 * works through the settings activity and checks that the clock re-reads its saved Config once
 * that activity is destroyed. assertShows is the shared check of the time, AM/PM, date line and
 * time colour.
 */
package com.galnovio.freshface.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.Widget;
import com.galnovio.freshface.ui.views.ColorClickWheel;
import com.galnovio.freshface.ui.widgets.digitalclock.Config;
import com.galnovio.freshface.ui.widgets.digitalclock.DCDBUtil;
import com.galnovio.freshface.ui.widgets.digitalclock.DigitalClockSettings;
import com.galnovio.freshface.ui.widgets.digitalclock.DigitalClockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
// the clocks read System.currentTimeMillis(): instrumented, they read the test's clock
@org.robolectric.annotation.Config(instrumentedPackages = "com.galnovio.freshface.ui.widgets")
public class DigitalClockTest {
	/**
	 * Four cells wide and one tall on screen 2, which gives the horizontal inner layout asserted
	 * below, while the 2x2 entry on screen 3 gives the vertical one.
	 */
	private static final String WIDE = "<favorite type=\"widget\" subType=\"digital_clock\" screen=\"2\" x=\"0\" y=\"0\" spanX=\"4\" spanY=\"1\"/>";
	private long mNow;

	@Before
	public void setTime() {
		// Calendar.set leaves the milliseconds untouched but zeroes the seconds, so the minute
		// shown is exactly 07; the SystemClock call makes the clocks' reads of
		// System.currentTimeMillis() return mNow.
		Calendar cal = Calendar.getInstance();
		cal.set(2030, Calendar.MARCH, 5, 15, 7, 0);
		mNow = cal.getTimeInMillis();
		SystemClock.setCurrentTimeMillis(mNow);
	}

	@Test
	public void wideAndSquareClocksShowTimeDateCityAndOpenTheirSettings() throws Exception {
		AHome home = HomeTestSupport.startHome("<favorites>" + WIDE
				+ "<favorite type=\"widget\" subType=\"digital_clock\" screen=\"3\" x=\"0\" y=\"0\" spanX=\"2\" spanY=\"2\"/></favorites>");
		DigitalClockView wide = HomeTestSupport.findWidget(home, DigitalClockView.class);
		Config config = DCDBUtil.getConfig(home, ((Widget) wide.getTag()).id);
		// The date line is the formatted day plus the configured city, so the expected text comes
		// from the stored Config; 15:07 in 12-hour mode shows as 03:07 with PM.
		String date = new SimpleDateFormat("EEE, MMM dd, yyyy").format(mNow) + ", " + config.cityName;
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) wide.findViewById(R.id.ll_inner)).getOrientation());
		assertShows(wide, "03:07", "PM", date, 0xFF000000);

		DigitalClockView square = null;
		// The square clock sits on another screen, so every workspace screen is scanned for a
		// DigitalClockView other than the wide one; if none is found, square stays null and the
		// next line throws.
		for (int s = 0; s < home.getWorkspace().getChildCount(); s++) {
			android.view.ViewGroup screen = (android.view.ViewGroup) home.getWorkspace().getChildAt(s);
			for (int i = 0; i < screen.getChildCount(); i++) {
				if (screen.getChildAt(i) instanceof DigitalClockView && screen.getChildAt(i) != wide) square = (DigitalClockView) screen.getChildAt(i);
			}
		}
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) square.findViewById(R.id.ll_inner)).getOrientation());
		assertShows(square, "03:07", "PM", date, 0xFF000000);

		// Tapping the time starts the settings, and the instance_id extra must carry this widget's
		// id so the settings edit its row; -1 is only the default when the extra is missing.
		square.findViewById(R.id.tv_time).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(DigitalClockSettings.class.getName(), next.getComponent().getClassName());
		assertEquals(((Widget) square.getTag()).id, next.getIntExtra("instance_id", -1));
	}

	@Test
	public void settingsReloadTheClockAndSquareStyleSwapsItsLayout() throws Exception {
		AHome home = HomeTestSupport.startHome("<favorites>" + WIDE + "</favorites>");
		DigitalClockView clock = HomeTestSupport.findWidget(home, DigitalClockView.class);
		int id = ((Widget) clock.getTag()).id;
		// The date text is captured before any setting changes so later checks can confirm it is
		// unaffected.
		String date = ((TextView) clock.findViewById(R.id.tv_date)).getText().toString();

		// 24 hours and white text: the same view reloads
		clock.performClick();
		ActivityController<DigitalClockSettings> controller =
				Robolectric.buildActivity(DigitalClockSettings.class, shadowOf(home).getNextStartedActivity()).setup();
		// Both preference keys are toggled through AnalogClockTest.click; idling lets the colour
		// dialog appear before it is fetched as the latest dialog.
		AnalogClockTest.click(controller.get(), "pref.24.hours");
		AnalogClockTest.click(controller.get(), "pref.text.color");
		HomeTestSupport.idle();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// btn_default is pressed first, then a down and an up at the wheel's centre commit the
		// colour, which the later checks expect to be white.
		dialog.findViewById(R.id.btn_default).performClick();
		ColorClickWheel wheel = (ColorClickWheel) dialog.findViewById(R.id.ccw_color);
		float c = wheel.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c, c, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, c, c, 0));
		// Destroying the settings activity triggers the reload, so the checks come only after
		// idling the main looper.
		controller.pause().stop().destroy();
		HomeTestSupport.idle();
		// assertSame shows that the wide clock was refreshed in place rather than replaced;
		// 24-hour mode shows 15:07 with an empty AM/PM text.
		assertSame(clock, HomeTestSupport.findWidget(home, DigitalClockView.class));
		assertShows(clock, "15:07", "", date, 0xFFFFFFFF);

		// square style: AHome shows the clock in the other layout
		clock.performClick();
		controller = Robolectric.buildActivity(DigitalClockSettings.class, shadowOf(home).getNextStartedActivity()).setup();
		AnalogClockTest.click(controller.get(), "pref.square.style");
		controller.pause().stop().destroy();
		HomeTestSupport.idle();
		Config saved = DCDBUtil.getConfig(home, id);
		// Square style changes the widget's shape, so AHome replaces the view with a new instance
		// that has spanY 2 and a vertical inner layout, while both saved flags persist.
		assertEquals(true, saved.use24Hours && saved.squareStyle);
		DigitalClockView square = HomeTestSupport.findWidget(home, DigitalClockView.class);
		assertNotSame(clock, square);
		assertEquals(2, ((Widget) square.getTag()).spanY);
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) square.findViewById(R.id.ll_inner)).getOrientation());
		assertShows(square, "15:07", "", date, 0xFFFFFFFF);
	}

	/**
	 * The colour is compared as a full ARGB int taken from the time text only.
	 */
	private static void assertShows(DigitalClockView clock, String time, String amPm, String date, int color) {
		TextView tv = (TextView) clock.findViewById(R.id.tv_time);
		assertEquals(time, tv.getText().toString());
		assertEquals(color, tv.getCurrentTextColor());
		assertEquals(amPm, ((TextView) clock.findViewById(R.id.tv_am_pm)).getText().toString());
		assertEquals(date, ((TextView) clock.findViewById(R.id.tv_date)).getText().toString());
	}
}
