/*
 * Exercises MainWidget, the friends' status widget, on the home screen against SocialServer.
 * account() sets up accounts, friendships and posts on the server. The login reaches the widget
 * through the FaceBookAccount shared preferences, written either by storeAccount or by the config
 * screen. The widget fetches statuses in the background, so most checks poll with waitFor. The
 * helpers read the widget's loading message, its list rows and the activities it started, and
 * count widgets of this kind in the desktop model.
 */
package com.galnovio.freshface.ui.widgets.facebook;

import static com.galnovio.freshface.HomeTestSupport.findWidget;
import static com.galnovio.freshface.HomeTestSupport.startHome;
import static com.galnovio.freshface.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.stubs.SocialServer;
import com.galnovio.stubs.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The friends' status widget on the desktop, against the social site's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatusWidgetTest {
    /**
     * A single 2x2 widget at the top left of screen 2.
     */
    private static final String FAVORITES = "<favorites><favorite type=\"widget\" subType=\"facebook\""
            + " screen=\"2\" x=\"0\" y=\"0\" spanX=\"2\" spanY=\"2\"/></favorites>";

    @Before
    public void setUp() throws Exception {
        // The server starts before any home is created, since the widget's first refresh runs as
        // soon as it is placed.
        SocialServer.start();
    }

    /** An account with friends, each of whom posted a status, the first 10 minutes ago, the next 20... */
    private static void account(String email, String name, String... friends) {
        SocialServer.account(email, "pass", name);
        for (int i = 0; i < friends.length; i++) {
            // Friend accounts get the index prefixed to the owner's email, and post i+1 is
            // 10*(i+1) minutes old, so the first is 10 minutes old and the fifth is 50.
            SocialServer.account(i + email, "pass", friends[i]);
            SocialServer.befriend(email, i + email);
            SocialServer.post(i + email, "out & about #" + (i + 1), 10 * (i + 1));
        }
    }

    private static void storeAccount(String email, String password) {
        // commit writes synchronously, so the credentials are in place before the home starts and
        // the widget refreshes.
        RuntimeEnvironment.getApplication().getSharedPreferences("FaceBookAccount", 0).edit()
                .putString("username", email).putString("password", password).commit();
    }

    private static String message(MainWidget widget) {
        TextView load = (TextView) widget.findViewById(R.id.faceBookLoading);
        // null means the loading text is hidden and the list is showing.
        return load.getVisibility() == View.VISIBLE ? load.getText().toString() : null;
    }

    private static ListView list(MainWidget widget) {
        return (ListView) widget.findViewById(R.id.friend_list);
    }

    /** Name, status and time of a row of the widget's list. */
    private static List<String> row(MainWidget widget, int position) {
        View v = list(widget).getAdapter().getView(position, null, list(widget));
        return Arrays.asList(((TextView) v.findViewById(R.id.faceBookName)).getText().toString(),
                ((TextView) v.findViewById(R.id.faceBookStatue)).getText().toString(),
                ((TextView) v.findViewById(R.id.faceBookTime)).getText().toString());
    }

    private static Intent started(Class<? extends Activity> cls) {
        Intent intent;
        // Started intents are consumed in order until one targets the class, so any skipped
        // intents are lost to later calls.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    private static int widgets() {
        int n = 0;
        for (ItemInfo item : AHome.getModel().getDesktopItems()) {
            // Only widget items with subType 17 count; other desktop items are ignored.
            n += item.subType == 17 && item.itemType == Constants.ITEM_TYPE_WIDGET ? 1 : 0;
        }
        return n;
    }

    @Test
    public void placedFromFavoritesAndTheDrawerAndLoadedAfterARestart() throws Exception {
        startHome(FAVORITES);
        // The second start passes no favourites, so a widget found there was restored from what
        // the first start saved.
        AHome home = startHome(null);
        assertNotNull(findWidget(home, MainWidget.class));

        // The drawer shortcut preference and the open drawer set up the right key press to show
        // the drawer content that lists the widget entry.
        PrefUtil.getEditor().putString(PrefUtil.P_RIGHT_DRAWER_SHORTCUT, "0").commit();
        ((SlidingDrawer) home.findViewById(R.id.sd_app_drawer)).open();
        home.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.gv_drawer_content);
        int entry = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The last entry with subType 17 is taken; if there is none, entry stays -1 and
            // getView fails.
            if (((ItemInfo) grid.getAdapter().getItem(i)).subType == 17) {
                entry = i;
            }
        }
        TextView shown = (TextView) grid.getAdapter().getView(entry, null, grid);
        assertEquals("Friends' status", shown.getText().toString());
        grid.performItemClick(null, entry, entry);
        // Two widgets: the one from the favourites and the one placed from the drawer.
        assertEquals(2, widgets());
    }

    @Test
    public void withoutAnAccountItAsksForOneAndTheSettingsReachPostRefreshAndAccount() throws Exception {
        account("eva@example.com", "Eva Lind", "Tom Berg");
        AHome home = startHome(FAVORITES);
        MainWidget widget = findWidget(home, MainWidget.class);
        // its first refresh, with no account, fails
        waitFor(() -> "NetWork error,Please Reload...".equals(message(widget)));
        // The failed refresh has started ConfigActivity; logging in stores the credentials and
        // finishes it, and the widget then reloads with one friend.
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, started(ConfigActivity.class)).setup().get();
        ((EditText) config.findViewById(R.id.username)).setText("eva@example.com");
        ((EditText) config.findViewById(R.id.password)).setText("pass");
        config.findViewById(R.id.login).performClick();
        SharedPreferences account = home.getSharedPreferences("FaceBookAccount", 0);
        assertEquals("eva@example.com", account.getString("username", null));
        assertEquals("pass", account.getString("password", null));
        assertTrue(config.isFinishing());
        waitFor(() -> list(widget).getAdapter().getCount() == 1);

        widget.findViewById(R.id.faceBookSetting).performClick();
        Intent settings = started(SettingActivity.class);
        // Item 0 reaches MyStatusActivity, item 1 only sends the refresh broadcast, and item 2
        // reaches ConfigActivity; each round builds a fresh menu because every click finishes it.
        Class<?>[] reached = { MyStatusActivity.class, null, ConfigActivity.class };
        for (int item = 0; item < 3; item++) {
            SettingActivity menu = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
            // Clearing first means the check below reads only the broadcast sent by this click.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            menu.getListView().performItemClick(null, item, item);
            if (reached[item] != null) {
                started(reached[item].asSubclass(Activity.class));
            } else {
                assertEquals("com.galnovio.facebook.service",
                        shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
            }
            assertTrue(menu.isFinishing());
        }
    }

    @Test
    public void listsFiveFriendsStatusesAndATapOpensThemAll() throws Exception {
        account("kim@example.com", "Kim Lund", "Pal 1", "Pal 2", "Pal 3", "Pal 4", "Pal 5", "Pal 6");
        storeAccount("kim@example.com", "pass");
        AHome home = startHome(FAVORITES);
        MainWidget widget = findWidget(home, MainWidget.class);
        // Six friends exist but the widget lists five, newest first, with times relative to now.
        waitFor(() -> list(widget).getAdapter().getCount() == 5);
        assertEquals(Arrays.asList("Pal 1", "out & about #1", "10 minutes ago"), row(widget, 0));
        assertEquals(Arrays.asList("Pal 5", "out & about #5", "50 minutes ago"), row(widget, 4));

        list(widget).performItemClick(null, 1, 1);
        FriendsStatusActivity all = Robolectric.buildActivity(FriendsStatusActivity.class,
                started(FriendsStatusActivity.class)).setup().get();
        // The full list holds all six friends, and each name view ends with a colon and a newline.
        assertEquals(6, all.getListAdapter().getCount());
        View last = all.getListAdapter().getView(5, null, all.getListView());
        assertEquals("Pal 6:\n", ((TextView) last.findViewById(R.id.facebook_friendlist_name)).getText().toString());
    }

    @Test
    public void aStatusPostedFromTheWidgetIsReadBack() throws Exception {
        account("ola@example.com", "Ola Nord", "Jon Voss");
        storeAccount("ola@example.com", "pass");
        AHome home = startHome(FAVORITES);
        MainWidget widget = findWidget(home, MainWidget.class);
        waitFor(() -> list(widget).getAdapter().getCount() == 1);

        MyStatusActivity mine = Robolectric.buildActivity(MyStatusActivity.class).setup().get();
        ((EditText) mine.findViewById(R.id.t2)).setText("  off to the hills  ");
        mine.findViewById(R.id.button).performClick();
        waitFor(() -> list(widget).getAdapter().getCount() == 2);
        // The user's own status is newest, so it comes first and reads "a few seconds ago".
        assertEquals(Arrays.asList("Ola Nord", "off to the hills", "a few seconds ago"), row(widget, 0));
        assertEquals("Jon Voss", row(widget, 1).get(0));
    }

    @Test
    public void aStatusThatCannotBePostedIsReportedToTheUser() throws Exception {
        account("siv@example.com", "Siv Alm", "Bo Lid");
        storeAccount("siv@example.com", "pass");
        AHome home = startHome(FAVORITES);
        MainWidget widget = findWidget(home, MainWidget.class);
        waitFor(() -> list(widget).getAdapter().getCount() == 1);

        // The password is changed on the server after login, so the post fails and a toast reports
        // it.
        SocialServer.account("siv@example.com", "changed elsewhere", "Siv Alm");
        MyStatusActivity mine = Robolectric.buildActivity(MyStatusActivity.class).setup().get();
        ((EditText) mine.findViewById(R.id.t2)).setText("never posted");
        mine.findViewById(R.id.button).performClick();
        waitFor(() -> "Username or password error, please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aHomePageLargerThan32KbStillLoads() throws Exception {
        account("max@example.com", "Max Dahl", "Ida Falk");
        // 12000 repetitions of "la " make 36000 characters, above the 32768 of 32 KB, yet the
        // friend's row after that post must still be read.
        SocialServer.post("max@example.com", "la ".repeat(12000), 1);
        storeAccount("max@example.com", "pass");
        AHome home = startHome(FAVORITES);
        MainWidget widget = findWidget(home, MainWidget.class);
        waitFor(() -> list(widget).getAdapter().getCount() == 2);
        assertEquals("Ida Falk", row(widget, 1).get(0));
    }

    @Test
    public void anEntryWithANameOnlyIsListed() throws Exception {
        BaseContent.isLogin = true;
        // The static login flag and list are set directly, so no fetch is involved; an entry
        // holding a name and no status still makes a row.
        GetFriendsStatus.list = new ArrayList<>(Arrays.asList("Ann\n"));
        FriendsStatusActivity all = Robolectric.buildActivity(FriendsStatusActivity.class).setup().get();
        assertEquals(1, all.getListAdapter().getCount());
    }

    @Test
    public void aWrongPasswordOrNoNetworkShowsTheNetworkMessage() throws Exception {
        account("ulf@example.com", "Ulf Aas", "Liv Holm");
        storeAccount("ulf@example.com", "wrong");
        AHome home = startHome(FAVORITES);
        MainWidget widget = findWidget(home, MainWidget.class);
        // A wrong password shows the same message as a network failure.
        waitFor(() -> "NetWork error,Please Reload...".equals(message(widget)));

        storeAccount("ulf@example.com", "pass");
        // The refresh broadcast makes the widget retry with the newly stored credentials.
        home.sendBroadcast(new Intent("com.galnovio.facebook.service"));
        waitFor(() -> message(widget) == null && list(widget).getAdapter().getCount() == 1);

        StubServer.stopAll();
        home.sendBroadcast(new Intent("com.galnovio.facebook.service"));
        // the list changes only when the main thread takes the refresh's result
        long end = System.currentTimeMillis() + 10000;
        // Main-looper tasks run one at a time, and before each one the old row must still be
        // listed, until the error shows or 10 s pass.
        while (!"NetWork error,Please Reload...".equals(message(widget))) {
            assertEquals(1, list(widget).getAdapter().getCount());
            assertTrue(System.currentTimeMillis() < end);
            // The thread sleeps only while the looper is idle, which gives the background refresh
            // time to post its result.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }
}
