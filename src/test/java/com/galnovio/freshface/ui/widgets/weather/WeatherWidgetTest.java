package com.galnovio.freshface.ui.widgets.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.freshface.R;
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
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GeocoderStandIn.class)
public class WeatherWidgetTest {
    private static final int ID = 7;
    private Activity mHome;
    private WeatherView mView;

    @Before
    public void setUp() throws Exception {
        WeatherServer.start();
        mHome = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
        assertTrue(cond.getAsBoolean());
    }

    private Config config(String city, String country, String zipcode, String unit) {
        Config c = new Config();
        c.instanceId = ID;
        c.cityName = city;
        c.countryName = country;
        c.cityZipcode = zipcode;
        c.unitSystem = unit;
        c.textColor = 0xffffffff;
        WeatherDBUtil.insertConfig(mHome, c);
        return WeatherDBUtil.getConfig(mHome, ID);
    }

    /** Places the widget on the home screen as the launcher does. */
    private WeatherView place() {
        mView = (WeatherView) LayoutInflater.from(mHome).inflate(R.layout.widget_weather, null);
        mView.setInstanceId(ID);
        mHome.setContentView(mView);
        return mView;
    }

    private String text(int id) {
        return ((TextView) mView.findViewById(id)).getText().toString();
    }

    private BooleanSupplier shows(String city) {
        return () -> mView.findViewById(R.id.ll_info).getVisibility() == View.VISIBLE
                && city.equals(text(R.id.tv_city));
    }

    /** Taps the widget and chooses an operation from its list. */
    private void choose(int item) {
        mView.performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence wanted = mHome.getString(item);
        ListAdapter a = menu.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (wanted.equals(a.getItem(i))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + wanted);
    }

    @Test
    public void showsTheConfiguredCityAndReloadsOnItsInterval() {
        Config c = config("Paris", "Ile-de-France", "EUR|FR|FR012|PARIS", "SI");
        c.autoReload = true;
        c.autoReloadInterval = 2;
        WeatherDBUtil.saveConfig(mHome, c);
        place();
        waitFor(shows("Paris"));
        assertEquals("15℃", text(R.id.tv_temperature));
        assertEquals("H:17℃ L:10℃", text(R.id.tv_low_high_temperature));
        assertNotNull(((ImageView) mView.findViewById(R.id.iv_weather_icon)).getDrawable());
        Date today = new Date();
        assertEquals(DateFormat.format("EEEE", today).toString(), text(R.id.tv_weekday));
        assertEquals(DateFormat.format("MMM dd, yyyy", today).toString(), text(R.id.tv_date));

        // the minute tick reloads only once the interval (hours) has passed
        long loaded = WeatherDBUtil.getConfig(mHome, ID).lastWeatherUpdateTime;
        mHome.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertEquals(loaded, WeatherDBUtil.getConfig(mHome, ID).lastWeatherUpdateTime);
        c = WeatherDBUtil.getConfig(mHome, ID);
        c.cityName = "Tokyo";
        c.cityZipcode = "ASI|JP|JA013|TOKYO";
        c.lastWeatherUpdateTime = System.currentTimeMillis() - 2 * 3600000L;
        WeatherDBUtil.saveConfig(mHome, c);
        mHome.sendBroadcast(new Intent(WeatherView.BROADCAST_RELOAD_WEATHER).putExtra("instance_id", ID));
        idle();
        assertEquals("15℃", text(R.id.tv_temperature));
        mHome.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitFor(() -> "20℃".equals(text(R.id.tv_temperature)));
    }

    @Test
    public void unknownCityShowsTheRetryHint() {
        config("Nowhere", "Noland", "EUR|XX|XX000|NOWHERE", "US");
        place();
        waitFor(() -> mView.findViewById(R.id.tv_hint).getVisibility() == View.VISIBLE);
        assertEquals(mHome.getString(R.string.hint_click_to_retry), text(R.id.tv_hint));
        assertTrue(WeatherDBUtil.getWeatherInfo(mHome, WeatherDBUtil.getConfig(mHome, ID)).isEmpty());
    }

    @Test
    public void forecastListsTheStoredDays() {
        config("Moscow", "Moscow", "EUR|RU|RS052|MOSCOW", "US");
        place();
        waitFor(shows("Moscow"));
        choose(R.string.forecast);
        Intent intent = shadowOf(mHome).getNextStartedActivity();
        assertEquals(WeatherForecast.class.getName(), intent.getComponent().getClassName());
        WeatherForecast forecast = Robolectric.buildActivity(WeatherForecast.class, intent).setup().get();
        ListView list = forecast.getListView();
        assertEquals(5, list.getAdapter().getCount());
        View day2 = list.getAdapter().getView(1, null, list);
        assertEquals("12℉ ~ 25℉, Flurries, N at 11 mph",
                ((TextView) day2.findViewById(R.id.tv_condition)).getText().toString());
    }

