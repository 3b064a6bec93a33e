/*
 * Resolves a place name or a latitude/longitude to a city known to the weather service, and saves
 * it into one widget instance's Config. doInBackground geocodes the query to a single Address and
 * derives a search keyword from it. It then runs AccuweatherClient.updateCity and joins that
 * thread, so cityUpdated has already written into mConfig on the HTTP thread before the config is
 * saved. If the config still has no zipcode, a default city is filled in. onPostExecute then
 * broadcasts a weather reload for the instance.
 */
package com.galnovio.freshface.ui.widgets.weather;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.AsyncTask;

import java.util.List;

class LocateTask extends AsyncTask<LocationQuery, Void, Void> implements AccuweatherListener {

    public LocateTask(Context context, Config config) {
        mGeocoder = new Geocoder(context);
        mConfig = config;
        mContext = context;
    }

    private Geocoder mGeocoder;
    /**
     * Written in doInBackground and read in cityUpdated. cityUpdated can only run when it is
     * non-null, because updateCity is started only after mAddress is set.
     */
    private Address mAddress;
    private Config mConfig;
    private Context mContext;

    @Override
    protected Void doInBackground(LocationQuery... query) {
        LocationQuery q = query[0];
        try {
            // A non-empty name takes precedence over coordinates. NaN in either lat or lon means
            // there are no coordinates, and then no lookup happens.
            if (!TextUtils.isEmpty(q.name)) {
                List<Address> results = mGeocoder.getFromLocationName(q.name, 1);
                if (results.size() > 0) {
                    mAddress = results.get(0);
                }
            } else if (!Double.isNaN(q.lat) && !Double.isNaN(q.lon)) {
                List<Address> results = mGeocoder.getFromLocation(q.lat, q.lon, 1);
                if (results.size() > 0) {
                    mAddress = results.get(0);
                }
            }

            if (mAddress != null) {
                String keyword = getKeyword(mAddress);
                if (!TextUtils.isEmpty(keyword)) {
                    AccuweatherClient queryClient = new AccuweatherClient();
                    queryClient.setListener(this);
                    Thread t = queryClient.updateCity(keyword);
                    // The join makes the city chosen in cityUpdated visible before the checks and
                    // the save below.
                    t.join();
                }
            }
        } catch (Exception e) {
            // Any failure here is only logged, including geocoder I/O errors and interruption of
            // the join. Execution then falls through to the default-city step.
            Log.e("FreshFace", "Problem using geocoder", e);
        }

        // This applies only when there is still no zipcode. A zipcode already present in mConfig,
        // from before or from cityUpdated, is kept even if the lookup failed.
        if (TextUtils.isEmpty(mConfig.cityZipcode)) {
            // default value: Los Angeles
            mConfig.countryName = mContext.getString(R.string.united_states);
            mConfig.cityName = mContext.getString(R.string.los_angeles);
            mConfig.cityZipcode = "90001";
        }

        // This updates the existing row for mConfig.instanceId and does not insert a new one.
        WeatherDBUtil.saveConfig(mContext, mConfig);

        return null;
    }

