/*
 * Runs the sports widget on the home screen against a local ESPNServer that serves files from a
 * temporary copy of stubs/data/espn, so each test may rewrite or delete those files to change what
 * the widget fetches. startWidget places the widget and waits for its first rows. The helpers read
 * the list, the title and the stored Config, and sendReload sends the widget's reload broadcast.
 * The tests cover switching panels, reloading on a broadcast and on the time tick, opening a
 * story, changing the league, saving settings, rolling back a height with no room, and a failed
 * reload.
 */
package com.galnovio.freshface.ui.widgets.espn;

import static com.galnovio.freshface.HomeTestSupport.idle;
import static com.galnovio.freshface.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.freshface.ui.views.ColorClickWheel;
import com.galnovio.stubs.ESPNServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ESPNWidgetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path mData;
    private AHome mHome;
    private ESPNView mView;
    private int mId;

    @Before
    public void setUp() throws Exception {
        // serve a copy of stubs/data/espn that the test may edit
        mData = tmp.getRoot().toPath();
        for (String kind : new String[] { "news", "scores" }) {
            Files.createDirectories(mData.resolve(kind));
            for (File f : Paths.get("stubs/data/espn", kind).toFile().listFiles()) {
                Files.copy(f.toPath(), mData.resolve(kind).resolve(f.getName()));
            }
        }
        // The data directory is set before start so the server serves the editable copy; tearDown
        // points it back at the shared folder so later tests see unedited data.
        ESPNServer.setDataDir(mData);
        ESPNServer.start();
    }

    @After
    public void tearDown() {
        ESPNServer.setDataDir(Paths.get("stubs/data/espn"));
    }

    private void startWidget(int y) throws Exception {
        // The widget is 4x3 on screen 2, and y decides whether a taller height still fits, as
        // heightWithNoRoomRollsBack relies on.
        mHome = HomeTestSupport.startHome("<favorites><favorite type=\"widget\" subType=\"espn\" screen=\"2\" x=\"0\" y=\""
                + y + "\" spanX=\"4\" spanY=\"3\"/></favorites>");
        mView = HomeTestSupport.findWidget(mHome, ESPNView.class);
        mId = ((ItemInfo) mView.getTag()).id;
        // The first fetch is asynchronous, so every test begins only after the list has rows.
        waitFor(() -> rows() > 0);
    }

    private ListView list() {
        return (ListView) mView.findViewById(R.id.lv_espn);
    }

    private int rows() {
        // A list with no adapter yet counts as empty, so waitFor can poll before the first load.
        return list().getAdapter() == null ? 0 : list().getAdapter().getCount();
    }

    private View row(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    private static String text(View v, int id) {
        // An id of 0 means the view itself is the TextView, as with news rows.
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    private String title() {
        return text(mView, R.id.tv_title);
    }

    private Config config() {
        return ESPNDBUtil.getConfig(mHome, mId);
    }

    private void write(String file, String... lines) throws Exception {
        // The file is replaced with the given lines, so the widget's next fetch sees only these
        // rows.
        Files.write(mData.resolve(file), List.of(lines));
    }

    private void sendReload(boolean reload) {
        Intent i = new Intent(ESPNView.BROADCAST_RELOAD_ESPN);
        i.putExtra(ESPNView.KEY_INSTANCE_ID, mId);
        // true asks for a fresh fetch, while false only makes the widget re-read its config, which
        // the interval loop below relies on.
        i.putExtra(ESPNView.KEY_RELOAD_ESPN, reload);
        mHome.sendBroadcast(i);
        idle();
    }

    private static void pickFromLatestDialog(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    @Test
    public void scoresShowAndReloadOnBroadcastAndInterval() throws Exception {
        startWidget(0);
        mView.findViewById(R.id.btn_switch_news_scores).performClick();
        idle();
        assertEquals("Scores", title());
        // Switching panels is saved, and panel 1 is the scores panel.
        assertEquals(1, config().panel);
        View game = row(0);
        // A row reads home team and score, then away team and score, then the status.
        assertEquals("LA Lakers 83 Boston 89 Final", text(game, R.id.tv_home_team) + " " + text(game, R.id.tv_home_score)
                + " " + text(game, R.id.tv_away_team) + " " + text(game, R.id.tv_away_score) + " "
                + text(game, R.id.tv_status));

        // RELOAD_ESPN fetches anew; a game that has not started (STATUSID 1) shows no scores
        write("scores/nba.txt", "9\tu\tMiami\t0\tDallas\t0\t1\t9:00 PM ET\t");
        sendReload(true);
        waitFor(() -> rows() == 1 && "Dallas".equals(text(row(0), R.id.tv_home_team)));
        assertEquals("", text(row(0), R.id.tv_home_score));
        assertEquals("9:00 PM ET", text(row(0), R.id.tv_status));

        // auto reload on the minute tick, once interval x 59 s have passed since the last update
        write("scores/nba.txt", "9\tu\tMiami\t3\tDallas\t7\t2\t1st\t");
        Config c = config();
        c.autoReload = true;
        c.autoReloadInterval = 2;
        // With interval 2 the threshold is 2 x 59 = 118 s: an update 100 s ago is too recent, so
        // the score stays blank, while 120 s ago passes and the tick starts a fetch.
        for (int ago : new int[] { 100, 120 }) {
            c.lastUpdateTime = System.currentTimeMillis() - ago * 1000;
            ESPNDBUtil.saveConfig(mHome, c);
            sendReload(false); // the widget re-reads its config
            mHome.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            idle();
            // The sleep gives any background fetch time to run between main-looper idles, so the
            // blank score at 100 s shows that no fetch happened.
            Thread.sleep(300);
            idle();
            if (ago == 100) {
                assertEquals("", text(row(0), R.id.tv_home_score));
            }
        }
        // The fetch after the 120 s tick is asynchronous, so the new home score 7 is awaited.
        waitFor(() -> "7".equals(text(row(0), R.id.tv_home_score)));
    }

    @Test
    public void newsShowsHeadlinesAndTapOpensLink() throws Exception {
        startWidget(0);
        assertEquals("News", title());
        assertEquals("NBA", text(mView, R.id.tv_sub_title));
        // The copied news file yields three headlines, and each row view is a plain TextView.
        assertEquals(3, rows());
        assertEquals("Lakers take Game 1 behind late run", text(row(0), 0));
        // Tapping a headline opens a dialog whose item 1 starts an ACTION_VIEW intent with that
        // story's link.
        list().performItemClick(row(1), 1, 1);
        pickFromLatestDialog(1); // View in browser
        Intent open = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://wu.apple.com/espn/story/nba/2", open.getDataString());
    }

    @Test
    public void selectSportChangesLeagueAndReloads() throws Exception {
        startWidget(0);
        mView.findViewById(R.id.btn_select_sport).performClick();
        Intent i = shadowOf(mHome).getNextStartedActivity();
        ActivityController<SelectSport> sc = Robolectric.buildActivity(SelectSport.class, i).setup();
        ListView lv = sc.get().getListView();
        // SelectSport's list order is fixed, and these checks depend on positions 5 and 7.
        assertEquals("NHL", text(lv.getAdapter().getView(7, null, lv), 0));
        lv.performItemClick(null, 5, 5); // NFL
        // Choosing a sport finishes SelectSport at once; the league and subtitle update after
        // idling, but the new headlines arrive later and are awaited.
        assertTrue(sc.get().isFinishing());
        idle();
        assertEquals("nfl", config().league);
        assertEquals("NFL", text(mView, R.id.tv_sub_title));
        waitFor(() -> rows() == 2 && text(row(0), 0).equals("Quarterback agrees to five-year extension"));
    }

    private ActivityController<ESPNSettings> openSettings() {
        // The widget's button starts the settings, and the started intent is replayed into a
        // freshly built ESPNSettings.
        mView.findViewById(R.id.btn_settings).performClick();
        return Robolectric.buildActivity(ESPNSettings.class, shadowOf(mHome).getNextStartedActivity()).setup();
    }

    private static void clickPref(ESPNSettings s, int position) {
        // Preferences are clicked by list position: 0 for text colour, 1 for height, 2 for the
        // auto reload toggle and 3 for the interval.
        s.getListView().performItemClick(null, position, position);
        idle();
    }

    @Test
    public void settingsSaveColourHeightAndInterval() throws Exception {
        startWidget(0);
        ActivityController<ESPNSettings> sc = openSettings();
        ESPNSettings s = sc.get();

        // text colour: red from the picker's ring, committed in its centre
        clickPref(s, 0);
        ColorClickWheel wheel = (ColorClickWheel) ShadowDialog.getLatestDialog().findViewById(R.id.ccw_color);
        float m = wheel.getWidth() / 2f;
        // A touch at 0.84 of the radius to the right of centre lands on the wheel's ring and picks
        // the colour; the touch at the centre then commits it.
        touch(wheel, m + m * 0.84f, m);
        touch(wheel, m, m);

        clickPref(s, 1);
        pickFromLatestDialog(2); // height 4

        // auto reload on; an interval of 0 is refused, 5 is taken
        clickPref(s, 2);
        clickPref(s, 3);
        // An interval of 0 brings up a warning dialog with the invalid-interval string instead of
        // being saved.
        enterInterval("0");
        assertEquals(s.getString(R.string.warning_auto_reload_interval_invalid),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        clickPref(s, 3);
        enterInterval("5");

        // Settings are saved on destroy, so after idling, the config, the widget's span and the
        // row colour all reflect them.
        sc.pause().stop().destroy();
        idle();
        Config c = config();
        assertEquals(0xffff0000, c.textColor);
        assertEquals(4, c.height);
        assertTrue(c.autoReload);
        assertEquals(5, c.autoReloadInterval);
        assertEquals(4, ((ItemInfo) mView.getTag()).spanY); // AHome resized the widget
        // News rows are TextViews, so the text colour is read from the row itself.
        assertEquals(0xffff0000, ((TextView) row(0)).getCurrentTextColor());
    }

    @Test
    public void heightWithNoRoomRollsBack() throws Exception {
        startWidget(1); // rows 1-3 of 4: no room for a fourth
        ActivityController<ESPNSettings> sc = openSettings();
        clickPref(sc.get(), 1);
        pickFromLatestDialog(2); // height 4
        sc.pause().stop().destroy();
        idle();
        // The home refuses the taller span, and the saved height rolls back to 3 as well, so
        // config and layout agree.
        assertEquals(3, ((ItemInfo) mView.getTag()).spanY);
        assertEquals(3, config().height);
    }

    @Test
    public void failedReloadKeepsStoredRowsAndRestoresTitle() throws Exception {
        startWidget(0);
        // With the scores file gone, the scores part of the next reload fails.
        Files.delete(mData.resolve("scores/nba.txt"));
        // a tap on the list's empty space offers "Reload all"
        float y = list().getHeight() - 2;
        // The point must lie below the last row; otherwise the tap would hit an item instead of
        // the empty space.
        assertTrue(list().pointToPosition(10, (int) y) < 0);
        touch(list(), 10, y);
        pickFromLatestDialog(0);
        // The progress bar going away marks the end of the failed reload, and the title then shows
        // again with its old text.
        waitFor(() -> mView.findViewById(R.id.pb_progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, mView.findViewById(R.id.tv_title).getVisibility());
        assertEquals("News", title());
        // the stored rows survive and the widget takes the next request: the other panel shows them
        mView.findViewById(R.id.btn_switch_news_scores).performClick();
        idle();
        assertEquals("Scores", title());
        // Three score rows show without the deleted file, so they come from data stored earlier.
        assertEquals(3, rows());
    }

    private static void touch(View v, float x, float y) {
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // Both events use time 0 at the same point, so the view sees a plain tap.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        idle();
    }

    private static void enterInterval(String value) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_input)).setText(value);
        // The value is validated only when the positive button is pressed.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
