/*
 * Tests of the analog clock widget on the home workspace. The clock's stored config starts in the
 * device zone, its minute hand follows the time-tick broadcast, and a click opens settings for
 * that instance only. Settings save when the activity closes and reload only the edited clock, and
 * they finish at once without a valid instance. Each test first sets SystemClock's time, and the
 * instrumented package makes the clocks read it. Helpers render a clock into a bitmap and sample
 * either a top-centre pixel or the point where the minute hand should be.
 */
package com.galnovio.freshface.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.Widget;
import com.galnovio.freshface.ui.widgets.analogclock.ACDBUtil;
import com.galnovio.freshface.ui.widgets.analogclock.AnalogClockSettings;
import com.galnovio.freshface.ui.widgets.analogclock.AnalogClockView;
import com.galnovio.freshface.ui.widgets.analogclock.Config;
import com.galnovio.freshface.ui.widgets.digitalclock.DigitalClockSettings;
import com.galnovio.freshface.ui.widgets.util.TimeZonePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
// the clocks read System.currentTimeMillis(): instrumented, they read the test's clock
@org.robolectric.annotation.Config(instrumentedPackages = "com.galnovio.freshface.ui.widgets")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalogClockTest {
	/**
	 * Colour the minute hand is expected to be drawn in; the hand position checks compare against
	 * it.
	 */
	static final int MINUTE_HAND = 0xFFB02020;

	/** The clocks' time: 2030-03-05 15:07 UTC, moved on by the tests. */
	private long mNow = 1898953620000L;

	@Before
	public void setTime() {
		// Runs before each test, so every test starts from the same minute whatever the previous
		// one advanced.
		SystemClock.setCurrentTimeMillis(mNow);
	}

	@Test
	public void clockShowsItsZoneFollowsTicksAndOpensItsSettings() throws Exception {
		AHome home = HomeTestSupport.startHome("<favorites><favorite type=\"widget\" subType=\"analog_clock\" screen=\"2\" x=\"0\" y=\"0\" spanX=\"2\" spanY=\"2\"/></favorites>");
		AnalogClockView clock = HomeTestSupport.findWidget(home, AnalogClockView.class);
		// The widget's id is the instance_id that keys the clock's row in its config database.
		int id = ((Widget) clock.getTag()).id;
		Config config = ACDBUtil.getConfig(home, id);
		assertEquals(TimeZone.getDefault().getID(), config.timeZoneId);

		assertEquals(MINUTE_HAND, minuteHandPixel(clock, TimeZone.getDefault(), mNow));

		// Twenty minutes on turns the hand 120 degrees; the tick broadcast makes the clock redraw,
		// and idling lets its receiver run.
		mNow += 20 * 60000;
		SystemClock.setCurrentTimeMillis(mNow);
		home.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		HomeTestSupport.idle();
		assertEquals(MINUTE_HAND, minuteHandPixel(clock, TimeZone.getDefault(), mNow));

		clock.performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(AnalogClockSettings.class.getName(), next.getComponent().getClassName());
		// Settings are launched for this one instance through the instance_id extra.
		assertEquals(id, next.getIntExtra("instance_id", -1));
	}

	@Test
	public void settingsSaveOnCloseAndReloadOnlyThatClock() throws Exception {
		AHome home = HomeTestSupport.startHome("<favorites>"
				+ "<favorite type=\"widget\" subType=\"analog_clock\" screen=\"2\" x=\"0\" y=\"0\" spanX=\"2\" spanY=\"2\"/>"
				+ "<favorite type=\"widget\" subType=\"analog_clock\" screen=\"2\" x=\"2\" y=\"0\" spanX=\"2\" spanY=\"2\"/></favorites>");
		List<AnalogClockView> clocks = new ArrayList<AnalogClockView>();
		// Clocks are collected in workspace order and then child order, and the first is used as
		// a.
		for (int s = 0; s < home.getWorkspace().getChildCount(); s++) {
			ViewGroup screen = (ViewGroup) home.getWorkspace().getChildAt(s);
			for (int i = 0; i < screen.getChildCount(); i++) {
				if (screen.getChildAt(i) instanceof AnalogClockView) clocks.add((AnalogClockView) screen.getChildAt(i));
			}
		}
		AnalogClockView a = clocks.get(0), b = clocks.get(1);
		// b's row changes without a broadcast: b must not pick it up when a reloads
		Config bConfig = ACDBUtil.getConfig(home, ((Widget) b.getTag()).id);
		bConfig.showDateLabel = true;
		ACDBUtil.saveConfig(home, bConfig);
		// Baselines are taken before a's settings change; b's saved date label is not drawn yet
		// because b has not reloaded.
		int aTop = topPixel(a), bTop = topPixel(b);

		a.performClick();
		ActivityController<AnalogClockSettings> controller =
				Robolectric.buildActivity(AnalogClockSettings.class, shadowOf(home).getNextStartedActivity()).setup();
		AnalogClockSettings settings = controller.get();
		click(settings, "pref.show.date.label");
		click(settings, "pref.time.zone");
		// The zone picker is started for a result, and its result is handed back to the settings
		// by hand.
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		TimeZonePicker picker = Robolectric.buildActivity(TimeZonePicker.class, pick).setup().get();
		TimeZonePickerTest.choose(picker, "Asia", "Kathmandu");
		shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Asia/Kathmandu", settings.findPreference("pref.time.zone").getSummary().toString());
		// The summary already shows the new zone, yet the row still holds the default: nothing is
		// written until settings close.
		assertEquals(TimeZone.getDefault().getID(), ACDBUtil.getConfig(home, ((Widget) a.getTag()).id).timeZoneId);

		// Closing the settings saves the row and reloads clock a; idling lets that posted work
		// finish.
		controller.pause().stop().destroy();
		HomeTestSupport.idle();
		Config saved = ACDBUtil.getConfig(home, ((Widget) a.getTag()).id);
		assertEquals("Asia/Kathmandu", saved.timeZoneId);
		assertEquals("Kathmandu", saved.cityName);
		assertTrue(saved.showDateLabel);
		// The hand is checked against Kathmandu's local minute, whose UTC offset includes 45
		// minutes, so a missed reload would point it elsewhere.
		assertEquals(MINUTE_HAND, minuteHandPixel(a, TimeZone.getTimeZone("Asia/Kathmandu"), mNow));
		assertNotEquals(aTop, topPixel(a));
		// b's top pixel is unchanged although its row gained a date label, proving only the edited
		// clock reloaded.
		assertEquals(bTop, topPixel(b));
	}

	@Test
	public void settingsEndWithoutAnInstanceOrItsRow() {
		// With no instance_id extra, and then with id 99 that has no row, both clock settings
		// activities finish immediately.
		assertTrue(Robolectric.buildActivity(AnalogClockSettings.class, new Intent()).setup().get().isFinishing());
		Intent noRow = new Intent().putExtra("instance_id", 99);
		assertTrue(Robolectric.buildActivity(AnalogClockSettings.class, noRow).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(DigitalClockSettings.class, new Intent()).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(DigitalClockSettings.class, noRow).setup().get().isFinishing());
	}

	/** Taps the preference's row in the settings list. */
	static void click(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by identity with the Preference object the activity returns, then
			// clicked through the list like a tap.
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
	}

	static int topPixel(View clock) {
		Bitmap bm = Bitmap.createBitmap(clock.getWidth(), clock.getHeight(), Bitmap.Config.ARGB_8888);
		clock.draw(new Canvas(bm));
		// Samples 3 px below the top edge at the horizontal centre, used only to compare a clock
		// before and after a change.
		return bm.getPixel(clock.getWidth() / 2, 3);
	}

	/** The pixel 45 px out from the centre along where the minute hand should point now. */
	static int minuteHandPixel(AnalogClockView clock, TimeZone tz, long time) {
		Bitmap bm = Bitmap.createBitmap(clock.getWidth(), clock.getHeight(), Bitmap.Config.ARGB_8888);
		clock.draw(new Canvas(bm));
		Calendar now = Calendar.getInstance(tz);
		now.setTimeInMillis(time);
		// Six degrees per minute: minute 7 gives 42 degrees, measured clockwise from 12 o'clock.
		double angle = Math.toRadians(now.get(Calendar.MINUTE) * 6);
		// The 45-px radius shrinks on clocks narrower than 146 px and never grows: a 120-px clock
		// gives 0.82, about 37 px.
		float scale = Math.min(1f, Math.min(clock.getWidth(), clock.getHeight()) / 146f);
		int x = (int) (clock.getWidth() / 2 + Math.sin(angle) * 45 * scale);
		// y subtracts the cosine because screen y grows downward while angle 0 points up.
		int y = (int) (clock.getHeight() / 2 - Math.cos(angle) * 45 * scale);
		return bm.getPixel(x, y);
	}
}
