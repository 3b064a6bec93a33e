/*
 * Checks that DigitalClockSettings hands the choice of zone to TimeZonePicker and stores the
 * result. A Config for instance 3 is inserted first and the settings are started with that
 * instance_id. The picker is then built from the intent the settings launched for a result, and
 * choose() taps a row. The picker's result intent is fed back to the settings by hand with
 * receiveResult before the saved Config is read.
 */
package com.galnovio.freshface.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.galnovio.freshface.ui.widgets.digitalclock.Config;
import com.galnovio.freshface.ui.widgets.digitalclock.DCDBUtil;
import com.galnovio.freshface.ui.widgets.digitalclock.DigitalClockSettings;
import com.galnovio.freshface.ui.widgets.util.TimeZonePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TimeZonePickerTest {
	@Test
	public void digitalClockSettingsTakeTheZonePickedByArea() {
		Config config = new Config();
		config.instanceId = 3;
		config.timeZoneId = "Europe/Oslo";
		DCDBUtil.insertConfig(RuntimeEnvironment.getApplication(), config);
		ActivityController<DigitalClockSettings> controller = Robolectric.buildActivity(DigitalClockSettings.class,
				new Intent().putExtra("instance_id", 3)).setup();
		DigitalClockSettings settings = controller.get();
		AnalogClockTest.click(settings, "pref.time.zone");
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		TimeZonePicker picker = Robolectric.buildActivity(TimeZonePicker.class, pick).setup().get();

		ExpandableListAdapter adapter = picker.getExpandableListAdapter();
		// Groups are areas in the adapter's order, and the first one must be Africa.
		assertEquals("Africa", ((TextView) adapter.getGroupView(0, false, null, null)).getText().toString());
		choose(picker, "America", "New York");
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The summary shows the zone with a space, while the stored id checked below keeps the
		// underscore, so the shown and saved forms differ.
		assertEquals("America/New York", settings.findPreference("pref.time.zone").getSummary().toString());

		// Config is written only when the settings activity is torn down, so the database is read
		// after destroy.
		controller.pause().stop().destroy();
		Config saved = DCDBUtil.getConfig(settings, 3);
		assertEquals("America/New_York", saved.timeZoneId);
		assertEquals("New York", saved.cityName);
	}

	/** Taps the zone row whose name starts with city under the area's row. */
	static void choose(TimeZonePicker picker, String area, String city) {
		ExpandableListAdapter adapter = picker.getExpandableListAdapter();
		// group and child stay -1 when nothing matches, and because the loops never break, the
		// last matching row wins.
		int group = -1;
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			TextView tv = (TextView) adapter.getGroupView(g, false, null, null);
			if (tv.getText().toString().equals(area)) group = g;
		}
		int child = -1;
		for (int c = 0; c < adapter.getChildrenCount(group); c++) {
			TextView tv = (TextView) adapter.getChildView(group, c, false, null, null);
			// A row's text must start with the city followed by a space, so rows hold more text
			// after the city name.
			if (tv.getText().toString().startsWith(city + " ")) child = c;
		}
		// onChildClick is called directly with a null view, so the picker's handling must work
		// from the group and child positions alone.
		picker.onChildClick(picker.getExpandableListView(), null, group, child, 0);
	}
}