    private WeatherSettings openSettings() {
        choose(R.string.settings);
        Intent intent = shadowOf(mHome).getNextStartedActivity();
        assertEquals(WeatherSettings.class.getName(), intent.getComponent().getClassName());
        mSettings = Robolectric.buildActivity(WeatherSettings.class, intent).setup();
        return mSettings.get();
    }

    private ActivityController<WeatherSettings> mSettings;

    private void searchCity(WeatherSettings s, String keyword) {
        Preference city = s.findPreference("pref.screen.country.city");
        city.getOnPreferenceClickListener().onPreferenceClick(city);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText(keyword);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // then the progress dialog (R.id.message), then the cities or the warning
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != input
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message) == null);
    }

    @Test
    public void settingsSearchACityAndTheWidgetReloads() {
        config("Los Angeles", "California", "90001", "US");
        place();
        waitFor(shows("Los Angeles"));
        WeatherSettings s = openSettings();
        searchCity(s, "paris");
        AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, cities.getListView().getAdapter().getCount());
        assertEquals("Paris, Texas", cities.getListView().getAdapter().getItem(1).toString());
        shadowOf(cities).clickOnItem(0);
        ((Preference) s.findPreference("pref.use.celsius")).getOnPreferenceChangeListener()
                .onPreferenceChange(null, Boolean.TRUE);
        mSettings.pause().stop().destroy();
        waitFor(shows("Paris"));
        assertEquals("15℃", text(R.id.tv_temperature));
        Config c = WeatherDBUtil.getConfig(mHome, ID);
        assertEquals("EUR|FR|FR012|PARIS", c.cityZipcode);
        assertEquals("Ile-de-France", c.countryName);
    }

    @Test
    public void settingsWarnWhenNoCityIsFoundAndRefuseBadIntervals() {
        config("Los Angeles", "California", "90001", "US");
        place();
        waitFor(shows("Los Angeles"));
        WeatherSettings s = openSettings();
        searchCity(s, "atlantis");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.warning_failed_to_get_cities), shadowOf(warning).getMessage());

        Preference interval = s.findPreference("pref.auto.reload.interval");
        interval.getOnPreferenceClickListener().onPreferenceClick(interval);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText("0");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(s.getString(R.string.warning_auto_reload_interval_invalid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        mSettings.pause().stop().destroy();
        assertEquals(0, WeatherDBUtil.getConfig(mHome, ID).autoReloadInterval);
    }

    @Test
    public void secondSearchOffersItsOwnCities() {
        config("Los Angeles", "California", "90001", "US");
        place();
        waitFor(shows("Los Angeles"));
        WeatherSettings s = openSettings();
        searchCity(s, "paris");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        searchCity(s, "london");
        AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("London, Greater London", cities.getListView().getAdapter().getItem(0).toString());
        shadowOf(cities).clickOnItem(0);
        mSettings.pause().stop().destroy();
        assertEquals("EUR|UK|UK001|LONDON", WeatherDBUtil.getConfig(mHome, ID).cityZipcode);
    }

    @Test
    public void locateFindsTheCityOfTheDevicesLocation() {
        config("Los Angeles", "California", "90001", "US");
        place();
        waitFor(shows("Los Angeles"));
        choose(R.string.locate);
        GeocoderStandIn.placeDevice(mHome, 48.86, 2.34);
        waitFor(shows("Paris"));
        assertEquals("EUR|FR|FR012|PARIS", WeatherDBUtil.getConfig(mHome, ID).cityZipcode);
        assertFalse(mView.findViewById(R.id.pb_progress).getVisibility() == View.VISIBLE);
    }

    @Test
    public void importedSettingsReplaceTheConfigs() {
        config("Los Angeles", "California", "90001", "US");
        File file = new File(mHome.getCacheDir(), "weather.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY, instance_id INTEGER, color INTEGER,"
                + " text_color INTEGER, country_name TEXT, city_name TEXT, city_zipcode TEXT, unit_system TEXT,"
                + " autoReload INTEGER, autoReloadInterval INTEGER)");
        db.execSQL("INSERT INTO config VALUES (12, 9, -16777216, -256, 'Japan', 'Tokyo', 'ASI|JP|JA013|TOKYO',"
                + " 'SI', 1, 3)");
        db.setVersion(5);
        db.close();
        assertTrue(Utilities.importWeatherDatabase(mHome, file));
        assertEquals(null, WeatherDBUtil.getConfig(mHome, ID));
        Config c = WeatherDBUtil.getConfig(mHome, 9);
        assertEquals(12, c.id);
        assertEquals("ASI|JP|JA013|TOKYO", c.cityZipcode);
        assertEquals(0xffffff00, c.textColor);
        assertTrue(c.useCelsius() && c.autoReload);
        assertEquals(3, c.autoReloadInterval);
    }
}
