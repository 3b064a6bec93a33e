/*
 * Tests the showtimes widget, its theater search screen and its info screen against
 * ShowtimesServer. setUp copies the showtimes data into a temporary folder, serves it from there
 * and deletes any stored showtimes.properties; tearDown points the server back at the shared data.
 * startWidget either lets the widget locate the device or, given a zip code, saves a Config first
 * and waits until the expected theater line shows. theater() and movie(i) read the widget's text
 * only once it is loaded or in range, returning null otherwise. SelectTheater is reached through
 * the intent the widget's search button starts, and its result flows back to the widget and the
 * stored zip code when it closes.
 */
package com.galnovio.freshface.ui.widgets.showtimes;

import static com.galnovio.freshface.HomeTestSupport.idle;
import static com.galnovio.freshface.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.stubs.GeocoderStandIn;
import com.galnovio.stubs.ShowtimesServer;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GeocoderStandIn.class)
public class ShowtimesWidgetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path mData;
    private AHome mHome;
    private MovieView mView;

    @Before
    public void setUp() throws Exception {
        // serve a copy of stubs/data/showtimes that a test may edit
        mData = tmp.getRoot().toPath();
        // A per-test copy lets reloadFromTheList rewrite theaters.txt without touching the shared
        // data files.
        for (File f : new File("stubs/data/showtimes").listFiles()) {
            Files.copy(f.toPath(), mData.resolve(f.getName()));
        }
        ShowtimesServer.setDataDir(mData);
        ShowtimesServer.start();
        // The widget starts with no stored zip code unless a test saves one before startWidget.
        RuntimeEnvironment.getApplication().deleteFile("showtimes.properties");
    }

    @After
    public void tearDown() {
        // Points the server back at the shared data, since the temporary folder is removed after
        // the test.
        ShowtimesServer.setDataDir(Paths.get("stubs/data/showtimes"));
    }

    private void startWidget() throws Exception {
        mHome = HomeTestSupport.startHome("<favorites><favorite type=\"widget\" subType=\"showtimes\" screen=\"2\""
                + " x=\"0\" y=\"0\" spanX=\"4\" spanY=\"2\"/></favorites>");
        mView = HomeTestSupport.findWidget(mHome, MovieView.class);
    }

    /** Starts the widget with this zip code stored, and waits for the theater it shows. */
    private void startWidget(String zip, String theater) throws Exception {
        // Saved before AHome starts, so the widget loads this zip code instead of locating the
        // device.
        Config c = new Config();
        c.zipCode = zip;
        ShowtimesUtil.saveConfig(RuntimeEnvironment.getApplication(), c);
        startWidget();
        waitFor(() -> theater.equals(theater()));
    }

    /** The theater line of the widget once it is no longer loading. */
    private String theater() {
        TextView tv = (TextView) mView.findViewById(R.id.tv_theater);
        // Returns null while the line is hidden, so waitFor comparisons keep failing until loading
        // ends.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    private String movie(int i) {
        ListView list = (ListView) mView.findViewById(R.id.lv_showtimes);
        // Renders a row through the adapter with no recycled view; an index past the end gives
        // null, so movie(2) being null means exactly two movies.
        return i < list.getAdapter().getCount() ? ((TextView) list.getAdapter().getView(i, null, list)).getText().toString() : null;
    }

    private static String storedZip() {
        return ShowtimesUtil.loadConfig(RuntimeEnvironment.getApplication()).zipCode;
    }

    private ActivityController<SelectTheater> openSelectTheater() throws Exception {
        mView.findViewById(R.id.btn_search).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The search button must start SelectTheater, checked by class name before the activity is
        // built from the same intent.
        assertEquals(SelectTheater.class.getName(), intent.getComponent().getClassName());
        ActivityController<SelectTheater> c = Robolectric.buildActivity(SelectTheater.class, intent).setup();
        // the result fills the spinner and closes the progress dialog at once
        waitFor(() -> ((Spinner) c.get().findViewById(R.id.theatersList_win)).getAdapter() != null);
        return c;
    }

    @Test
    public void locatesTheDeviceAndShowsTheFirstTheater() throws Exception {
        // The placed device resolves to zip 94102, which the widget then stores, as the assertion
        // below shows.
        GeocoderStandIn.placeDevice(RuntimeEnvironment.getApplication(), 37.7793, -122.4193);
        startWidget();
        waitFor(() -> "Market Street Cinema".equals(theater()));
        assertEquals("94102", storedZip());
        assertEquals("Fog City (PG)\n12:10pm 3:20pm 6:40pm", movie(0));
        assertEquals("Cable Car Caper (G)\n10:00am 1:00pm", movie(1));
        assertNull(movie(2));
    }

    @Test
    public void withNoLocationProviderTheWidgetFallsBackTo90001() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With every provider disabled, the widget cannot locate the device and uses 90001.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        startWidget();
        waitFor(() -> "AMC Florence 15".equals(theater()));
        assertEquals("90001", storedZip());
    }

    @Test
    public void unknownZipShowsNoTheaterFound() throws Exception {
        String none = RuntimeEnvironment.getApplication().getString(R.string.hint_no_theater_found);
        // Zip 00000 has no theater, so the widget shows the not-found hint in its theater line and
        // lists no movies.
        startWidget("00000", none);
        assertNull(movie(0));

        // SelectTheater warns and shows its placeholder
        SelectTheater select = openSelectTheater().get();
        // The latest dialog carries the same not-found text, and the info area's first line is
        // SelectTheater's placeholder.
        assertEquals(none, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("The ZipCode is unavailable,", ((TextView) select.findViewById(R.id.theaterInfo_win)).getText()
                .toString().split("\n")[0]);
    }

    @Test
    public void selectTheaterByZipCodeAndTheWidgetShowsIt() throws Exception {
        startWidget("90001", "AMC Florence 15");
        ActivityController<SelectTheater> c = openSelectTheater();
        SelectTheater select = c.get();
        Spinner spinner = (Spinner) select.findViewById(R.id.theatersList_win);
        // The spinner lists the zip's theaters in order; index 1 is the second one for 90001.
        assertEquals("Regal Slauson 8", spinner.getItemAtPosition(1));

        ((EditText) select.findViewById(R.id.zip_win)).setText("94102");
        select.findViewById(R.id.search_win).performClick();
        // the spinner's list keeps the shown theaters until the result reaches the UI thread
        for (int i = 0; i < 150 && "AMC Florence 15".equals(spinner.getItemAtPosition(0)); i++) {
            Thread.sleep(20);
        }
        assertEquals("AMC Florence 15", spinner.getItemAtPosition(0));
        // Once the result is delivered, the new zip's theaters replace the list.
        waitFor(() -> "Market Street Cinema".equals(spinner.getItemAtPosition(0)));
        // Choosing index 1 shows that theater's name and address and fills the movie list.
        spinner.setSelection(1);
        waitFor(() -> ((TextView) select.findViewById(R.id.theaterInfo_win)).getText().toString()
                .equals("Castro Picture House\n429 Castro St, San Francisco, CA 94114"));
        ListView movies = (ListView) select.findViewById(R.id.movieList_win);
        View row = movies.getAdapter().getView(0, null, movies);
        assertEquals("Summer Reel (PG-13)", ((TextView) row.findViewById(R.id.movie_name)).getText().toString());
        assertEquals("7:00pm 9:15pm", ((TextView) row.findViewById(R.id.movie_times)).getText().toString());

        // Closing SelectTheater hands the chosen theater to the widget and stores the searched zip
        // code.
        c.pause().stop().destroy();
        idle();
        assertEquals("Castro Picture House", theater());
        assertEquals("Summer Reel (PG-13)\n7:00pm 9:15pm", movie(0));
        assertEquals("94102", storedZip());
    }

    @Test
    public void infoButtonShowsTheTheatersNameAddressAndPhone() throws Exception {
        startWidget("90001", "AMC Florence 15");
        mView.findViewById(R.id.btn_info).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TheaterInfoActivity info = Robolectric.buildActivity(TheaterInfoActivity.class, intent).setup().get();
        assertEquals("AMC Florence 15\n100 Main St, Los Angeles, CA 90001\n(323) 555-0100",
                ((TextView) info.findViewById(R.id.tv_theater_info)).getText().toString());
    }

    @Test
    public void reloadFromTheList() throws Exception {
        startWidget("90001", "AMC Florence 15");
        // Replaces the data file with a single theater line, so only a real refetch can show it.
        Files.write(mData.resolve("theaters.txt"), List.of("90001;Vista Twin;4473 Sunset Dr;(323) 555-0900;Night Owl (R)=11:59pm"));
        ListView list = (ListView) mView.findViewById(R.id.lv_showtimes);
        // Tapping any row opens a menu whose first entry reloads everything from the server.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mHome.getString(R.string.reload_all), menu.getListView().getAdapter().getItem(0));
        // Clicking entry 0 triggers the reload; the widget then shows the rewritten theater and
        // its one movie.
        menu.getListView().performItemClick(null, 0, 0);
        waitFor(() -> "Vista Twin".equals(theater()));
        assertEquals("Night Owl (R)\n11:59pm", movie(0));
    }
}
