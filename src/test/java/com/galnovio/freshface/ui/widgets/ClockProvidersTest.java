/*
 * Tests the digital and analog clock config databases through their utility classes. The cases are
 * upgrades from version-1 tables, bulk-insert reporting, and a backup to a directory followed by a
 * restore. An async task reports through a one-slot array, which waitFor polls while driving the
 * main looper. Rows for bulk insert are built through Config.onAddToDatabase, so they carry the
 * columns the provider stores.
 */
package com.galnovio.freshface.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import com.galnovio.freshface.ui.widgets.analogclock.ACDBUtil;
import com.galnovio.freshface.ui.widgets.digitalclock.Config;
import com.galnovio.freshface.ui.widgets.digitalclock.DCDBUtil;
import com.galnovio.freshface.utils.ExportSettingsTask;
import com.galnovio.freshface.utils.ImportSettingsTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClockProvidersTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Databases an older version left behind get the columns added since. */
	@Test
	public void upgradesOldDatabases() {
		// Old tables are written straight to the database files the utilities open, at version 1,
		// so the next open meets the old schema.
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

		// After the upgrade, instance 7 keeps its old values while the added columns get defaults:
		// white text, non-square style and no time zone.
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

	/** insertAll tells when the provider refused a row (here a taken _id). */
	@Test
	public void insertAllCountsTheRowsInserted() {
		assertTrue(DCDBUtil.insertAll(ctx, new ContentValues[] { row(11, 2) }));
		// _id 11 is already taken, so the batch reports false; row 12 still goes in, but no row
		// for instance 3 exists afterwards.
		assertFalse(DCDBUtil.insertAll(ctx, new ContentValues[] { row(11, 3), row(12, 4) }));
		assertNull(DCDBUtil.getConfig(ctx, 3));
		assertEquals(12, DCDBUtil.getConfig(ctx, 4).id);
	}

	/** A backup of the data directory brings both clocks' rows back, each under its own _id. */
	@Test
	public void backupAndRestoreBothClocks() throws Exception {
		Config dc = new Config();
		dc.instanceId = 5;
		dc.squareStyle = true;
		dc.textColor = 0xFF00FF00;
		dc.timeZoneId = "Europe/Oslo";
		DCDBUtil.insertConfig(ctx, dc);
		com.galnovio.freshface.ui.widgets.analogclock.Config ac = new com.galnovio.freshface.ui.widgets.analogclock.Config();
		ac.instanceId = 6;
		ac.showTimeZoneLabel = true;
		ac.timeZoneId = "Asia/Tokyo";
		ACDBUtil.insertConfig(ctx, ac);
		// The _ids assigned on insert are kept to check that the restore puts each row back under
		// its own _id.
		int dcId = DCDBUtil.getConfig(ctx, 5).id, acId = ACDBUtil.getConfig(ctx, 6).id;

		File backup = new File(ctx.getCacheDir(), "backup");
		// Stays null until onPostExecute runs, which is what waitFor polls on.
		final Boolean[] result = new Boolean[1];
		new ExportSettingsTask(ctx, backup) {
			@Override
			protected void onPostExecute(Boolean success) {
				result[0] = success;
			}
		}.execute();
		waitFor(result);

		DCDBUtil.deleteAll(ctx);
		ACDBUtil.deleteAll(ctx);
		// A stray row the import must replace: afterwards instance 0 has no row.
		DCDBUtil.insertConfig(ctx, new Config());
		result[0] = null;
		new ImportSettingsTask(ctx, backup) {
			@Override
			protected void onPostExecute(Boolean success) {
				result[0] = success;
				// The super call keeps the import task's own post-execute work.
				super.onPostExecute(success);
			}
		}.execute();
		waitFor(result);
		assertTrue(result[0]);

		Config restored = DCDBUtil.getConfig(ctx, 5);
		assertEquals(dcId, restored.id);
		assertTrue(restored.squareStyle);
		assertEquals(0xFF00FF00, restored.textColor);
		assertEquals("Europe/Oslo", restored.timeZoneId);
		assertNull(DCDBUtil.getConfig(ctx, 0));
		com.galnovio.freshface.ui.widgets.analogclock.Config acRestored = ACDBUtil.getConfig(ctx, 6);
		assertEquals(acId, acRestored.id);
		assertTrue(acRestored.showTimeZoneLabel);
		assertEquals("Asia/Tokyo", acRestored.timeZoneId);
	}

	private static void waitFor(Boolean[] result) throws InterruptedException {
		// Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, before failing on a
		// null result.
		for (int i = 0; i < 500 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(result[0]);
	}

	/**
	 * Carries an explicit _id, so insertAll can be made to clash with a row already stored.
	 */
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
