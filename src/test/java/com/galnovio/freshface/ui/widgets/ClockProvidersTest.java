package com.galnovio.freshface.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.galnovio.freshface.ui.widgets.analogclock.ACDBUtil;
import com.galnovio.freshface.ui.widgets.digitalclock.Config;
import com.galnovio.freshface.ui.widgets.digitalclock.DCDBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClockProvidersTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Databases an older version left behind get the columns added since. */
	@Test
	public void upgradesOldDatabases() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("digitalclock.db"), null);
		db.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY, instance_id INTEGER, _24_hours INTEGER, color INTEGER, country_name TEXT, city_name TEXT)");
		db.execSQL("INSERT INTO config VALUES (3, 7, 1, 0, 'Europe', 'Paris')");
		db.setVersion(1);
		db.close();
		db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("analogclock.db"), null);
		db.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY, instance_id INTEGER, country_name TEXT, city_name TEXT, show_date_label INTEGER, show_time_zone_label INTEGER)");
		db.execSQL("INSERT INTO config VALUES (4, 7, 'Asia', 'Tokyo', 1, 0)");
		db.setVersion(1);
		db.close();

		Config dc = DCDBUtil.getConfig(ctx, 7);
		assertTrue(dc.use24Hours);
		assertEquals(0xffffffff, dc.textColor);
		assertFalse(dc.squareStyle);
		assertNull(dc.timeZoneId);
		com.galnovio.freshface.ui.widgets.analogclock.Config ac = ACDBUtil.getConfig(ctx, 7);
		assertEquals("Tokyo", ac.cityName);
		assertTrue(ac.showDateLabel);
		assertNull(ac.timeZoneId);
	}

	/** Rows restored with their own _id keep it; insertAll tells when a row was refused. */
	@Test
	public void insertAllKeepsIdsAndCountsRows() {
		ContentValues a = row(10, 1);
		ContentValues b = row(11, 2);
		assertTrue(DCDBUtil.insertAll(ctx, new ContentValues[] { a, b }));
		assertEquals(11, DCDBUtil.getConfig(ctx, 2).id);
		assertEquals("Europe/Oslo", DCDBUtil.getConfig(ctx, 2).timeZoneId);

		// _id 11 is taken: one of two rows goes in
		assertFalse(DCDBUtil.insertAll(ctx, new ContentValues[] { row(11, 3), row(12, 4) }));
		assertNull(DCDBUtil.getConfig(ctx, 3));
		assertEquals(12, DCDBUtil.getConfig(ctx, 4).id);

		assertTrue(DCDBUtil.deleteAll(ctx));
		assertNull(DCDBUtil.getConfig(ctx, 4));
	}

	private static ContentValues row(int id, int instanceId) {
		Config c = new Config();
		c.id = id;
		c.instanceId = instanceId;
		c.timeZoneId = "Europe/Oslo";
		ContentValues cv = new ContentValues();
		c.onAddToDatabase(cv);
		return cv;
	}
}
