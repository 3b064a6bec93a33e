package com.galnovio.freshface.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.galnovio.freshface.ui.widgets.util.TimeZonePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeZonePickerTest {
	@Test
	public void picksZoneByArea() {
		TimeZonePicker picker = Robolectric.buildActivity(TimeZonePicker.class).setup().get();
		choose(picker, "Europe", "Paris");

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		TimeZone tz = (TimeZone) shadowOf(picker).getResultIntent().getSerializableExtra("time_zone");
		assertEquals("Europe/Paris", tz.getID());
	}

	/** Taps the zone row whose name starts with city under the area's row. */
	static void choose(TimeZonePicker picker, String area, String city) {
		ExpandableListAdapter adapter = picker.getExpandableListAdapter();
		int group = -1;
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			TextView tv = (TextView) adapter.getGroupView(g, false, null, null);
			if (tv.getText().toString().equals(area)) group = g;
		}
		int child = -1;
		for (int c = 0; c < adapter.getChildrenCount(group); c++) {
			TextView tv = (TextView) adapter.getChildView(group, c, false, null, null);
			if (tv.getText().toString().startsWith(city + " ")) child = c;
		}
		picker.onChildClick(picker.getExpandableListView(), null, group, child, 0);
	}
}
