/*
 * Drives the stock widget end to end on a Robolectric home screen, against a local quote server
 * whose data is a temporary copy of the symbols file. Each test first calls placeWidget, which
 * starts the home with one stock favorite and waits until the progress bar is gone. Helpers then
 * read rows from the widget's list adapter, edit prices in the copy, send the reload broadcast for
 * this widget's instance id, and drive dialogs through the latest shown AlertDialog. Config
 * changes go through StockDBUtil and reach the view only through a reload broadcast, so tests
 * always save first and broadcast second.
 */
package com.galnovio.freshface.ui.widgets.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.galnovio.freshface.HomeTestSupport.idle;
import static com.galnovio.freshface.HomeTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.utils.Utilities;
import com.galnovio.stubs.StockServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StockWidgetTest {
    /**
     * One widget of subtype stock on screen 2, spanning 4 by 2 cells; the tests expect it to start
     * with two quotes, ^DJI then ^IXIC.
     */
    private static final String FAVORITES = "<favorites><favorite type=\"widget\" subType=\"stock\""
            + " screen=\"2\" x=\"0\" y=\"0\" spanX=\"4\" spanY=\"2\"/></favorites>";
    private File mData;
    private AHome mHome;
    private StockView mView;
    /**
     * Instance id of the placed widget; reload broadcasts and config lookups are keyed by it.
     */
    private int mId;

    @Before
    public void setUp() throws Exception {
        // the quote server reads this copy of the symbols file, so a test can change the market
        mData = File.createTempFile("symbols", ".tsv");
        // REPLACE_EXISTING is needed because createTempFile has already made an empty file at this
        // path.
        Files.copy(Paths.get("stubs/data/stock/symbols.tsv"), mData.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Set before the server starts so it reads this copy; tearDown clears the property and
        // deletes the file.
        System.setProperty("stubs.stock.data", mData.getPath());
        StockServer.start();
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.stock.data");
        mData.delete();
    }

    /** Starts the home screen with a stock widget on it and waits for its first load. */
    private void placeWidget() throws Exception {
        mHome = HomeTestSupport.startHome(FAVORITES);
        mView = HomeTestSupport.findWidget(mHome, StockView.class);
        mId = mView.mId;
        // Waiting here means every test starts from a loaded list.
        waitLoaded();
    }

    private void waitLoaded() throws Exception {
        // The progress bar turning GONE is the sign of a finished load these tests use; waitFor
        // polls until it holds.
        waitFor(() -> mView.findViewById(R.id.pb_progress).getVisibility() == View.GONE);
    }

    private void setPrice(String symbol, String price) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String line : Files.readAllLines(mData.toPath(), StandardCharsets.UTF_8)) {
            // The -1 limit keeps trailing empty fields, so the rewritten line has as many tabs as
            // the original.
            String[] f = line.split("\t", -1);
            if (f[0].equals(symbol)) {
                // Column 4 is the one the server reports as the price; only the matching symbol's
                // line changes, and every other line is written back as read.
                f[4] = price;
            }
            b.append(String.join("\t", f)).append('\n');
        }
        // The server sees the new price on its next request; the widget shows it only after a
        // reload broadcast or a tick asks for quotes.
        Files.write(mData.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private ListView list() {
        return (ListView) mView.findViewById(R.id.lv_quotes);
    }

    private View row(int position) {
        // Builds a fresh row view from the adapter rather than reading a child of the list, so it
        // reflects the adapter's current data even for rows not laid out.
        return list().getAdapter().getView(position, null, list());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int color(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        // String.valueOf turns a null message into the text null, so a dialog without a message
        // fails the equals or contains checks instead of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    private void reloadBroadcast(boolean reloadQuote) throws Exception {
        Intent intent = new Intent(StockView.BROADCAST_RELOAD_STOCK);
        intent.putExtra(StockView.KEY_INSTANCE_ID, mId);
        // The tick test sends this with reloadQuote false and then expects lastUpdateTime
        // unchanged, so the flag off must not fetch quotes.
        intent.putExtra(StockView.KEY_RELOAD_QUOTE, reloadQuote);
        mHome.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idle lets the widget handle the intent
        // before the caller goes on.
        idle();
    }

    @Test
    public void showsQuotesOfDefaultSymbolsAndReloadsOnBroadcast() throws Exception {
        placeWidget();

        assertEquals(2, list().getAdapter().getCount());
        View dji = row(0);
        assertEquals("^DJI", text(dji, R.id.tv_quote));
        assertEquals("10404.77", text(dji, R.id.tv_price));
        assertEquals("+213.88", text(dji, R.id.tv_up_down));
        // ARGB color the widget gives a price that rose; the drop checked below uses 0xFFB13535
        // instead.
        assertEquals(0xFF5DA230, color(dji, R.id.tv_price));
        assertTrue(((TextView) mView.findViewById(R.id.tv_sub_title)).getText().toString().startsWith("Loaded at "));

        setPrice("^DJI", "10000.00");
        reloadBroadcast(true);
        // The reload fetches in the background, so the test polls the rebuilt row instead of
        // asserting right away.
        waitFor(() -> "10000.00".equals(text(row(0), R.id.tv_price)));
        // The change is taken against the previous close, 10404.77 - 213.88 = 10190.89, so the new
        // price gives 10000.00 - 10190.89 = -190.89.
        assertEquals("-190.89", text(row(0), R.id.tv_up_down));
        assertEquals(0xFFB13535, color(row(0), R.id.tv_price));
    }

    /** Saves the config as loaded two minutes after the last load, and lets a minute tick come. */
    private long tick(boolean autoReload, int minutes) throws Exception {
        Config config = StockDBUtil.getConfig(mHome, mId);
        // Two minutes back: the interval check then passes for intervals up to 2 minutes and fails
        // for longer ones.
        config.lastUpdateTime = System.currentTimeMillis() - 2 * 60 * 1000;
        config.autoReload = autoReload;
        config.autoReloadInterval = minutes;
        StockDBUtil.saveConfig(mHome, config);
        // The saved config reaches the view only through a reload broadcast; the flag is off so
        // the tick alone decides whether quotes are fetched.
        reloadBroadcast(false);
        mHome.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        // Returned so the caller can check the time was left alone when no reload should happen.
        return config.lastUpdateTime;
    }

    @Test
    public void reloadsOnTimeTickOnlyWhenAutoReloadIntervalHasPassed() throws Exception {
        placeWidget();
        setPrice("^DJI", "10500.00");
        // Auto reload off: even a 1 minute interval that has passed must not reload.
        long last = tick(false, 1);
        assertEquals(last, StockDBUtil.getConfig(mHome, mId).lastUpdateTime);
        // On, but the 2 elapsed minutes are under the 5 minute interval, so still no reload.
        last = tick(true, 5);
        assertEquals(last, StockDBUtil.getConfig(mHome, mId).lastUpdateTime);
        // On with a 2 minute interval, which the 2 elapsed minutes meet, so the new price appears.
        tick(true, 2);
        waitFor(() -> "10500.00".equals(text(row(0), R.id.tv_price)));
    }

    @Test
    public void storedQuotesMatchSymbolsWhateverTheirCaseAndUnknownOnesShowRaw() throws Exception {
        placeWidget();
        Config config = StockDBUtil.getConfig(mHome, mId);
        // Lowercase aapl must still match the server's AAPL entry, while ZZZZ is unknown to it.
        config.symbols = Arrays.asList("aapl", "ZZZZ");
        config.showStockName = true;
        StockDBUtil.saveConfig(mHome, config);
        reloadBroadcast(true);
        waitLoaded();

        // With showStockName on, the company name replaces the symbol in the quote column.
        assertEquals("Apple Inc.", text(row(0), R.id.tv_quote));
        assertEquals("259.28", text(row(0), R.id.tv_price));
        // An unknown symbol keeps its text as stored, gets no price and is drawn in opaque white.
        assertEquals("ZZZZ", text(row(1), R.id.tv_quote));
        assertEquals("", text(row(1), R.id.tv_price));
        assertEquals(0xFFFFFFFF, color(row(1), R.id.tv_quote));
    }

    @Test
    public void rowTapOffersReloadDetailAndBrowser() throws Exception {
        placeWidget();

        // Tapping a row opens a three-item menu; index 1 opens the detail and index 2 the browser.
        list().performItemClick(row(0), 0, 0);
        AlertDialog menu = latestDialog();
        assertEquals(3, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(1);
        String detail = message(latestDialog());
        // The detail must hold each of these, among them the percent change 213.88 / 10190.89 ≈
        // 2.10% and the previous close 10190.89.
        for (String field : new String[] { "^DJI", "Dow Jones Industrial Average", "DJI", "10404.77",
                "+213.88", "2.10%", "10190.89", "10409.46", "4284930000", "N/A" }) {
            assertTrue(field + " in " + detail, detail.contains(field));
        }

        list().performItemClick(row(1), 1, 1);
        shadowOf(latestDialog()).clickOnItem(2);
        Intent browse = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The view intent carries the symbol ^IXIC of row 1, with its caret percent-encoded as
        // %5E.
        assertEquals("http://stock.freshface.test/stock/view?s=%5EIXIC", browse.getDataString());

        // a tap below the rows offers reloading only
        ListView lv = list();
        // Two pixels below the last row's bottom, checked to lie inside the list, so the touch
        // lands on empty list space.
        int y = lv.getChildAt(lv.getChildCount() - 1).getBottom() + 2;
        assertTrue(y < lv.getHeight());
        // A down then an up at the same point make a tap; performItemClick cannot reach space that
        // has no row.
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        // A one-item menu: below the rows only reloading is offered.
        assertEquals(1, latestDialog().getListView().getAdapter().getCount());
    }

    private ActivityController<AddRemoveStock> openAddRemove() {
        // The button starts AddRemoveStock through the home activity; Robolectric records the
        // intent without starting it, so the test builds the activity from that intent.
        mView.findViewById(R.id.btn_add_remove_stock).performClick();
        Intent intent = shadowOf(mHome).getNextStartedActivity();
        assertEquals(AddRemoveStock.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddRemoveStock.class, intent).setup();
    }

    private void search(AddRemoveStock activity, String keyword) throws Exception {
        activity.findViewById(R.id.btn_add_stock).performClick();
        AlertDialog input = latestDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText(keyword);
        // Confirming starts the search, which shows a progress dialog until the results or a
        // warning come.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // past the input and the progress dialog (the one holding R.id.message)
        waitFor(() -> latestDialog() != input && latestDialog().findViewById(R.id.message) == null);
    }

    @Test
    public void addRemoveStockSearchesAddsDeletesAndWidgetReloads() throws Exception {
        placeWidget();
        ActivityController<AddRemoveStock> controller = openAddRemove();
        AddRemoveStock activity = controller.get();

        search(activity, "micro");
        AlertDialog choose = latestDialog();
        // Search results read as symbol, name and exchange.
        assertEquals("MSFT - Microsoft Corporation (NASDAQ)", choose.getListView().getAdapter().getItem(0).toString());
        // Adding MSFT gives three symbols: the widget's two plus the new one.
        shadowOf(choose).clickOnItem(0);
        assertEquals(3, activity.getListView().getAdapter().getCount());

        ListView lv = activity.getListView();
        // The context menu's first item deletes the long-pressed row, here ^DJI, leaving ^IXIC
        // first.
        lv.getChildAt(0).showContextMenu();
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("^IXIC", lv.getAdapter().getItem(0));

        // The chosen symbols are saved when the activity goes away and the widget reloads, hence
        // idle and waitLoaded before reading.
        controller.pause().stop().destroy();
        idle();
        waitLoaded();
        // Order is kept: the remaining default first, then the added symbol.
        assertEquals(Arrays.asList("^IXIC", "MSFT"), StockDBUtil.getConfig(mHome, mId).symbols);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("25.77", text(row(1), R.id.tv_price));
    }

    @Test
    public void addRemoveStockWarnsWhenSearchFindsNothingOrFails() throws Exception {
        placeWidget();
        AddRemoveStock activity = openAddRemove().get();

        search(activity, "no such company");
        // A query the server has no match for gives the no-stock warning, not an empty choice
        // list.
        assertEquals(activity.getString(R.string.warning_no_stock_found), message(latestDialog()));

        // With its data file gone the server cannot serve quotes, so the next search fails.
        mData.delete();
        search(activity, "apple");
        assertEquals(activity.getString(R.string.warning_failed_to_get_stocks), message(latestDialog()));
        // A failed search adds nothing: still the two symbols from before.
        assertEquals(2, activity.getListView().getAdapter().getCount());
    }

    /** Taps the preference's row as the user does. */
    private static void tap(StockSettings settings, String key) {
        ListView lv = settings.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Identity comparison finds the adapter row holding this exact Preference object.
            if (lv.getAdapter().getItem(i) == settings.findPreference(key)) {
                lv.performItemClick(null, i, i);
            }
        }
        // A tap may open a dialog or post work; idle lets it appear before the caller looks for
        // it.
        idle();
    }

    private static void enterInterval(StockSettings settings, String minutes) {
        tap(settings, "pref.auto.reload.interval");
        AlertDialog input = latestDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText(minutes);
        // idle lets the settings check the value and show any warning before the test reads the
        // latest dialog.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsSaveOnLeavingAndAskForResize() throws Exception {
        placeWidget();
        mView.findViewById(R.id.btn_settings).performClick();
        Intent intent = shadowOf(mHome).getNextStartedActivity();
        ActivityController<StockSettings> controller = Robolectric.buildActivity(StockSettings.class, intent).setup();
        StockSettings settings = controller.get();

        // Two checkbox preferences are toggled on, then the height list is opened.
        tap(settings, "pref.show.stock.name");
        tap(settings, "pref.show.change.as.percentage");
        tap(settings, "pref.stock.widget.height");
        // The second height choice, which the saved config later shows as height 3.
        shadowOf(latestDialog()).clickOnItem(1);
        // made anew, as on turning the device, the screen keeps the edits so far
        idle();
        controller.recreate();
        settings = controller.get();
        tap(settings, "pref.auto.reload");
        // Turning auto reload on first shows a battery warning.
        assertEquals(settings.getString(R.string.warning_auto_reload_may_drain_battery), message(latestDialog()));
        // An interval of 0 minutes is refused with a warning; 15 is then accepted.
        enterInterval(settings, "0");
        assertEquals(settings.getString(R.string.warning_auto_reload_interval_invalid), message(latestDialog()));
        enterInterval(settings, "15");

        // Settings are written when the activity goes away, so the config is read only after
        // destroy.
        controller.pause().stop().destroy();
        idle();
        Config config = StockDBUtil.getConfig(mHome, mId);
        assertTrue(config.showStockName && config.showChangePercent && config.autoReload);
        assertEquals(15, config.autoReloadInterval);
        assertEquals(3, config.height);
        Intent resize = null;
        // Scans every broadcast the application sent and keeps the last with the resize action; it
        // must carry the new height.
        for (Intent i : shadowOf(mHome.getApplication()).getBroadcastIntents()) {
            if ("com.galnovio.freshface.broadcast.CHNAGE_WIDGET_SIZE".equals(i.getAction())) {
                resize = i;
            }
        }
        assertNotNull(resize);
        assertEquals(3, resize.getIntExtra("height", 0));
        // The widget reloaded with the new options: names instead of symbols, and the change as a
        // percentage, 2.10% for ^DJI.
        assertEquals("Dow Jones Industrial Average", text(row(0), R.id.tv_quote));
        assertEquals("2.10%", text(row(0), R.id.tv_up_down));
    }

    @Test
    public void restoreReplacesConfigsFromBackup() throws Exception {
        placeWidget();
        File backup = File.createTempFile("stock", ".db");
        // Deleted so openOrCreateDatabase makes a new database at the path instead of opening the
        // empty temp file.
        backup.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(backup, null);
        // The table follows the config columns the import reads; symbols are stored as one
        // comma-joined string.
        db.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY, instanceId INTEGER, textColor INTEGER, symbols TEXT,"
                + " showChangePercent INTEGER, showStockName INTEGER, autoReload INTEGER, autoReloadInterval INTEGER,"
                + " height INTEGER, lastUpdateTime INTEGER)");
        // Row for this widget: id 40, symbols IBM and GE, change as amount, names on, auto reload
        // every 30 minutes, height 3.
        db.execSQL("INSERT INTO config VALUES (40, " + mId + ", -1, 'IBM,GE', 0, 1, 1, 30, 3, 0)");
        // A second row under another instance id, to show every row is imported, not just the
        // current widget's.
        db.execSQL("INSERT INTO config VALUES (41, " + (mId + 1) + ", -1, 'AAPL', 1, 0, 0, 0, 2, 0)");
        db.close();

        // importStockDatabase returns true on success; the config then carries the backup's row id
        // 40.
        assertTrue(Utilities.importStockDatabase(mHome, backup));
        backup.delete();
        Config config = StockDBUtil.getConfig(mHome, mId);
        assertEquals(40, config.id);
        assertEquals(Arrays.asList("IBM", "GE"), config.symbols);
        assertTrue(config.showStockName && config.autoReload && !config.showChangePercent);
        assertEquals(30, config.autoReloadInterval);
        assertEquals(3, config.height);
        assertEquals(Arrays.asList("AAPL"), StockDBUtil.getConfig(mHome, mId + 1).symbols);

        reloadBroadcast(true);
        waitLoaded();
        // After the reload row 1, GE, shows its company name, since the imported config has names
        // on.
        assertEquals("General Electric Company", text(row(1), R.id.tv_quote));
    }
}
