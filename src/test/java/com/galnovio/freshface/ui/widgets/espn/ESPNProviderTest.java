/*
 * Checks that Utilities.importESPNDatabase swaps the current config table for the one in a backup
 * file. A config for instance 9 is stored first. A version-2 database with one row is then built
 * in a temporary folder and imported. The test checks that the old instance is gone and that every
 * column of the new row maps onto its Config field.
 */
package com.galnovio.freshface.ui.widgets.espn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.freshface.utils.Utilities;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ESPNProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void importedBackupReplacesTheConfigs() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Config old = new Config();
        old.instanceId = 9;
        old.league = "nba";
        ESPNDBUtil.insertConfig(ctx, old);

        // a backup espn.db of version 2, as ExportSettingsTask copies it
        File backup = tmp.newFile("espn.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(backup, null);
        // Column order must match the INSERT values below: id 5, instance 42, league, panel, the
        // two colours, height, last update, autoReload stored as 1, and interval 15.
        db.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY, instanceId INTEGER, league TEXT, currentPanel INTEGER,"
                + " bgcolor INTEGER, textColor INTEGER, height INTEGER, lastUpdateTime INTEGER, autoReload INTEGER,"
                + " autoReloadInterval INTEGER)");
        db.execSQL("INSERT INTO config VALUES (5, 42, 'nhl', 1, -16777216, -65536, 4, 1234, 1, 15)");
        db.setVersion(2);
        db.close();

        assertTrue(Utilities.importESPNDatabase(ctx, backup));
        // The import replaces rather than merges, so instance 9 no longer exists.
        assertNull(ESPNDBUtil.getConfig(ctx, 9));
        Config c = ESPNDBUtil.getConfig(ctx, 42);
        // The stored 1 for autoReload reads back as true, and the row's _id 5 becomes c.id.
        assertEquals("5 nhl 1 -16777216 -65536 4 1234 true 15", c.id + " " + c.league + " " + c.panel + " " + c.bgColor
                + " " + c.textColor + " " + c.height + " " + c.lastUpdateTime + " " + c.autoReload + " "
                + c.autoReloadInterval);
    }
}
