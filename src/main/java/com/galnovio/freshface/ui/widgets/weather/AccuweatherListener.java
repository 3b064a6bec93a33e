/*
 * Callbacks for AccuweatherClient results, where null means the request failed.
 */
package com.galnovio.freshface.ui.widgets.weather;

import java.util.List;

interface AccuweatherListener {

    public void cityUpdated(List<City> cities);

    public void weatherUpdated(List<Weather> weathers);
}
