/*
 * Fetches weather reports and city search results over HTTP on a background thread, parses the XML
 * body with XMLParser and hands the list to the one registered listener. Each request builds a URL
 * and escapes it with Utilities.escapeSpecialCharForUrlSegments before running a GET with a client
 * from createHttpClient. A status of 300 or above, or any exception, is reported to the listener
 * as null instead of a list. The connection manager is shut down in a finally block after each
 * request, whether it succeeded or failed.
 */
package com.galnovio.freshface.ui.widgets.weather;

import com.galnovio.freshface.ui.widgets.WebClient;
import com.galnovio.freshface.utils.Utilities;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AccuweatherClient extends WebClient {
    public AccuweatherClient() {
    }

    /**
     * Volatile because it is set on the caller's thread and read on the worker threads. It is
     * checked for null before every callback, so a request can run with no listener.
     */
    private volatile AccuweatherListener mListener;

    public AccuweatherListener getListener() {
        return mListener;
    }

    public void setListener(AccuweatherListener listener) {
        this.mListener = listener;
    }

    /**
     * Returns at once and does not block. The result arrives through weatherUpdated on the worker
     * thread, not on the caller's thread. The request uses config.cityZipcode as its only input.
     */
    public void updateWeather(final Config config) {
        Thread t = new Thread() {
            public void run() {
                setName("WeatherView HTTP Thread");
                DefaultHttpClient httpClient = createHttpClient();
                try {
                    HttpGet method = new HttpGet(
                            Utilities.escapeSpecialCharForUrlSegments(getWeatherUrl(config)));
                    HttpResponse httpResponse = httpClient.execute(method);
                    // Redirects count as failures here, just as client and server errors do.
                    if (httpResponse.getStatusLine().getStatusCode() >= 300) {
                        if (mListener != null) {
                            mListener.weatherUpdated(null);
                        }
                    } else {
                        String body = getBodyAsString(httpResponse.getEntity());
                        List<Weather> weathers = XMLParser.parseWeathers(body);
                        if (mListener != null) {
                            mListener.weatherUpdated(weathers);
                        }
                    }
                } catch (Exception exp) {
                    if (mListener != null) {
                        mListener.weatherUpdated(null);
                    }
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Returns the started thread so a caller can join it. After the join, cityUpdated has already
     * run; LocateTask relies on this.
     */
    public Thread updateCity(final String keyword) {
        Thread t = new Thread() {
            public void run() {
                setName("WeatherView HTTP Thread");
                DefaultHttpClient httpClient = createHttpClient();
                try {
                    HttpGet method = new HttpGet(
                            Utilities.escapeSpecialCharForUrlSegments(getCityQueryUrl(keyword)));
                    HttpResponse httpResponse = httpClient.execute(method);
                    if (httpResponse.getStatusLine().getStatusCode() >= 300) {
                        if (mListener != null) {
                            mListener.cityUpdated(null);
                        }
                    } else {
                        String body = getBodyAsString(httpResponse.getEntity());
                        List<City> cities = XMLParser.parseCityList(body);
                        if (mListener != null) {
                            mListener.cityUpdated(cities);
                        }
                    }
                } catch (Exception exp) {
                    if (mListener != null) {
                        mListener.cityUpdated(null);
                    }
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

        return t;
    }

    /**
     * The keyword is appended raw. Escaping is done by the caller on the whole URL.
     */
    private String getCityQueryUrl(String keyword) {
        return "http://wu.apple.com/adcbin/apple/Apple_find_city.asp?location=" + keyword;
    }

    private String getWeatherUrl(Config config) {
        return "http://wu.apple.com/adcbin/apple/Apple_Weather_Data.asp?zipcode="
                + config.cityZipcode;
    }
}
