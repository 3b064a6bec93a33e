/*
 * Exercises the weather widget against a local weather server, with GeocoderStandIn shadowing the
 * geocoder so a test decides where the device is. A widget is either put on the real home screen
 * by startHome, which takes its instance id from the item's tag, or inflated into a plain activity
 * by place, which first inserts a config under mId. Tests then wait for the city to show, drive
 * the tap menu through choose and the settings through input, and read the stored Config through
 * WeatherDBUtil to see what was saved.
 */
package com.galnovio.freshface.ui.widgets.weather;

import static com.galnovio.freshface.HomeTestSupport.idle;
import static com.galnovio.freshface.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.freshface.HomeTestSupport;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.freshface.utils.Utilities;
import com.galnovio.stubs.GeocoderStandIn;
import com.galnovio.stubs.WeatherServer;

import java.io.File;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GeocoderStandIn.class)
public class WeatherWidgetTest {
    private Activity mHome;
    private WeatherView mView;
    /**
     * Instance id used by place; startHome replaces it with the id the home gave the widget.
     */
    private int mId = 7;
    /**
     * Kept so a test can destroy the settings, which is when they are saved.
     */
    private ActivityController<WeatherSettings> mSettings;

    @Before
    public void setUp() throws Exception {
        WeatherServer.start();
    }

    /** Starts the home screen with a weather widget, the device being at this place. */
    private void startHome(double lat, double lon) throws Exception {
        // Placed before the home starts, so the widget's first load already finds this place.
        GeocoderStandIn.placeDevice(RuntimeEnvironment.getApplication(), lat, lon);
        mHome = HomeTestSupport.startHome("<favorites><favorite type=\"widget\" subType=\"weather\" screen=\"2\""
                + " x=\"0\" y=\"0\" spanX=\"4\" spanY=\"1\"/></favorites>");
        mView = HomeTestSupport.findWidget((com.galnovio.freshface.ui.AHome) mHome, WeatherView.class);
        // The widget's tag is its ItemInfo, whose id is the instance id configs are stored under.
        mId = ((ItemInfo) mView.getTag()).id;
    }

    /** Places a widget with this config in a plain activity. */
    private void place(String city, String zipcode) {
        mHome = Robolectric.buildActivity(Activity.class).setup().get();
        Config c = new Config();
        c.instanceId = mId;
        c.cityName = city;
        c.cityZipcode = zipcode;
        // Inserted first so the view finds a config under mId when it is given that id.
        WeatherDBUtil.insertConfig(mHome, c);
        mView = (WeatherView) LayoutInflater.from(mHome).inflate(R.layout.widget_weather, null);
        mView.setInstanceId(mId);
        mHome.setContentView(mView);
    }

    private String text(int id) {
        return ((TextView) mView.findViewById(id)).getText().toString();
    }

    private BooleanSupplier shows(String city) {
        // A load counts as shown only when the info block is visible and names this city.
        return () -> mView.findViewById(R.id.ll_info).getVisibility() == View.VISIBLE
                && city.equals(text(R.id.tv_city));
    }

