/*
 * Tests of the built-in calendar, music, photo frame, quick note and search bar widgets, each
 * placed on the home workspace from a favourites layout string. Each test starts a home, finds the
 * widget view, and drives it through the stub host's services, content providers and activity
 * results. Several tests restart the process or the home to check that state survives. The
 * calendar tests run the host's started services before waiting on the widget's text.
 */
package com.galnovio.freshface.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.Widget;
import com.galnovio.freshface.ui.views.CellLayout;
import com.galnovio.freshface.ui.widgets.calendar.Calendar;
import com.galnovio.freshface.ui.widgets.music.MusicView;
import com.galnovio.freshface.ui.widgets.photoframe.PhotoFrame;
import com.galnovio.freshface.ui.widgets.quicknote.Note;
import com.galnovio.freshface.ui.widgets.search.SearchBar;
import com.galnovio.stubs.Host;
import com.galnovio.stubs.MediaPlaybackService;
import com.galnovio.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuiltinWidgetsTest {
    private static String widget(String subType, int x, int y, int spanX, int spanY) {
        // Builds a layout holding one widget on screen 2 at cell x,y spanning spanX by spanY; two
        // results can be spliced into one layout.
        return "<favorites><favorite type=\"widget\" subType=\"" + subType + "\" screen=\"2\" x=\"" + x + "\" y=\"" + y
                + "\" spanX=\"" + spanX + "\" spanY=\"" + spanY + "\"/></favorites>";
    }

    @Test
    public void calendarShowsTheNextEventOrNone() throws Exception {
        AHome home = HomeTestSupport.startHome(widget("calendar", 0, 0, 2, 2));
        Calendar calendar = HomeTestSupport.findWidget(home, Calendar.class);
        // Before any event exists, the no-events view appears only after the started services have
        // run.
        Host.runStartedServices(home);
        HomeTestSupport.waitFor(() -> ((TextView) calendar.findViewById(R.id.no_events)).isShown());

        ContentValues event = new ContentValues();
        event.put("title", "Dentist");
        event.put("eventLocation", "Main St");
        // The event starts one hour from now and ends two hours from now, in milliseconds.
        event.put("dtstart", System.currentTimeMillis() + 3600000);
        event.put("dtend", System.currentTimeMillis() + 7200000);
        home.getContentResolver().insert(Uri.parse("content://calendar/events"), event);
        // the next start reads the event at once
        home = HomeTestSupport.startHome(null);
        Calendar shown = HomeTestSupport.findWidget(home, Calendar.class);
        Host.runStartedServices(home);
        HomeTestSupport.waitFor(() -> "Dentist".equals(((TextView) shown.findViewById(R.id.title)).getText().toString()));
        assertEquals("Main St", ((TextView) shown.findViewById(R.id.where)).getText().toString());
        shown.performClick();
        // The click starts an activity in the platform calendar package.
        assertEquals("com.android.calendar", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
    }

    private static String title(Calendar c) {
        return ((TextView) c.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void twoCalendarsBothShowTheNextEventAndAMovedOneKeepsPolling() throws Exception {
        // Replacing the first layout's closing tag with the second's body minus its opening tag
        // gives one layout with calendars at x=0 and x=2.
        AHome home = HomeTestSupport.startHome(widget("calendar", 0, 0, 2, 2).replace("</favorites>",
                widget("calendar", 2, 0, 2, 2).substring("<favorites>".length())));
        ContentValues event = new ContentValues();
        event.put("title", "Dentist");
        event.put("dtstart", System.currentTimeMillis() + 3600000);
        event.put("dtend", System.currentTimeMillis() + 7200000);
        home.getContentResolver().insert(Uri.parse("content://calendar/events"), event);
        home = HomeTestSupport.startHome(null);
        CellLayout screen = (CellLayout) HomeTestSupport.findWidget(home, Calendar.class).getParent();
        // Both calendars sit in the same CellLayout, so children 0 and 1 are the two widgets.
        Calendar first = (Calendar) screen.getChildAt(0), second = (Calendar) screen.getChildAt(1);
        HomeTestSupport.waitFor(() -> "Dentist".equals(title(first)) && "Dentist".equals(title(second)));

        // moved as a drop does it: detached and attached again, the service's new poll finds a sooner event
        screen.removeView(first);
        // Adding back at cell 0,0 with span 2x2 restores the cell it came from.
        screen.addView(first, 0, 0, 2, 2);
        // Only title and start change in the reused values, so the end stays at two hours while
        // Lunch starts in 30 minutes, earlier than Dentist. The moved widget shows Lunch only if
        // its reattachment kept it in the service's poll.
        event.put("title", "Lunch");
        event.put("dtstart", System.currentTimeMillis() + 1800000);
        home.getContentResolver().insert(Uri.parse("content://calendar/events"), event);
        Host.runStartedServices(home);
        HomeTestSupport.waitFor(() -> "Lunch".equals(title(first)) && "Lunch".equals(title(second)));
    }

    @Test
    public void musicBindsTheServiceShowsTheTrackAndSendsCommands() throws Exception {
        AHome home = HomeTestSupport.startHome(widget("music", 0, 0, 4, 1));
        // The stub service's current instance gets a two-track playlist of title, artist and album
        // triples.
        MediaPlaybackService service = MediaPlaybackService.current;
        service.setPlaylist(new String[] { "Song A", "Artist A", "Album A" }, new String[] { "Song B", "Artist B", "Album B" });
        MusicView music = HomeTestSupport.findWidget(home, MusicView.class);
        // The home binds the service asynchronously, so the test waits until it is set before
        // reading the track.
        HomeTestSupport.waitFor(() -> AHome.sService != null);
        HomeTestSupport.idle();
        assertEquals("Song A", ((TextView) music.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Artist A", ((TextView) music.findViewById(R.id.tv_artist)).getText().toString());

        // Next moves to the second track, and play must leave the bound service playing.
        music.findViewById(R.id.btn_next).performClick();
        HomeTestSupport.idle();
        assertEquals("Song B", ((TextView) music.findViewById(R.id.tv_title)).getText().toString());
        music.findViewById(R.id.btn_play).performClick();
        HomeTestSupport.idle();
        assertTrue(AHome.sService.isPlaying());

        // An empty playlist makes the artist line show the empty-playlist string.
        service.setPlaylist();
        HomeTestSupport.idle();
        assertEquals(home.getString(R.string.emptyplaylist), ((TextView) music.findViewById(R.id.tv_artist)).getText().toString());
    }

    @Test
    public void photoFrameShowsThePickedImageAgainAfterARestart() throws Exception {
        AHome home = HomeTestSupport.startHome(widget("photo_frame", 0, 0, 2, 2));
        PhotoFrame frame = HomeTestSupport.findWidget(home, PhotoFrame.class);
        // The frame shows nothing until a photo has been picked.
        assertEquals(null, frame.getDrawable());
        File image = new File(home.getCacheDir(), "beach.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF0088CC);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        frame.performClick();
        // The click asks for an image with GET_CONTENT, and the file URI is handed back as its
        // result.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(home).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Width 40 shows the picked bitmap is shown at its own size.
        assertEquals(40, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());
        // A copy is kept under the widget's photo file name, which the later restart reads back,
        // giving height 30.
        assertTrue(new File(((Widget) frame.getTag()).getPhotoFileName()).exists());

        Start.newProcess();
        home = (AHome) Start.startHome().get();
        ImageView again = HomeTestSupport.findWidget(home, PhotoFrame.class);
        assertEquals(30, ((BitmapDrawable) again.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void quickNoteKeepsItsTextAcrossARestart() throws Exception {
        AHome home = HomeTestSupport.startHome(widget("quicknote", 0, 0, 2, 2));
        Note note = HomeTestSupport.findWidget(home, Note.class);
        ((EditText) note.findViewById(R.id.onenote)).setText("buy milk");
        // The text is saved to a per-instance file named by the widget id: id 3 would give
        // tmpNote3.txt.
        note.sendInTheInfo();
        File file = new File("/sdcard/QuickNote/tmpNote" + ((Widget) note.getTag()).id + ".txt");
        assertTrue(file.exists());

        Start.newProcess();
        home = (AHome) Start.startHome().get();
        Note again = HomeTestSupport.findWidget(home, Note.class);
        assertEquals("buy milk", ((EditText) again.findViewById(R.id.onenote)).getText().toString());
        // Removing the widget from the home deletes its note file as well.
        home.removeItem((Widget) again.getTag(), again);
        assertTrue(!file.exists());
    }

    @Test
    public void searchBarStartsATextOrVoiceSearch() throws Exception {
        AHome home = HomeTestSupport.startHome(widget("search_bar", 0, 0, 4, 1));
        SearchBar bar = HomeTestSupport.findWidget(home, SearchBar.class);
        assertNotNull(bar);
        bar.findViewById(R.id.search_src_text).performClick();
        assertEquals(Intent.ACTION_WEB_SEARCH, shadowOf(home).getNextStartedActivity().getAction());
        bar.findViewById(R.id.search_voice_btn).performClick();
        // The voice button uses RecognizerIntent's web-search action, a separate constant from the
        // Intent action the text field starts.
        assertEquals(android.speech.RecognizerIntent.ACTION_WEB_SEARCH, shadowOf(home).getNextStartedActivity().getAction());
    }
}
