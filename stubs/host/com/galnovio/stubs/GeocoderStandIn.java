/*
 * Stand-in: the platform's geocoding service behind android.location.Geocoder (a Robolectric shadow). A position
 * is turned into the address of the nearest city in the weather data (stubs/data/weather, WeatherServer.addCity)
 * within 50 km; farther from every city there is no address, as at sea. Use it with
 * @Config(shadows = GeocoderStandIn.class). placeDevice puts the device at a position: every location provider
 * reports it, as its fix to the listeners and as its last known location.
 */
package com.galnovio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStandIn {
    private static final double MAX_METERS = 50000;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> result = new ArrayList<>();
        WeatherServer.City best = null;
        float bestMeters = Float.MAX_VALUE;
        float[] meters = new float[1];
        for (WeatherServer.City c : WeatherServer.cities()) {
            Location.distanceBetween(latitude, longitude, c.lat, c.lon, meters);
            if (meters[0] < bestMeters) {
                bestMeters = meters[0];
                best = c;
            }
        }
        if (best != null && bestMeters <= MAX_METERS && maxResults > 0) {
            Address a = new Address(Locale.US);
            a.setLocality(best.name);
            a.setAdminArea(best.state);
            a.setCountryCode(best.countryCode);
            a.setCountryName(new Locale("", best.countryCode).getDisplayCountry(Locale.US));
            if (best.code.indexOf('|') == -1) {
                a.setPostalCode(best.code);
            }
            a.setLatitude(latitude);
            a.setLongitude(longitude);
            result.add(a);
        }
        return result;
    }

    /** Puts the device at this position: every location provider reports it. */
    public static void placeDevice(Context context, double latitude, double longitude) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            Location l = new Location(provider);
            l.setLatitude(latitude);
            l.setLongitude(longitude);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(provider, l);
        }
    }
}