    @Override
    public void cityUpdated(List<City> cities) {
        // A null or empty result leaves mConfig unchanged.
        if (cities != null && !cities.isEmpty()) {
            if (cities.size() == 1) {
                City c = cities.get(0);
                mConfig.cityName = c.name;
                mConfig.countryName = c.country;
                mConfig.cityZipcode = c.zipcode;
            } else {
                // Scores each candidate against the geocoded Address: a matching country code adds
                // 5, an exact city name adds 3 (or 1 if the name is only a substring), and a
                // matching postal code adds 1. For example, with an Address of US, "Springfield",
                // "12345", a candidate with zipcode "12345" (country "US") named "Springfield"
                // scores 9. Only a strictly higher score replaces the best candidate, so ties keep
                // the earlier one. If every candidate scores 0, nothing is chosen and mConfig
                // stays unchanged.
                String countryCode = mAddress.getCountryCode();
                String cityName = getCity(mAddress);
                String zipCode = mAddress.getPostalCode();
                String accuZipCode;
                String accuCountryCode;
                String accuCityName;
                City mostMatchedCity = null;
                int maxWeight = 0;
                for (City city : cities) {
                    accuCountryCode = getCountryCodeFromAccuweatherZipCode(city.zipcode);
                    accuCityName = city.name;
                    // A zipcode containing '|' is not a plain postal code. It is compared as
                    // empty, so it never matches a non-empty postal code.
                    accuZipCode = city.zipcode.indexOf('|') == -1 ? city.zipcode : "";
                    int currentWeight = 0;
                    if (!TextUtils.isEmpty(countryCode)
                            && countryCode.equalsIgnoreCase(accuCountryCode)) {
                        currentWeight += 5;
                    }
                    if (!TextUtils.isEmpty(cityName)) {
                        if (cityName.equalsIgnoreCase(accuCityName)) {
                            currentWeight += 3;
                        } else {
                            if (accuCityName.toLowerCase().indexOf(cityName.toLowerCase()) != -1) {
                                currentWeight++;
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(zipCode) && zipCode.equalsIgnoreCase(accuZipCode)) {
                        currentWeight++;
                    }

                    if (currentWeight > maxWeight) {
                        maxWeight = currentWeight;
                        mostMatchedCity = city;
                    }
                }
                if (mostMatchedCity != null) {
                    mConfig.cityName = mostMatchedCity.name;
                    mConfig.countryName = mostMatchedCity.country;
                    mConfig.cityZipcode = mostMatchedCity.zipcode;
                }
            }
        }
    }

    /**
     * Returns "US" when the zipcode is null or has no '|'. Otherwise it returns the text after the
     * first '|', up to the second '|' or the end. For example, "A|FR|B" gives "FR", and "A|FR"
     * also gives "FR".
     */
    private String getCountryCodeFromAccuweatherZipCode(String zipcode) {
        int start = zipcode == null ? -1 : zipcode.indexOf('|');
        String countryCode;
        if (start == -1) {
            countryCode = "US";
        } else {
            int end = zipcode.indexOf('|', start + 1);
            if (end == -1) {
                countryCode = zipcode.substring(start + 1);
            } else {
                countryCode = zipcode.substring(start + 1, end);
            }
        }

        return countryCode;
    }

    /**
     * This task only asks for cities, so weather results are not expected.
     */
    @Override
    public void weatherUpdated(List<Weather> weathers) {
    }

    /**
     * Tries locality, then sub-admin area, then admin area. Unlike getKeyword, it stops before the
     * country name because the result is compared with city names. It may still return null.
     */
    private String getCity(Address location) {
        String cityName = location.getLocality();
        if (TextUtils.isEmpty(cityName)) {
            cityName = location.getSubAdminArea();
        }
        if (TextUtils.isEmpty(cityName)) {
            cityName = location.getAdminArea();
        }

        return cityName;
    }

    /**
     * Uses the same fallback chain as getCity, with the country name added as a last resort so the
     * search has some keyword.
     */
    private String getKeyword(Address location) {
        String keyword = location.getLocality();
        if (TextUtils.isEmpty(keyword)) {
            keyword = location.getSubAdminArea();
        }
        if (TextUtils.isEmpty(keyword)) {
            keyword = location.getAdminArea();
        }
        if (TextUtils.isEmpty(keyword)) {
            keyword = location.getCountryName();
        }

        return keyword;
    }

    /**
     * Runs after the config has been saved, so the receiver of the broadcast reloads using the
     * stored settings. The context reference is dropped afterwards.
     */
    protected void onPostExecute(final Void v) {
        Intent intent = new Intent(WeatherView.BROADCAST_RELOAD_WEATHER);
        intent.putExtra(WeatherView.KEY_RELOAD_WEATHER, true);
        intent.putExtra(WeatherView.KEY_INSTANCE_ID, mConfig.instanceId);

        mContext.sendBroadcast(intent);
        mContext = null;
    }
}
