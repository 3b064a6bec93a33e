/*
 * Drives the quick-tweet widget end to end under Robolectric. setUp starts StatusServer with one
 * account and opens an AHome holding a single quicktweet favorite, then finds its Tweeter and
 * instance id. signIn reaches QuickTweetSettings only through the intent the widget's profile
 * button starts. signedIn waits for that activity to finish and tears it down, so the widget has
 * credentials before any post. post records every text the message field shows after go is
 * pressed, which lets tests assert the exact Sending/Sent/cleared sequence. Saved credentials are
 * checked as per-instance files next to the app's files directory.
 */
package com.galnovio.freshface.ui.widgets.quicktweet;

import static com.galnovio.freshface.HomeTestSupport.idle;
import static com.galnovio.freshface.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.Widget;
import com.galnovio.stubs.StatusServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickTweetTest {
    /**
     * One quicktweet widget on screen 2, spanning 4 by 1 cells, so findWidget in setUp has exactly
     * one Tweeter to return.
     */
    private static final String FAVORITES = "<favorites><favorite type=\"widget\" subType=\"quicktweet\""
            + " screen=\"2\" x=\"0\" y=\"0\" spanX=\"4\" spanY=\"1\"/></favorites>";
    private AHome mHome;
    private Tweeter mTweeter;
    /**
     * Instance id from the widget's Widget tag; it names the credential files and must be the id
     * the settings intent carries.
     */
    private int mId;

    @Before
    public void setUp() throws Exception {
        StatusServer.start();
        // The account every successful sign-in uses; postRefusedByTheService re-adds it with
        // another password to make the saved one stale.
        StatusServer.addAccount("alice", "secret");
        mHome = HomeTestSupport.startHome(FAVORITES);
        mTweeter = HomeTestSupport.findWidget(mHome, Tweeter.class);
        mId = ((Widget) mTweeter.getTag()).id;
    }

    /**
     * Credential file for this widget instance in the parent of the files directory: kind "u" with
     * mId 5 gives ".u5.tmp", kind "p" gives ".p5.tmp".
     */
    private File credentials(String kind) {
        return new File(mHome.getFilesDir().getParentFile(), "." + kind + mId + ".tmp");
    }

    /** Opens the sign-in screen from the widget's profile button and presses sign in with the given fields. */
    private ActivityController<QuickTweetSettings> signIn(String user, String password) {
        mTweeter.findViewById(R.id.profilebutton).performClick();
        Intent intent = shadowOf(mHome).getNextStartedActivity();
        // The settings screen must be told which widget it serves; a missing extra reads as -1 and
        // fails the assertion.
        assertEquals(mId, intent.getIntExtra(QuickTweetSettings.BC_KEY_INSTANCE_ID, -1));
        // setup() runs the activity through create, start and resume, so its fields exist before
        // they are filled.
        ActivityController<QuickTweetSettings> controller = Robolectric.buildActivity(QuickTweetSettings.class, intent).setup();
        ((TextView) controller.get().findViewById(R.id.username)).setText(user);
        ((TextView) controller.get().findViewById(R.id.password)).setText(password);
        // Does not wait: callers decide, because a failed or rejected sign-in leaves the activity
        // open rather than finishing it.
        controller.get().findViewById(R.id.loginbutton).performClick();
        return controller;
    }

    private void signedIn() throws Exception {
        ActivityController<QuickTweetSettings> controller = signIn("alice", "secret");
        // The server check is asynchronous; finishing is the success signal, since a refused
        // sign-in keeps the activity open.
        waitFor(() -> controller.get().isFinishing());
        // Destroying the settings activity and idling lets the widget react to it closing; only
        // then does the go button get its listener.
        controller.pause().stop().destroy();
        idle();
    }

    /** Types the message, presses go and gives back every text the message field showed until it cleared. */
    private List<String> post(String text) throws Exception {
        TextView message = (TextView) mTweeter.findViewById(R.id.message);
        // The text is set before the watcher is added, so typing is not recorded and the list
        // starts with the widget's first status text.
        message.setText(text);
        List<String> shown = new ArrayList<>();
        message.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        mTweeter.findViewById(R.id.gobutton).performClick();
        // An empty string means the field was cleared, which ends every post sequence, whether
        // sent or refused.
        waitFor(() -> shown.contains(""));
        return shown;
    }

    @Test
    public void signInChecksCredentialsSavesThemAndMakesWidgetUsable() throws Exception {
        ActivityController<QuickTweetSettings> controller = signIn("", "");
        // Empty user and password are rejected locally with a toast, and the widget stays without
        // a go listener.
        assertEquals(mHome.getString(R.string.qt_hint_login_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(mTweeter.findViewById(R.id.gobutton).hasOnClickListeners());

        ((TextView) controller.get().findViewById(R.id.username)).setText("alice");
        ((TextView) controller.get().findViewById(R.id.password)).setText("secret");
        controller.get().findViewById(R.id.loginbutton).performClick();
        waitFor(() -> controller.get().isFinishing());
        idle();
        assertEquals(mHome.getString(R.string.qt_hint_login_success), ShadowToast.getTextOfLatestToast());
        // Each file holds the Base64 of its value, so "alice" in the u file and "secret" in the p
        // file; trim drops any trailing newline.
        assertEquals(Base64.getEncoder().encodeToString("alice".getBytes()), Files.readString(credentials("u").toPath()).trim());
        assertEquals(Base64.getEncoder().encodeToString("secret".getBytes()), Files.readString(credentials("p").toPath()).trim());

        // The listener appears only after the settings activity is destroyed, not merely when it
        // is finishing.
        controller.pause().stop().destroy();
        idle();
        assertTrue(mTweeter.findViewById(R.id.gobutton).hasOnClickListeners());
    }

    @Test
    public void signInKeepsCredentialsOffTheSharedCard() throws Exception {
        signedIn();
        assertTrue(credentials("p").exists() && credentials("u").exists());
        File card = Environment.getExternalStorageDirectory();
        // Files with the same names must not exist on external storage, only in the app's own data
        // directory.
        assertFalse(new File(card, ".p" + mId + ".tmp").exists() || new File(card, ".u" + mId + ".tmp").exists());
    }

    @Test
    public void refusedSignInShowsFailureAndSavesNothing() throws Exception {
        ActivityController<QuickTweetSettings> controller = signIn("alice", "wrong");
        // The refusal arrives asynchronously, so the test waits for the failure toast rather than
        // checking it at once.
        waitFor(() -> mHome.getString(R.string.qt_hint_login_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(controller.get().isFinishing());
        assertFalse(credentials("p").exists() || credentials("u").exists());
    }

    @Test
    public void postShowsSendingThenSentThenClearsAndTheServiceHasIt() throws Exception {
        signedIn();
        // Counting first keeps the test independent of statuses StatusServer already holds for the
        // account.
        int before = StatusServer.statuses("alice").size();

        assertEquals(Arrays.asList("Sending...", "Sent!", ""), post("hello from the desktop"));
        List<StatusServer.Status> statuses = StatusServer.statuses("alice");
        assertEquals(before + 1, statuses.size());
        // The new status sits at index before, with the message text and the widget's source tag.
        assertEquals("hello from the desktop", statuses.get(before).text);
        assertEquals("ahomequicktweet", statuses.get(before).source);
        // After the field clears, the go button is clickable again for the next post.
        assertTrue(mTweeter.findViewById(R.id.gobutton).isClickable());
    }

    @Test
    public void postRefusedByTheServiceShowsNotSentThenClears() throws Exception {
        signedIn();
        int before = StatusServer.statuses("alice").size();
        // Changing the password on the server makes the saved credentials stale, so the post is
        // refused and nothing is stored.
        StatusServer.addAccount("alice", "changed elsewhere");

        assertEquals(Arrays.asList("Sending...", "Tweet not sent...", ""), post("never arrives"));
        assertEquals(before, StatusServer.statuses("alice").size());
    }

    @Test
    public void removingTheWidgetDeletesItsCredentials() throws Exception {
        signedIn();
        assertTrue(credentials("p").exists() && credentials("u").exists());

        // Removing the widget through AHome must delete both of its credential files.
        mHome.removeItem((Widget) mTweeter.getTag(), mTweeter);
        assertFalse(credentials("p").exists() || credentials("u").exists());
    }
}
