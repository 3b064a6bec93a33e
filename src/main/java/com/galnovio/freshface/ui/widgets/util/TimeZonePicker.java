/*
 * Builds a two-level list of the platform's time-zone ids: one group per area prefix, with one
 * child per id under it, labelled with the place and its raw GMT offset. mZoneIds holds the ids in
 * the same group and child order as the adapter's lists. That lets onChildClick map a tapped
 * position straight back to an id and return that TimeZone to the caller.
 */
package com.galnovio.freshface.ui.widgets.util;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.galnovio.freshface.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Lists the time zones grouped by area ("Europe" opens "Berlin", "Paris", ...). A tap on a zone
 * ends the picker with RESULT_OK and the java.util.TimeZone under "time_zone".
 */
public class TimeZonePicker extends ExpandableListActivity {
	private static final String KEY_TIME_ZONE = "time_zone";

	/**
	 * Ids outside these prefixes, such as "UTC", are never listed.
	 */
	private static final String[] AREAS = { "Africa", "America", "Antarctica", "Arctic", "Asia",
			"Atlantic", "Australia", "Europe", "Indian", "Pacific" };
	private static final String KEY_NAME = "name";

	private final List<List<String>> mZoneIds = new ArrayList<List<String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] ids = TimeZone.getAvailableIDs();
		// Sorting once here keeps each group's children in alphabetical order.
		Arrays.sort(ids);

		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
		for (String area : AREAS) {
			String prefix = area + "/";
			List<String> zoneIds = new ArrayList<String>();
			List<Map<String, String>> zones = new ArrayList<Map<String, String>>();
			for (String id : ids) {
				if (id.startsWith(prefix)) {
					zoneIds.add(id);
					Map<String, String> zone = new HashMap<String, String>();
					// For "America/New_York" the label is "New York  (GMT-05:00)"; deeper ids keep
					// their inner slash, as in "Argentina/Buenos Aires".
					zone.put(KEY_NAME, id.substring(prefix.length()).replace('_', ' ')
							+ "  (" + gmtOffset(TimeZone.getTimeZone(id)) + ")");
					zones.add(zone);
				}
			}
			// An area without ids adds nothing to any of the three lists, so they stay aligned by
			// index.
			if (zoneIds.isEmpty()) {
				continue;
			}
			Map<String, String> group = new HashMap<String, String>();
			group.put(KEY_NAME, area);
			groups.add(group);
			children.add(zones);
			mZoneIds.add(zoneIds);
		}

		setListAdapter(new SimpleExpandableListAdapter(this,
				groups, R.layout.list_item_timezone_area, new String[] { KEY_NAME }, new int[] { R.id.text1 },
				children, R.layout.list_item_timezone, new String[] { KEY_NAME }, new int[] { R.id.text1 }));
	}

	/**
	 * "GMT+05:30" for a raw offset of five and a half hours.
	 */
	private static String gmtOffset(TimeZone tz) {
		// Whole minutes from milliseconds: -12600000 gives -210, so the sign is '-' and the text
		// "GMT-03:30". The sign is read before abs, so /60 and %60 work on a non-negative count.
		int minutes = tz.getRawOffset() / 60000;
		char sign = minutes < 0 ? '-' : '+';
		minutes = Math.abs(minutes);
		return String.format("GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Intent data = new Intent();
		// The positions index mZoneIds exactly as the adapter's groups and children were built.
		data.putExtra(KEY_TIME_ZONE, TimeZone.getTimeZone(mZoneIds.get(groupPosition).get(childPosition)));
		setResult(RESULT_OK, data);
		finish();
		return true;
	}
}
