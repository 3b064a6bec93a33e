/*
 * Exercises the RSS reader widget through its views, its settings and feed activities, and its
 * database. RSSServer is started before each test, and startWidget places one 4 by 3 rss_reader
 * widget, then waits until its first fetch is listed. Helpers read row titles, the unread subtitle
 * and the latest dialog; input fills a dialog's text field, confirms it and idles the main looper.
 * Tests change Config rows through RSSReaderDBUtil, keyed by the widget's instance id, and check
 * what the widget shows after broadcasts, activity closes or a database restore. The last test
 * imports a file copy of the database and expects configs to be replaced.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

import static com.galnovio.freshface.HomeTestSupport.findWidget;
import static com.galnovio.freshface.HomeTestSupport.idle;
import static com.galnovio.freshface.HomeTestSupport.startHome;
import static com.galnovio.freshface.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.freshface.utils.Utilities;
import com.galnovio.stubs.RSSServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RSSReaderTest {
    /**
     * A single rss_reader widget on screen 2, spanning 4 by 3 cells.
     */
    private static final String FAVORITES = "<favorites><favorite type=\"widget\" subType=\"rss_reader\""
            + " screen=\"2\" x=\"0\" y=\"0\" spanX=\"4\" spanY=\"3\"/></favorites>";

    private Application app;
    private AHome home;

    @Before
    public void setUp() throws Exception {
        RSSServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** The widget as AHome places it, once its first fetch has been listed. */
    private RSSReaderView startWidget() throws Exception {
        home = startHome(FAVORITES);
        RSSReaderView v = findWidget(home, RSSReaderView.class);
        ListView list = v.findViewById(R.id.lv_rss);
        // Rows alone can appear while loading continues; the progress bar turning GONE as well
        // marks the first fetch as finished.
        waitFor(() -> list.getCount() > 0 && v.findViewById(R.id.pb_progress).getVisibility() == View.GONE);
        return v;
    }

    private static int instanceId(RSSReaderView v) {
        return ((ItemInfo) v.getTag()).id;
    }

    /**
     * Reads only laid-out child rows, not every adapter item, so titles reflects what the widget
     * actually shows.
     */
    private static List<String> titles(RSSReaderView v) {
        ListView list = v.findViewById(R.id.lv_rss);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static String subTitle(RSSReaderView v) {
        return ((TextView) v.findViewById(R.id.tv_sub_title)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The positive button applies the entered text; idle lets that handler's work finish before
     * the test goes on.
     */
    private static void input(String text) {
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.et_input)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void newWidgetReadsTheDefaultFeedWithUnreadMarks() throws Exception {
        RSSReaderView v = startWidget();

        assertEquals("[City council approves riverside park plan, Storm front expected to reach the coast by Friday, "
                + "Local library extends weekend opening hours]", titles(v).toString());
        assertEquals("3 unread", subTitle(v));
        TextView first = (TextView) ((ListView) v.findViewById(R.id.lv_rss)).getChildAt(0);
        // Index 2 of the compound drawables is the right-hand one, where an unread item carries
        // its mark.
        assertNotNull(first.getCompoundDrawables()[2]);
    }

    @Test
    public void reloadsWhenItsIntervalInHoursHasPassed() throws Exception {
        RSSReaderView v = startWidget();
        int id = instanceId(v);
        long start = System.currentTimeMillis();
        // The test edits the stored config directly, so the widget only sees it after the reload
        // broadcast addressed by instance_id.
        Config c = RSSReaderDBUtil.getConfig(app, id);
        c.autoReload = true;
        c.autoReloadInterval = 1;
        // just under an interval unit (3,590,000 ms) ago: a tick leaves it
        c.lastUpdateTime = start - 3500000;
        RSSReaderDBUtil.saveConfig(app, c);
        app.sendBroadcast(new Intent(RSSReaderView.BROADCAST_RELOAD_RSS_READER).putExtra("instance_id", id));
        // The time tick is what makes the widget compare lastUpdateTime with its interval and
        // decide whether to refetch.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        // lastUpdateTime unchanged proves the tick did not fetch.
        assertEquals(start - 3500000, RSSReaderDBUtil.getConfig(app, id).lastUpdateTime);

        // 3,600,000 ms is one full hour, matching an interval of 1, so this tick is due and the
        // fetch resets lastUpdateTime to at least start.
        c.lastUpdateTime = start - 3600000;
        RSSReaderDBUtil.saveConfig(app, c);
        app.sendBroadcast(new Intent(RSSReaderView.BROADCAST_RELOAD_RSS_READER).putExtra("instance_id", id));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertTrue(RSSReaderDBUtil.getConfig(app, id).lastUpdateTime >= start);
        // The fetch itself is asynchronous; the unread count is read only after the progress bar
        // hides.
        waitFor(() -> v.findViewById(R.id.pb_progress).getVisibility() == View.GONE);
        assertEquals("3 unread", subTitle(v));
    }

    @Test
    public void tappingAnItemOffersReloadAndBrowserAndViewingMarksItRead() throws Exception {
        RSSReaderView v = startWidget();
        ListView list = v.findViewById(R.id.lv_rss);
        // Tapping an item opens a two-entry menu rather than opening the link directly.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AlertDialog menu = latestDialog();
        assertEquals("Reload all", shadowOf(menu).getItems()[0].toString());
        assertEquals("View in browser", shadowOf(menu).getItems()[1].toString());

        // Entry 1 opens the item's link in a browser; viewing it marks it read, so the count drops
        // from 3 to 2 and only the first row loses its mark.
        shadowOf(menu).clickOnItem(1);
        idle();
        Intent browse = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://news.yahoo.com/s/story/riverside-park", browse.getDataString());
        assertEquals("2 unread", subTitle(v));
        assertNull(((TextView) list.getChildAt(0)).getCompoundDrawables()[2]);
        assertNotNull(((TextView) list.getChildAt(1)).getCompoundDrawables()[2]);
    }

    /**
     * Finds a row by the id of the Feed in its tag; null means no row for that feed, which is how
     * deletion is checked.
     */
    private static View row(ListView feeds, int feedId) {
        for (int i = 0; i < feeds.getChildCount(); i++) {
            if (((Feed) feeds.getChildAt(i).getTag()).id == feedId) {
                return feeds.getChildAt(i);
            }
        }
        return null;
    }

    private ActivityController<AddRemoveFeed> openFeeds(RSSReaderView v) {
        v.findViewById(R.id.btn_edit_feed).performClick();
        ActivityController<AddRemoveFeed> c = Robolectric.buildActivity(AddRemoveFeed.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // Idling lets the feed list fill before the test looks for rows.
        idle();
        return c;
    }

    @Test
    public void addedFeedIsFetchedAndAnUntickedFeedLeavesTheWidget() throws Exception {
        RSSReaderView v = startWidget();
        ActivityController<AddRemoveFeed> c = openFeeds(v);
        c.get().findViewById(R.id.btn_add_feed).performClick();
        // Adding a feed asks twice in a row: first for its URL, then for its name.
        input("http://www.example.org/blog/feed.xml");
        input("Example Blog");
        ListView feeds = c.get().getListView();
        // Feed 29 starts ticked for this widget; unticking it leaves the newly added feed, so the
        // widget then lists only the blog's items.
        assertTrue(((CheckBox) row(feeds, 29).findViewById(R.id.cb_selected)).isChecked());
        row(feeds, 29).findViewById(R.id.cb_selected).performClick();
        // Closing the feed screen makes the widget refetch; the wait covers that asynchronous
        // fetch.
        c.pause().stop().destroy();

        waitFor(() -> titles(v).toString().equals(
                "[Notes from the garden, A week of bread baking, The blog moves to https]"));
        assertEquals("3 unread", subTitle(v));
        // a relative item link is taken from the channel link; an https one is kept
        ListView list = v.findViewById(R.id.lv_rss);
        // Each row's tag is the item id, used here to read the stored link of the second and third
        // items.
        assertEquals("http://www.example.org/blog/posts/bread",
                RSSReaderDBUtil.getItemLink(app, (Integer) list.getChildAt(1).getTag()));
        assertEquals("https://www.example.org/blog/https",
                RSSReaderDBUtil.getItemLink(app, (Integer) list.getChildAt(2).getTag()));
    }

    /**
     * Long-pressing a feed row opens its context menu; as used below, entry 0 deletes, 1 renames
     * and 2 changes the link.
     */
    private static void contextMenu(ListView feeds, int feedId, int item) {
        row(feeds, feedId).performLongClick();
        shadowOf(latestDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void feedsAreRenamedRelinkedAndDeleted() throws Exception {
        RSSReaderView v = startWidget();
        ActivityController<AddRemoveFeed> c = openFeeds(v);
        ListView feeds = c.get().getListView();

        contextMenu(feeds, 1, 1);
        input("World");
        assertEquals("World", ((TextView) row(feeds, 1).findViewById(R.id.tv_name)).getText().toString());
        // the next edit shows the name of the feed now long-pressed
        contextMenu(feeds, 2, 1);
        assertEquals("BBC News - Technology",
                ((EditText) latestDialog().findViewById(R.id.et_input)).getText().toString());
        input("Tech");
        contextMenu(feeds, 2, 2);
        input("http://www.example.org/blog/feed.xml");
        // Deleting feed 3 removes its row at once.
        contextMenu(feeds, 3, 0);
        assertNull(row(feeds, 3));

        List<String> stored = new ArrayList<String>();
        for (Feed f : RSSReaderDBUtil.getFeedList(app)) {
            stored.add(f.id + " " + f.name + " " + f.link);
        }
        // The database keeps the remaining feeds in id order, 1, 2, 4, with the new names and
        // links.
        assertEquals("1 World http://feeds.bbci.co.uk/news/rss.xml", stored.get(0));
        assertEquals("2 Tech http://www.example.org/blog/feed.xml", stored.get(1));
        assertEquals("4 Slashdot http://rss.slashdot.org/Slashdot/slashdotMain", stored.get(2));
    }

    @Test
    public void settingsResizeAndSetAutoReloadWithAValidInterval() throws Exception {
        RSSReaderView v = startWidget();
        int id = instanceId(v);
        v.findViewById(R.id.btn_settings).performClick();
        ActivityController<RSSReaderSettings> c = Robolectric.buildActivity(RSSReaderSettings.class,
                shadowOf(home).getNextStartedActivity()).setup();
        RSSReaderSettings settings = c.get();
        // The test invokes the listeners the activity registered, passing new values directly
        // instead of tapping through the preference UI.
        ListPreference height = (ListPreference) settings.findPreference("pref.stock.widget.height");
        height.getOnPreferenceChangeListener().onPreferenceChange(height, "4");
        CheckBoxPreference autoReload = (CheckBoxPreference) settings.findPreference("pref.auto.reload");
        autoReload.getOnPreferenceChangeListener().onPreferenceChange(autoReload, true);
        Preference interval = settings.findPreference("pref.auto.reload.interval");
        interval.getOnPreferenceClickListener().onPreferenceClick(interval);
        // An interval of 2 is accepted as a positive number.
        input("2");
        // an interval of 0 is refused with a warning and leaves 2
        interval.getOnPreferenceClickListener().onPreferenceClick(interval);
        input("0");
        assertEquals(settings.getString(R.string.warning_auto_reload_interval_invalid),
                shadowOf(latestDialog()).getMessage().toString());
        // Values are checked after the settings activity is destroyed and the main looper idled.
        c.pause().stop().destroy();
        idle();

        Config config = RSSReaderDBUtil.getConfig(app, id);
        assertEquals(4, config.height);
        assertTrue(config.autoReload);
        assertEquals(2, config.autoReloadInterval);
        Intent resize = null;
        // Several resize broadcasts may have been sent; the loop keeps the last one with the
        // resize action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.galnovio.freshface.broadcast.CHNAGE_WIDGET_SIZE".equals(i.getAction())) {
                resize = i;
            }
        }
        assertEquals(id, resize.getIntExtra("instance_id", -1));
        assertEquals(4, resize.getIntExtra("height", -1));
        // The widget's own ItemInfo follows the new height, so its vertical span becomes 4.
        assertEquals(4, ((ItemInfo) v.getTag()).spanY);
    }

    @Test
    public void restoreReplacesTheWidgetConfigsWithTheBackedUpOnes() throws Exception {
        RSSReaderView v = startWidget();
        int id = instanceId(v);
        Config config = RSSReaderDBUtil.getConfig(app, id);
        // These values are saved before the copy, so the backup must bring back exactly them.
        config.feedIds = "29,2";
        config.height = 4;
        RSSReaderDBUtil.saveConfig(app, config);
        // the backup holds a copy of the database file, as ExportSettingsTask makes it
        File backup = new File(app.getCacheDir(), "rss_reader.db");
        Files.copy(app.getDatabasePath("rss_reader.db").toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // After the backup, this widget's config is removed and another for id + 1 is added, so a
        // correct import must both restore and drop rows.
        RSSReaderDBUtil.deleteConfig(app, id);
        Config other = new Config();
        other.instanceId = id + 1;
        RSSReaderDBUtil.insertConfig(app, other);
        assertTrue(Utilities.importRSSReaderDatabase(app, backup));

        // The config absent from the backup is gone, and the restored one has the backed-up feed
        // ids, height and last update time.
        assertNull(RSSReaderDBUtil.getConfig(app, id + 1));
        Config restored = RSSReaderDBUtil.getConfig(app, id);
        assertEquals("29,2", restored.feedIds);
        assertEquals(4, restored.height);
        assertEquals(config.lastUpdateTime, restored.lastUpdateTime);
    }
}