    /** Taps the widget and chooses an operation from its list. */
    private void choose(int item) {
        mView.performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter a = menu.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Menu entries are matched by their text, so the test does not depend on their order.
            if (mHome.getString(item).equals(a.getItem(i))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // Fails the test when the menu lacks the operation.
        throw new AssertionError("no " + mHome.getString(item));
    }

    private WeatherSettings openSettings() {
        // The same instance_id extra the reload broadcasts use to name the widget.
        Intent intent = new Intent(mHome, WeatherSettings.class).putExtra("instance_id", mId);
        mSettings = Robolectric.buildActivity(WeatherSettings.class, intent).setup();
        return mSettings.get();
    }

    private void input(WeatherSettings s, String key, String value) throws Exception {
        Preference p = s.findPreference(key);
        // Calls the click listener directly instead of tapping the list row.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText(value);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // a city search shows its progress dialog (R.id.message) until the cities or the warning come
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != input
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message) == null);
    }

    @Test
    public void showsTheWeatherOfItsCityAndReloadsOnItsInterval() throws Exception {
        startHome(48.86, 2.34);
        waitFor(shows("Paris"));
        // With default units the Paris reading shows in Fahrenheit, high before low.
        assertEquals("59℉", text(R.id.tv_temperature));
        assertEquals("H:64℉ L:50℉", text(R.id.tv_low_high_temperature));
        assertNotNull(((ImageView) mView.findViewById(R.id.iv_weather_icon)).getDrawable());
        // Weekday and date come from the current date, formatted here the same way.
        assertEquals(DateFormat.format("EEEE", new Date()).toString(), text(R.id.tv_weekday));
        assertEquals(DateFormat.format("MMM dd, yyyy", new Date()).toString(), text(R.id.tv_date));

        // the minute tick reloads once the interval (hours) has passed
        Config c = WeatherDBUtil.getConfig(mHome, mId);
        // Auto reload every 2 hours, with a new city so a reload shows as a different temperature.
        c.autoReload = true;
        c.autoReloadInterval = 2;
        c.cityZipcode = "ASI|JP|JA013|TOKYO";
        WeatherDBUtil.saveConfig(mHome, c);
        // The broadcast makes the view take the saved config; the tick right after finds the last
        // update too recent, so Paris's 59℉ stays.
        mHome.sendBroadcast(new Intent(WeatherView.BROADCAST_RELOAD_WEATHER).putExtra("instance_id", mId));
        mHome.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertEquals("59℉", text(R.id.tv_temperature));
        // Moved two hours back, so the interval counts as passed and the next tick loads Tokyo's
        // 68℉.
        c.lastWeatherUpdateTime -= 2 * 3600000L;
        WeatherDBUtil.saveConfig(mHome, c);
        mHome.sendBroadcast(new Intent(WeatherView.BROADCAST_RELOAD_WEATHER).putExtra("instance_id", mId));
        mHome.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor(() -> "68℉".equals(text(R.id.tv_temperature)));
    }

    @Test
    public void forecastListsTheStoredDays() throws Exception {
        startHome(55.75, 37.62);
        waitFor(shows("Moscow"));
        // Choosing forecast starts WeatherForecast; the test builds it from the recorded intent.
        choose(R.string.forecast);
        Intent intent = shadowOf(mHome).getNextStartedActivity();
        ListView list = Robolectric.buildActivity(WeatherForecast.class, intent).setup().get().getListView();
        // Five stored days for Moscow.
        assertEquals(5, list.getAdapter().getCount());
        View day2 = list.getAdapter().getView(1, null, list);
        // Each day reads low ~ high, then the condition, then the wind.
        assertEquals("12℉ ~ 25℉, Flurries, N at 11 mph",
                ((TextView) day2.findViewById(R.id.tv_condition)).getText().toString());
    }

    @Test
    public void settingsChooseACityAndUnitsAndTheWidgetReloads() throws Exception {
        startHome(35.68, 139.65);
        waitFor(shows("Tokyo"));
        choose(R.string.settings);
        Intent intent = shadowOf(mHome).getNextStartedActivity();
        mSettings = Robolectric.buildActivity(WeatherSettings.class, intent).setup();
        WeatherSettings s = mSettings.get();
        // Searching paris lists more than one Paris; index 1 is the one in Texas.
        input(s, "pref.screen.country.city", "paris");
        AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Paris, Texas", cities.getListView().getAdapter().getItem(1).toString());
        shadowOf(cities).clickOnItem(1);
        // Calls the change listener directly with true, as turning Celsius on would.
        s.findPreference("pref.use.celsius").getOnPreferenceChangeListener().onPreferenceChange(null, true);
        // Leaving the settings saves them, and the widget reloads the new city in the new unit.
        mSettings.pause().stop().destroy();
        waitFor(shows("Paris"));
        assertEquals("31℃", text(R.id.tv_temperature));
        // For this city the stored code is the plain 75460 rather than the pipe-separated form.
        assertEquals("75460", WeatherDBUtil.getConfig(mHome, mId).cityZipcode);
    }

    @Test
    public void locateFindsTheCityOfTheDevicesLocation() throws Exception {
        startHome(33.97, -118.25);
        waitFor(shows("Los Angeles"));
        // Locate starts listening for the device's location; the next placement is what answers
        // it.
        choose(R.string.locate);
        // the geocoder says Paris, France: of the two Paris the service knows, the French one
        GeocoderStandIn.placeDevice(mHome, 48.86, 2.34);
        waitFor(shows("Paris"));
        assertEquals("EUR|FR|FR012|PARIS", WeatherDBUtil.getConfig(mHome, mId).cityZipcode);
    }

    @Test
    public void aWidgetMovedWhileLocatingLeavesTheLocationManagerAndAsksAgain() throws Exception {
        startHome(33.97, -118.25);
        waitFor(shows("Los Angeles"));
        choose(R.string.locate);
        // Taking the view off its parent must unregister it from location updates, as the listener
        // check confirms.
        ViewGroup screen = (ViewGroup) mView.getParent();
        screen.removeView(mView);
        LocationManager lm = (LocationManager) mHome.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(mView));
        // Put back, it asks for the location again, so the new placement still reaches it.
        screen.addView(mView);
        GeocoderStandIn.placeDevice(mHome, 48.86, 2.34);
        waitFor(shows("Paris"));
    }

    @Test
    public void unknownCityShowsTheRetryHint() throws Exception {
        // A code the server does not know makes the load fail.
        place("Nowhere", "EUR|XX|XX000|NOWHERE");
        waitFor(() -> mView.findViewById(R.id.tv_hint).getVisibility() == View.VISIBLE);
        // The failure shows the click-to-retry hint in place of the weather.
        assertEquals(mHome.getString(R.string.hint_click_to_retry), text(R.id.tv_hint));
    }

    @Test
    public void settingsWarnWhenNoCityIsFoundRefuseBadIntervalsAndListEachSearchsCities() throws Exception {
        place("Los Angeles", "90001");
        WeatherSettings s = openSettings();
        // No city matches, so the warning comes instead of a list.
        input(s, "pref.screen.country.city", "atlantis");
        assertEquals(s.getString(R.string.warning_failed_to_get_cities),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Refused with a warning; the interval checked at the end still reads 0.
        input(s, "pref.auto.reload.interval", "0");
        assertEquals(s.getString(R.string.warning_auto_reload_interval_invalid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        input(s, "pref.screen.country.city", "paris");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // A second search replaces the first choice; London's own list is shown and its first item
        // is saved.
        input(s, "pref.screen.country.city", "london");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Destroying the settings saves them before the config is read.
        mSettings.pause().stop().destroy();
        Config c = WeatherDBUtil.getConfig(mHome, mId);
        assertEquals(0, c.autoReloadInterval);
        assertEquals("EUR|UK|UK001|LONDON", c.cityZipcode);
    }

    @Test
    public void importedSettingsReplaceTheConfigs() {
        place("Los Angeles", "90001");
        // The file to import uses this column layout and user version 5; the import turns each row
        // into a Config.
        File file = new File(mHome.getCacheDir(), "weather.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY, instance_id INTEGER, color INTEGER,"
                + " text_color INTEGER, country_name TEXT, city_name TEXT, city_zipcode TEXT, unit_system TEXT,"
                + " autoReload INTEGER, autoReloadInterval INTEGER)");
        // One row for instance 9: id 12, text color -256, Tokyo, unit system SI, auto reload every
        // 3.
        db.execSQL("INSERT INTO config VALUES (12, 9, 0, -256, 'Japan', 'Tokyo', 'ASI|JP|JA013|TOKYO', 'SI', 1, 3)");
        db.setVersion(5);
        db.close();
        assertTrue(Utilities.importWeatherDatabase(mHome, file));
        // The config placed for mId is gone: importing replaces the stored configs, it does not
        // merge them.
        assertNull(WeatherDBUtil.getConfig(mHome, mId));
        Config c = WeatherDBUtil.getConfig(mHome, 9);
        assertEquals(12, c.id);
        assertEquals("ASI|JP|JA013|TOKYO", c.cityZipcode);
        // -256 read as a 32-bit int is 0xFFFFFF00.
        assertEquals(0xffffff00, c.textColor);
        // Unit system SI reads as Celsius.
        assertTrue(c.useCelsius() && c.autoReload);
        assertEquals(3, c.autoReloadInterval);
    }
}
